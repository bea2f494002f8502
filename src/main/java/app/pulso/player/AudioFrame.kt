/*
 * Immutable record of band levels, energy, bass and optional hit timing.
 */
package app.pulso.player

data class AudioFrame(
    val bands: FloatArray,
    val energy: Float,
    val bass: Float = energy,
    val timeUs: Long = 0L,
    val hitUs: Long = Long.MIN_VALUE,
    val hitStrength: Float = 0f,
)
