/*
 * Turns successive rotation matrices into roll and pitch relative to a neutral pose, scaled and
 * clamped to -1.2..1.2. The first sample after creation or reset becomes the neutral pose. Each
 * later sample is rotated into that frame before reading angles. It also tracks how much the
 * angles change between samples, so a large tilt held steady can become the new neutral.
 */
package app.pulso.player

import android.hardware.SensorManager
import android.os.SystemClock
import kotlin.math.abs
import kotlin.math.max

class RelativeTilt {
    private var neutral: FloatArray? = null
    private var lastRoll = 0f
    private var lastPitch = 0f
    /**
     * -1 means no steady-tilt timer is running.
     */
    private var stableSince = -1L

    fun reset() {
        neutral = null
        stableSince = -1L
        lastRoll = 0f
        lastPitch = 0f
    }

    /**
     * The matrix must hold a 3x3 row-major rotation in its first 9 floats; the first sample yields
     * (0, 0).
     */
    fun sample(matrix: FloatArray, now: Long = SystemClock.uptimeMillis()): Pair<Float, Float> {
        val reference = neutral ?: matrix.copyOf().also { neutral = it }
        // Rotation relative to the neutral pose: transpose(reference) * matrix
        val relative = FloatArray(9)
        for (row in 0..2) for (column in 0..2) {
            relative[row * 3 + column] = (0..2).sumOf {
                (reference[it * 3 + row] * matrix[it * 3 + column]).toDouble()
            }.toFloat()
        }
        val orientation = FloatArray(3)
        // getOrientation writes pitch to index 1 and roll to index 2, in radians.
        SensorManager.getOrientation(relative, orientation)
        // Holding a large tilt steady for a while becomes the new neutral pose
        if (max(abs(orientation[2]), abs(orientation[1])) > 0.42f &&
            max(abs(orientation[2] - lastRoll), abs(orientation[1] - lastPitch)) < 0.006f
        ) {
            // After 600 ms of such samples the current pose becomes neutral and the output resets
            // to zero; any other sample stops the timer.
            if (stableSince < 0L) stableSince = now
            else if (now - stableSince >= 600L) {
                neutral = matrix.copyOf()
                stableSince = -1L
                lastRoll = 0f
                lastPitch = 0f
                return 0f to 0f
            }
        } else stableSince = -1L
        lastRoll = orientation[2]
        lastPitch = orientation[1]
        // 0.32 rad maps to 1. For example, 0.16 rad gives 0.5, and anything past 0.384 rad clamps
        // at 1.2.
        return (orientation[2] / 0.32f).coerceIn(-1.2f, 1.2f) to
            (orientation[1] / 0.32f).coerceIn(-1.2f, 1.2f)
    }
}
