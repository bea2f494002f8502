/*
 * Audible bounds and optional beat grid of a track, as read by MixPlanner.
 */
package app.pulso.player

data class MixProfile(
    val durationMs: Long,
    val firstSoundMs: Long,
    val lastSoundMs: Long,
    val grid: BeatGrid?,
)
