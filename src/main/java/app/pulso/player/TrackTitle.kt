/*
 * Tidies raw video titles for display by stripping quality and "official video" tags and hashtags,
 * dropping a leading artist name that matches the given artist, rewriting trailing featuring
 * credits as "(ft. …)" and lowering words typed with a doubled capital. clean runs these steps in
 * order and uses identity only to compare artist names, while artist trims a channel suffix on its
 * own.
 */
package app.pulso.player

import java.text.Normalizer
import java.util.Locale

internal object TrackTitle {
    private val label = "(?:official(?:\\s+music)?(?:\\s+(?:video|audio|visuali[sz]er|lyric(?:s)?(?:\\s+video)?))?|(?:v[ií]deo|audio|videoclip)\\s+oficial|lyric(?:s|\\s+video)?|visuali[sz]er|[48]k(?:\\s+uhd)?|hd|hq)"
    /**
     * Removes a bracketed label with an optional resolution after it, e.g. "(Lyric Video | HD)".
     */
    private val junk = Regex(
        """[\[(]\s*$label(?:\s*[-|/]?\s*(?:4k|8k|1080p|hd|hq))?\s*[\])]""",
        RegexOption.IGNORE_CASE
    )

    // Strips accents, case, channel suffixes and punctuation so artist names compare loosely.
    private fun identity(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT)
        .replace(Regex("(?i)(?:vevo|\\s*-?\\s*topic|\\s+oficial|\\s+official)$"), "")
        .replace(Regex("[^\\p{L}\\p{N}]"), "")

    fun artist(value: String) = value
        .replace(Regex("(?i)(?:\\s*-\\s*topic|vevo)$"), "").trim()

    fun clean(raw: String, artist: String): String {
        var value = raw.replace("&amp;", "&")
            .replace(junk, "")
            .replace(Regex("(?i)\\s*[-|–—]\\s*$label\\s*$"), "")
            .replace(Regex("\\s+#[\\p{L}\\p{N}_]+"), "")
            .trim()
        // Drops the text before the first spaced dash only if it names the owner, so "Artist -
        // Song" with artist "Artist" gives "Song". A head with several credits only needs to
        // contain an owner of three or more characters.
        value = Regex("\\s+[-–—]\\s+").find(value)?.let { separator ->
            val head = value.substring(0, separator.range.first)
            val owner = identity(artist)
            val headIdentity = identity(head)
            val multiArtist = Regex("(?i)(,| & | x | feat\\.? | ft\\.? )").containsMatchIn(head)
            if (owner.isNotBlank() && (headIdentity == owner || (multiArtist && owner.length >= 3 && headIdentity.contains(owner))))
                value.substring(separator.range.last + 1) else value
        } ?: value
        value = value.replace(
            Regex("(?i)\\s+(?:ft\\.?|feat\\.?)\\s+([^()]+)$")
        ) { " (ft. ${it.groupValues[1].trim()})" }
        value = value.replace(
            Regex("\\b[\\p{Lu}]{2}[\\p{Ll}]{2,}")
        ) { it.value.take(1) + it.value.drop(1).lowercase(Locale.ROOT) }
        return value.replace(Regex("\\s{2,}"), " ").trim(' ', '-', '|').ifBlank { raw }
    }
}
