package app.pulso.player

/** Resolved playback decision: a source to play, or the reason none can be played. */
sealed class PlaybackChoice {
    /**
     * local marks a downloaded source; audioOnly is set even when a video file is played as audio.
     */
    data class Ready(val uri: String, val audioOnly: Boolean, val local: Boolean) : PlaybackChoice()
    data class Unavailable(val reason: String) : PlaybackChoice()
}
