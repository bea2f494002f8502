/*
 * Maps a 0–1 progress value to speed, pitch and volume for a turntable-style stop and restart,
 * clamping progress outside that range.
 */
package app.pulso.player

import kotlin.math.pow

object VinylBrakeEngine {
    const val BRAKE_DURATION_MS = 560L
    const val SPIN_UP_DURATION_MS = 280L

    data class PlatterFrame(val speed: Float, val pitch: Float, val volume: Float)

    fun spinDownFrame(progress: Float, baseSpeed: Float = 1f): PlatterFrame {
        val t = progress.coerceIn(0f, 1f)
        /**
         * At t=1 the base is 0.16 and 0.16^1.6≈0.053, so the 0.14 floor takes over.
         */
        val curve = (1f - 0.84f * t).pow(1.6f).coerceIn(0.14f, 1f)
        /**
         * Volume stays full until t=0.72, then falls linearly to 0 at t=1.
         */
        return PlatterFrame(
            speed = (baseSpeed * curve).coerceIn(0.14f, 2f),
            pitch = curve.coerceIn(0.14f, 1f),
            volume = if (t < 0.72f) 1f else ((1f - t) / 0.28f).coerceIn(0f, 1f),
        )
    }

    fun spinUpFrame(progress: Float, targetSpeed: Float = 1f): PlatterFrame {
        val t = progress.coerceIn(0f, 1f)
        val eased = 1f - (1f - t).pow(2.2f)
        val curve = (0.44f + 0.56f * eased).coerceIn(0.44f, 1f)
        return PlatterFrame(
            speed = (targetSpeed * curve).coerceIn(0.44f, 2f),
            pitch = curve.coerceIn(0.44f, 1f),
            volume = (0.55f + 0.45f * eased).coerceIn(0f, 1f),
        )
    }
}
