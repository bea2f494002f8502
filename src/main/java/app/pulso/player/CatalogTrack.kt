/*
 * Holds one catalog track: url, titles, artist and duration, plus optional fields that default to
 * zero, false or empty.
 */
package app.pulso.player

data class CatalogTrack(
    val url: String, val title: String, val artist: String, val duration: Long,
    val views: Long = 0, val verified: Boolean = false, val uploadedAt: Long = 0,
    val rawTitle: String = "", val musicCatalog: Boolean = false, val channelUrl: String = ""
)
