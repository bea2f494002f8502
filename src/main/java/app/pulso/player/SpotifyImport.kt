/*
 * Turns a Spotify playlist link or URI into a list of songs and scores catalogue tracks against
 * those songs. playlistId checks the input and pulls out the 22-character playlist ID. load
 * fetches the public embed page for that ID with a size cap and hands the HTML to parse, which
 * reads the embedded __NEXT_DATA__ JSON into a SpotifyPreview. score compares one song with one
 * track by normalized word overlap and duration, giving a weighted value from 0 to 1.
 */
package app.pulso.player

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.Normalizer
import kotlin.math.abs
import org.json.JSONObject

object SpotifyImport {
    /**
     * A malformed URL makes the URI constructor throw; runCatching with getOrNull turns that into
     * null, so callers never see an exception.
     */
    fun playlistId(value: String): String? = runCatching {
        when {
            value.startsWith("spotify:playlist:") -> value.substringAfterLast(':')
                .takeIf { it.matches(Regex("[A-Za-z0-9]{22}")) }

            else -> {
                val uri = URI(value)
                // Only https links on open.spotify.com pass. The path must hold a playlist segment
                // followed by a slash or the end, so a query string such as ?si=... does not
                // matter.
                if (uri.scheme != "https" || uri.host != "open.spotify.com") null
                else Regex("(?:^|/)playlist/([A-Za-z0-9]{22})(?:/|$)").find(uri.path)?.groupValues?.get(1)
            }
        }
    }.getOrNull()

    fun isPlaylist(value: String): Boolean = playlistId(value) != null

    fun load(value: String): SpotifyPreview {
        // Errors here throw IllegalStateException with Spanish messages meant for the user.
        val id = playlistId(value) ?: error("Pegá un enlace de playlist pública de Spotify.")
        val connection = URL("https://open.spotify.com/embed/playlist/$id")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Chrome/140.0.0.0 Safari/537.36"
        )
        try {
            // Reading responseCode can itself throw IOException. In every case the finally block
            // disconnects.
            check(connection.responseCode == 200) {
                "Spotify no pudo mostrar esta playlist pública (${connection.responseCode})."
            }
            val html = connection.inputStream.use { input ->
                ByteArrayOutputStream().apply {
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The cap of 3,145,728 bytes is checked before each write, so the buffer
                        // never grows past it.
                        check(size() + read <= 3_145_728) { "La vista previa es demasiado grande." }
                        write(buffer, 0, read)
                    }
                }.toString("UTF-8")
            }
            // The preview URL is rebuilt from the ID, not copied from the user's input.
            return parse(html, "https://open.spotify.com/playlist/$id")
        } finally {
            connection.disconnect()
        }
    }

    internal fun parse(html: String, url: String): SpotifyPreview {
        // The lookahead finds the __NEXT_DATA__ id anywhere among the tag's attributes. The lazy
        // group stops at the first closing script tag.
        val raw = Regex(
            "<script\\b(?=[^>]*\\bid=[\"']__NEXT_DATA__[\"'])[^>]*>(.*?)</script>",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(html)?.groupValues?.get(1) ?: error("Spotify no publicó una lista importable. Probá con una playlist pública.")
        // Any missing level in this chain throws JSONException, not the Spanish message used for a
        // missing script.
        val entity = JSONObject(raw).getJSONObject("props").getJSONObject("pageProps")
            .getJSONObject("state").getJSONObject("data").getJSONObject("entity")
        val tracks = entity.optJSONArray("trackList")
            ?: error("La playlist no expone canciones públicas.")
        // Items with a blank title are dropped. Duration is divided by 1000 as whole numbers, so a
        // missing duration becomes 0.
        val songs = (0 until tracks.length()).mapNotNull { index ->
            val item = tracks.getJSONObject(index)
            item.optString("title").takeIf { it.isNotBlank() }?.let {
                SpotifySong(it, item.optString("subtitle"), item.optLong("duration") / 1_000L)
            }
        }
        check(songs.isNotEmpty()) { "No hay canciones públicas disponibles en esta playlist." }
        return SpotifyPreview(url, entity.optString("name", "Playlist de Spotify"), songs)
    }

    /**
     * NFD plus mark removal turns "Canción" into "cancion". Other symbols become spaces, tokens of
     * one character are dropped, and the set removes duplicates.
     */
    private fun words(value: String): Set<String> =
        Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length > 1 }
            .toSet()

    fun score(song: SpotifySong, track: CatalogTrack): Double {
        val songTitle = words(song.title)
        val trackTitle = words(track.title)
        val songArtist = words(song.artist)
        val trackText = words("${track.artist} ${track.title}")
        // This is the share of the song's title words found in the track title. An empty title
        // gives 0, not a division by zero.
        val titleScore = songTitle.intersect(trackTitle).size.toDouble() / songTitle.size.coerceAtLeast(1)
        // Artist words are matched against the track's artist and title together, so credits
        // written in the title still count.
        val artistScore = songArtist.intersect(trackText).size.toDouble() / songArtist.size.coerceAtLeast(1)
        val durationDelta = if (song.duration > 0 && track.duration > 0) abs(song.duration - track.duration) else 0L
        // For example, 200 s against 215 s gives 1 - 15/45 ≈ 0.667. A gap of 45 s or more gives 0,
        // and an unknown duration gives a neutral 0.5.
        val durationScore = if (song.duration > 0 && track.duration > 0) (1.0 - durationDelta / 45.0).coerceIn(0.0, 1.0) else 0.5
        // For example, a full title match, half the artist words and the 0.667 duration give 0.6 +
        // 0.125 + 0.1 = 0.825.
        return (titleScore * 0.60) + (artistScore * 0.25) + (durationScore * 0.15)
    }
}
