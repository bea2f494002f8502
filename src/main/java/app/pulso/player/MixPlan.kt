/*
 * Timing, playback speed and beat-match outcome of one planned crossfade.
 */
package app.pulso.player

data class MixPlan(
    val startMs: Long,
    val fadeMs: Long,
    val incomingMs: Long,
    val speed: Float,
    val beatMatched: Boolean,
)
