/*
 * Holds up to capacity entries and drops every expired one on each get or put. When the cache is
 * over capacity, it then evicts the entry read or written longest ago. Callers supply the clock.
 */
package app.pulso.player

/** Bounded LRU cache with explicit TTL eviction. */
class ExpiringCache<K, V>(
    private val capacity: Int,
    private val expiresAt: (V) -> Long,
) {
    init {
        require(capacity > 0)
    }

    private val entries = LinkedHashMap<K, V>(capacity, 0.75f, true)

    private fun prune(nowMs: Long) {
        entries.entries.removeAll { expiresAt(it.value) <= nowMs }
    }

    @Synchronized
    fun get(key: K, nowMs: Long): V? {
        prune(nowMs)
        return entries[key]
    }

    @Synchronized
    fun put(key: K, value: V, nowMs: Long) {
        prune(nowMs)
        // Storing an already expired value deletes any existing entry for that key.
        if (expiresAt(value) <= nowMs) {
            entries.remove(key)
        } else {
            entries[key] = value
            // Access order puts the least recently used entry first.
            while (entries.size > capacity) {
                entries.remove(entries.keys.first())
            }
        }
    }
}
