/*
 * Parses timed lyrics from LRC tag text or a versioned YAML map into a LyricDocument of lines,
 * each with optional per-word timings. `imported` strips a leading byte-order mark, picks the YAML
 * parser when the text starts with "version:", and rejects a result that has no lines, no plain
 * text and no instrumental flag. Both parsers cap input at MAX_BYTES and 3,000 lines. They keep a
 * line's word timings only when the words join to exactly the line text and their starts never
 * decrease, and they return lines sorted by start.
 */
package app.pulso.player

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object LyricsTiming {
    const val MAX_BYTES = 256 * 1024
    private val stamp = Regex("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")
    private val wordStamp = Regex("<(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?>")

    /**
     * Builds milliseconds from minutes, seconds and an optional fraction, and returns null when
     * seconds exceed 59. The fraction is right-padded, so "5" means 500 ms and "05" means 50 ms;
     * [1:02.5] gives (60+2)*1000+500 = 62500.
     */
    private fun time(match: MatchResult): Long? {
        val seconds = match.groupValues[2].toLong()
        if (seconds > 59) return null
        return ((match.groupValues[1].toLong() * 60L) + seconds) * 1000L + match.groupValues[3].padEnd(3, '0').take(3).toLong()
    }

    fun lrc(raw: String, source: String = "Archivo LRC"): LyricDocument {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "La letra supera 256 KiB." }
        // The offset tag is clamped to ±60 s and subtracted from every line and word time, with
        // results floored at zero.
        val offset = Regex("\\[offset:([+-]?\\d+)]", RegexOption.IGNORE_CASE).find(raw)
            ?.groupValues?.get(1)?.toLongOrNull()?.coerceIn(-60_000L, 60_000L) ?: 0L
        val result = mutableListOf<LyricLine>()
        raw.lineSequence().take(3_000).forEach { line ->
            val stamps = stamp.findAll(line).toList()
            if (stamps.isEmpty()) return@forEach
            // The body is the text after the last leading stamp; several stamps on one line emit
            // the same text once per stamp.
            val body = line.substring(stamps.last().range.last + 1).trim()
            val words = wordStamp.findAll(body).toList()
            val timedWords = words.mapIndexedNotNull { index, match ->
                val start = time(match) ?: return@mapIndexedNotNull null
                // Each word runs up to the next word tag, or to the end of the body for the last
                // word.
                val end = words.getOrNull(index + 1)?.range?.first ?: body.length
                LyricWord(body.substring(match.range.last + 1, end), (start - offset).coerceAtLeast(0L))
            }
            val text = body.replace(wordStamp, "")
            if (text.isBlank()) return@forEach
            require(text.length <= 2_000) { "Hay un renglón demasiado largo." }
            val anchor = time(stamps.first()) ?: return@forEach
            stamps.forEach { tag ->
                val absolute = time(tag) ?: return@forEach
                // Word times are relative to the first stamp, so each repeated stamp shifts them
                // by its distance from it; with [00:10][01:10] and <00:11>, the word starts at
                // 11000 for the first copy and 71000 for the second, before the offset.
                val shiftedWords = timedWords.map { it.copy(start = (it.start + absolute - anchor).coerceAtLeast(0L)) }
                result += LyricLine(
                    text = text,
                    start = (absolute - offset).coerceAtLeast(0L),
                    words = shiftedWords.takeIf {
                        // Text before the first word tag makes this comparison fail, which drops
                        // every word timing for that line.
                        it.joinToString("") { word -> word.text } == text &&
                            it.zipWithNext().all { (a, b) -> a.start <= b.start }
                    }.orEmpty()
                )
            }
        }
        return LyricDocument(result.sortedBy { it.start }, source = source)
    }

    fun yaml(raw: String, source: String = "Archivo Lyricsfile"): LyricDocument {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "La letra supera 256 KiB." }
        // Duplicate keys are rejected, aliases are disallowed and nesting is limited to 20 levels.
        val options = LoaderOptions().apply {
            isAllowDuplicateKeys = false
            maxAliasesForCollections = 0
            nestingDepthLimit = 20
            codePointLimit = MAX_BYTES
        }
        val root = Yaml(SafeConstructor(options)).load<Any>(raw) as? Map<*, *> ?: error("Formato Lyricsfile inválido.")
        // A bare 1.0 loads as a Double, and toString turns it into "1.0", so it passes like the
        // quoted string.
        require(root["version"].toString() == "1.0") { "Versión Lyricsfile no compatible." }
        val metadata = root["metadata"] as? Map<*, *>
        // The instrumental flag short-circuits, so any lines in the file are ignored.
        if (metadata?.get("instrumental") == true) return LyricDocument(emptyList(), instrumental = true, source = source)
        val rows = root["lines"] as? List<*> ?: emptyList<Any>()
        require(rows.size <= 3_000)
        val lines = rows.mapNotNull { row ->
            val map = row as? Map<*, *> ?: return@mapNotNull null
            val text = map["text"] as? String ?: return@mapNotNull null
            val start = (map["start_ms"] as? Number)?.toLong() ?: return@mapNotNull null
            val end = (map["end_ms"] as? Number)?.toLong()
            // Rows missing fields are skipped, but a row with a negative start or an end before
            // its start fails the whole parse.
            require(start >= 0 && (end == null || end >= start) && text.length <= 2_000)
            val words = (map["words"] as? List<*>)?.mapNotNull { word ->
                val wordMap = word as? Map<*, *> ?: return@mapNotNull null
                val wordText = wordMap["text"] as? String ?: return@mapNotNull null
                val wordStart = (wordMap["start_ms"] as? Number)?.toLong() ?: return@mapNotNull null
                val wordEnd = (wordMap["end_ms"] as? Number)?.toLong()
                require(wordStart >= 0 && (wordEnd == null || wordEnd >= wordStart))
                LyricWord(wordText, wordStart, wordEnd)
            }.orEmpty()
            LyricLine(
                text = text,
                start = start,
                end = end,
                words = words.takeIf {
                    it.joinToString("") { word -> word.text } == text && it.zipWithNext().all { (a, b) -> a.start <= b.start }
                }.orEmpty()
            )
        }.filter { it.text.isNotBlank() }.sortedBy { it.start }
        return LyricDocument(lines = lines, plain = root["plain"] as? String ?: "", source = source)
    }

    fun imported(raw: String): LyricDocument {
        val text = raw.removePrefix("\uFEFF")
        val document = if (text.trimStart().startsWith("version:")) yaml(text) else lrc(text)
        require(document.lines.isNotEmpty() || document.plain.isNotBlank() || document.instrumental) {
            "El archivo no contiene tiempos LRC o Lyricsfile válidos."
        }
        return document
    }
}
