package app.pulso.player

/**
 * Audio and video sources; the local variants default to null when not given.
 */
data class SourceOptions(
    val audio: String?,
    val video: String?,
    val localAudio: String? = null,
    val localVideo: String? = null
)
