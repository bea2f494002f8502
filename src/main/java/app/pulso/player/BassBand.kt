/*
 * Measures bass by passing each sample through a per-channel high-pass biquad and then a low-pass
 * one, and summing the squared output. read() returns the scaled RMS since the last read and
 * resets the sums.
 */
package app.pulso.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class BassBand(rate: Int, channels: Int, lowHz: Double = 32.0, highHz: Double = 130.0) {
    private val high = Array(channels) { Filter(rate, lowHz, true) }
    /**
     * The low-pass cutoff is capped at 45% of the sample rate. At 44100 Hz that cap is 19845 Hz,
     * so the default 130 Hz is unchanged.
     */
    private val low = Array(channels) { Filter(rate, highHz.coerceAtMost(rate * 0.45), false) }
    private var squares = 0.0
    private var count = 0

    fun sample(value: Double, channel: Int) {
        val bass = low[channel].sample(high[channel].sample(value))
        squares += bass * bass
        count++
    }

    fun read(): Float {
        val level = if (count > 0) {
            (sqrt(squares / count) * 4.5).toFloat().coerceAtLeast(0f)
        } else {
            0f
        }
        squares = 0.0
        count = 0
        return level
    }

    /**
     * Second-order filter with a Q of 1/√2, run in transposed direct form II. The high flag picks
     * the high-pass or low-pass numerator coefficients.
     */
    private class Filter(rate: Int, hz: Double, high: Boolean) {
        private val w = 2.0 * PI * hz / rate
        private val a = sin(w) / sqrt(2.0)
        private val c = cos(w)
        private val b0 = (if (high) (1 + c) else 1 - c) / 2 / (1 + a)
        private val b1 = (if (high) -(1 + c) else 1 - c) / (1 + a)
        private val b2 = b0
        private val a1 = -2 * c / (1 + a)
        private val a2 = (1 - a) / (1 + a)
        private var z1 = 0.0
        private var z2 = 0.0

        fun sample(x: Double): Double {
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }
    }
}
