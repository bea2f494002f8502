/*
 * Immutable record of one library item; every field except the title has a default.
 */
package app.pulso.player

import java.util.UUID

/**
 * Omitting id draws a fresh random UUID each time.
 */
data class LibraryEntry(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val audio: String = "", val video: String = "",
    val audioDownload: Long = -1L, val videoDownload: Long = -1L,
    val sourceUrl: String = "",
    val artist: String = "",
    val rawTitle: String = "",
    val sourceTrust: Int = 0,
    val channelUrl: String = "",
)
