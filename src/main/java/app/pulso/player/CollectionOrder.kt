package app.pulso.player

/**
 * The pure order math behind collection management: no Android or storage types.
 */
object CollectionOrder {
    /**
     * Moves [id] to sit right before [before], or to the end when [before] is null.
     *
     * `null` means there was nothing to rewrite: the move isn't valid against both
     * orders at once (a blank id, the id or target missing, either side has
     * duplicates or blanks, or the two orders disagree on the items they share).
     * The caller must not persist in that case.
     */
    fun move(current: List<String>, expected: List<String>, id: String, before: String?): List<String>? {
        if (id.isBlank() || before == id) return null
        if (before?.isBlank() == true) return null
        if (current.any { it.isBlank() } || current.distinct().size != current.size) return null
        if (expected.any { it.isBlank() } || expected.distinct().size != expected.size) return null
        if (id !in expected) return null
        if (before != null && before !in expected) return null
        if (id !in current) return null
        if (before != null && before !in current) return null
        // Both orders must keep the items they share in the same relative order.
        val visible = expected.filter { it in current }
        if (visible != current.filter { it in expected }) return null
        val result = current.toMutableList()
        // Removed first, so the index of before is taken in the shortened list. Moving a before c
        // in [a,b,c] gives [b,a,c].
        result.remove(id)
        val position = if (before == null) result.size else result.indexOf(before)
        if (position < 0) return null
        result.add(position, id)
        return result
    }

    /**
     * indexOf returns -1 for a missing id, so a missing id can't move either way.
     */
    fun canMoveUp(list: List<String>, id: String): Boolean =
        list.indexOf(id) > 0

    fun canMoveDown(list: List<String>, id: String): Boolean {
        val index = list.indexOf(id)
        // False for the last item and for a missing id.
        return index in 0 until list.lastIndex
    }

    /**
     * Moving before the previous item swaps the two.
     */
    fun moveUpTarget(list: List<String>, id: String): String? {
        val index = list.indexOf(id)
        return if (index > 0) list[index - 1] else null
    }

    fun moveDownTarget(list: List<String>, id: String): String? {
        // For [a,b,c], a targets c and ends as [b,a,c]. For b the result is null, meaning the end.
        val index = list.indexOf(id)
        // To put id right before the item two positions ahead; null is the end.
        return if (index in 0 until list.lastIndex) list.getOrNull(index + 2) else null
    }
}
