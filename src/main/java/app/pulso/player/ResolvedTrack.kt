package app.pulso.player

/** A resolved, playable stream. [qualities] lists the available video variants. */
data class ResolvedTrack(
    val title: String,
    val artist: String,
    val audio: String,
    val video: String,
    val expiresAt: Long,
    val qualities: List<VideoVariant> = emptyList(),
)
