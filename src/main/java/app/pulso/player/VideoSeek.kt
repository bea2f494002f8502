/*
 * Computes a clamped seek target: a negative current position counts as 0, and with a known
 * duration the result stops 100 ms before the end.
 */
package app.pulso.player

internal object VideoSeek {
    fun position(current: Long, duration: Long, delta: Long): Long {
        val start = current.coerceAtLeast(0)
        // Saturate instead of overflowing on large forward jumps.
        val target = if (delta > 0 && start > Long.MAX_VALUE - delta)
            Long.MAX_VALUE
        else (start + delta).coerceAtLeast(0)
        return if (duration > 0) target.coerceAtMost((duration - 100).coerceAtLeast(0))
        else target
    }
}
