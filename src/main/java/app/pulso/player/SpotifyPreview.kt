/*
 * Holds the rebuilt playlist URL, the playlist title and its songs.
 */
package app.pulso.player

data class SpotifyPreview(val url: String, val title: String, val songs: List<SpotifySong>)
