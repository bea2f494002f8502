package app.pulso.player

/**
 * Ediciones puras sobre el orden de la cola. Cada edición exige que la cola
 * actual coincida con la esperada y que sus claves sean válidas.
 */
object OrderEdits {
    const val KEY = "pulso.queue.occurrence"

    /** Claves no vacías y sin duplicados. */
    fun valid(keys: List<String>): Boolean = keys.all { it.isNotBlank() } && keys.distinct().size == keys.size

    /** `before == null` = al final. Devuelve `null` si la edición no es aplicable. */
    fun move(current: List<String>, expected: List<String>, token: String, before: String?): List<String>? {
        if (current != expected || !valid(current) || token !in current || before == token ||
            (before != null && before !in current)
        ) return null
        // This copies the list without the token, then inserts the token before the index of
        // `before` in the shortened list. For example, [a,b,c] with c moved before a gives
        // [c,a,b].
        return MutableList(
            current.size - 1,
        ) { if (it >= current.indexOf(token)) current[it + 1] else current[it] }
            .also { it.add(before?.let(it::indexOf) ?: it.size, token) }
    }

    /** Elemento borrado junto con sus vecinos, para poder deshacer el borrado. */
    data class Removed(val token: String, val before: String?, val after: String?)

    fun remove(current: List<String>, expected: List<String>, token: String): Pair<List<String>, Removed>? =
        if (current != expected || !valid(current)) {
            null
        } else {
            val index = current.indexOf(token)
            if (index < 0) {
                null
            } else {
                current.filterNot { it == token } to
                        Removed(token, current.getOrNull(index - 1), current.getOrNull(index + 1))
            }
        }

    fun undo(current: List<String>, removed: Removed): List<String>? {
        if (!valid(current) || removed.token in current) return null
        val before = removed.before
        // Undo succeeds only if the recorded neighbours are still adjacent. If `before` is null,
        // the token goes to index 0, and the list must start with `after`.
        val index = if (before == null) 0 else current.indexOf(before).takeIf { it >= 0 }?.plus(1) ?: return null
        return if (current.getOrNull(index) != removed.after) null else current.toMutableList()
            .apply { add(index, removed.token) }
    }

    /** Indica si el token y su destino quedan ambos después del elemento actual. */
    fun nextOnly(keys: List<String>, current: Int, token: String, before: String?): Boolean {
        val from = keys.indexOf(token)
        val to = before?.let(keys::indexOf) ?: keys.size
        // A token that is not present gives from = -1, so the result is false.
        return current in keys.indices && from > current && to > current
    }
}
