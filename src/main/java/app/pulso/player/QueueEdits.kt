/*
 * Plans queue edits (remove, move, or undo of a remove) on keyed entries, and returns null when
 * the request no longer fits the queue. edit checks the inputs, hands key lists to OrderEdits and
 * maps the resulting keys back to entries. A remove returns its Removed record so that a later
 * undo can restore the entry.
 */
package app.pulso.player

object QueueEdits {
    data class Entry(
        val key: String,
        val id: String,
        val origin: String,
    )

    data class Removed(
        val entry: Entry,
        val gap: OrderEdits.Removed,
    )

    data class Plan(
        val entries: List<Entry>,
        val removed: Removed? = null,
    )

    fun edit(
        all: List<Entry>,
        visible: List<String>,
        active: String,
        expected: List<String>,
        operation: String,
        token: String,
        before: String? = null,
        undo: Removed? = null,
    ): Plan? {
        val playable = all.map { it.key }
        val activeIndex = visible.indexOf(active)
        /**
         * Visible keys must appear in the same order within all: for all [a,b,c] and visible
         * [c,a], the filter gives [a,c], which differs from visible, so the result is null.
         */
        if (
            !OrderEdits.valid(playable) ||
            !OrderEdits.valid(visible) ||
            activeIndex < 0 ||
            playable.filter { visible.contains(it) } != visible
        ) return null
        if (operation == "undo") {
            undo ?: return null
            val restored = OrderEdits.undo(playable, undo.gap) ?: return null
            val restoredActive = restored.indexOf(active)
            val restoredEntry = restored.indexOf(undo.entry.key)
            // The restored entry must land after the active one; a key missing from restored has
            // index -1 and is rejected too.
            if (restoredEntry <= restoredActive) return null
            // The removed entry is no longer in all, so it is added back here to resolve its key.
            val known = all.associateBy { it.key } + (undo.entry.key to undo.entry)
            return Plan(restored.map { known.getValue(it) })
        }
        if (visible != expected || !OrderEdits.nextOnly(visible, activeIndex, token, before)) return null
        val byKey = all.associateBy { it.key }
        return when (operation) {
            "remove" -> OrderEdits.remove(playable, playable, token)?.let { (ids, gap) ->
                Plan(ids.map { byKey.getValue(it) }, Removed(byKey.getValue(token), gap))
            }
            "move" -> OrderEdits.move(playable, playable, token, before)?.let { ids ->
                Plan(ids.map { id ->
                    val entry = byKey.getValue(id)
                    // A moved entry becomes explicit whatever its earlier origin.
                    if (id == token) entry.copy(origin = QueueOrigin.EXPLICIT) else entry
                })
            }
            else -> null
        }
    }
}
