/*
 * Picks a span of at most 8 seconds centred in the track; 60,000 ms gives 26,000 to 34,000.
 */
package app.pulso.player

object LoopWindow {
    fun middle(durationMs: Long): Pair<Long, Long> {
        val duration = durationMs.coerceAtLeast(1)
        val length = minOf(8_000L, duration)
        val start = ((duration - length) / 2).coerceAtLeast(0)
        return start to start + length
    }
}
