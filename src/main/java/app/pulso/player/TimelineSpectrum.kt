package app.pulso.player

import kotlin.math.pow

/**
 * Timeline spectrum: only the first [completed] marks follow the audio. Each active
 * mark samples [bands] by linear interpolation across the band range, mixes in the
 * overall energy, and smooths with asymmetric attack/release. Non-finite inputs are
 * treated as silence.
 */
class TimelineSpectrum(private val count: Int = 56) {
    private val levels = FloatArray(count)

    fun clear() = levels.fill(0f)

    fun step(bands: FloatArray, energy: Float, completed: Int, seconds: Float) {
        val done = completed.coerceIn(0, count)
        // Capping dt at 0.2 s keeps a long frame stall from snapping bars to their targets. A
        // non-finite dt freezes the bars for one step.
        val dt = if (seconds.isFinite()) seconds.coerceIn(0f, 0.200f) else 0f
        val global = energy.clean()
        for (bar in levels.indices) {
            if (bar >= done) {
                levels[bar] = 0f
                continue
            }
            // Spread the active marks evenly over the available bands and interpolate between neighbours.
            val source = if (done <= 1) 0f else bar.toFloat() / (done - 1) * (bands.size - 1).coerceAtLeast(0)
            // Example: done=5 and 9 bands give bar 2 the source 2/4*8 = 4.0, which is exactly band
            // 4.
            val lower = source.toInt()
            // The clamp makes the last bar read the last band twice. Empty bands are never
            // indexed.
            val upper = minOf(lower + 1, bands.lastIndex)
            val interpolated = if (bands.isEmpty()) 0f else {
                val a = bands[lower].clean()
                val b = bands[upper].clean()
                a + (b - a) * (source - lower)
            }
            // With no bands, every bar falls to zero even when energy is present.
            val local = if (bands.isEmpty()) 0f else (0.88f * interpolated + 0.12f * global).coerceIn(0f, 1f)
            // A curve with exponent 0.62 lifts quiet levels, so 0.25 becomes about 0.42.
            val target = if (local < 0.004f) 0f else local.toDouble().pow(0.62).toFloat()
            val tau = if (target > levels[bar]) 0.045f else 0.160f
            // Exponential smoothing keyed to dt. At dt = 0.045 s, a rising bar closes about 63% of
            // the gap.
            val blend = 1f - Math.exp((-dt / tau).toDouble()).toFloat()
            levels[bar] += (target - levels[bar]) * blend
        }
    }

    /**
     * A bar grows from base toward 24 at full level. A base of 24 or more stays flat.
     */
    fun height(index: Int, completed: Int, base: Float): Float =
        if (index in levels.indices && index < completed) base + (24f - base).coerceAtLeast(0f) * levels[index] else base

    private fun Float.clean(): Float = if (isFinite()) coerceIn(0f, 1f) else 0f
}
