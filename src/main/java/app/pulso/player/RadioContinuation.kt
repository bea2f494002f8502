/*
 * Continues ended playback only when play is wanted and nothing is recovering.
 */
package app.pulso.player

object RadioContinuation {
    fun resumeEnded(
        ended: Boolean,
        playWhenReady: Boolean,
        recovering: Boolean,
    ): Boolean = ended && playWhenReady && !recovering
}
