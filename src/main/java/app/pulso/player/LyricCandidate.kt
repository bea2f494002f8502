/*
 * Pairs a lyric document with an id, title, artist and duration.
 */
package app.pulso.player

data class LyricCandidate(
    val id: Long,
    val title: String,
    val artist: String,
    val duration: Double,
    val document: LyricDocument
)
