/*
 * Gives line-synced lyrics estimated per-word timing by splitting each line's time across its
 * words in proportion to their length. Documents that are empty or already word-synced come back
 * unchanged.
 */
package app.pulso.player

object LyricInterpolation {
    fun estimate(doc: LyricDocument, duration: Long = 0): LyricDocument {
        if (doc.lines.isEmpty() || doc.wordSynced) return doc
        var interpolated = false
        val lines = doc.lines.mapIndexed { index, line ->
            val end = listOfNotNull(doc.lines.getOrNull(index + 1)?.start, line.end, duration.takeIf { it > line.start }).minOrNull() ?: line.start + 10_000
            val matches = Regex("\\S+\\s*").findAll(line.text).toList()
            if (end <= line.start || matches.isEmpty()) line else {
                // Each word costs its code-point length plus 2, so short words still get time.
                fun cost(value: MatchResult) = value.value.trim().codePointCount(0, value.value.trim().length) + 2
                val total = matches.sumOf(::cost)
                // Words fill 88% of the line. For a line from 0 to 1000 ms reading "hi there", the
                // costs are 4 and 7 and the span is 880, so "hi " runs 0–320 and "there" runs
                // 320–880.
                val span = ((end - line.start) * 0.88).toLong()
                var used = 0L
                val words = matches.mapIndexed { wordIndex, match ->
                    val startOffset = line.start + span * used / total
                    used += cost(match)
                    // Whitespace before the first word stays on that word, so the words rebuild
                    // the full line text.
                    val leading = if (wordIndex == 0) line.text.substring(0, match.range.first) else ""
                    LyricWord(leading + match.value, startOffset, line.start + span * used / total)
                }
                interpolated = true
                line.copy(words = words)
            }
        }
        return doc.copy(lines = lines, estimated = interpolated)
    }
}
