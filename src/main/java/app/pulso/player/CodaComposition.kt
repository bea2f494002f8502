package app.pulso.player

/**
 * Pure slicing math behind the karaoke display modes.
 */
object CodaComposition {
    /** A `start inclusive, end exclusive` range of UTF-16 code units. */
    data class Slice(val start: Int, val end: Int)

    /**
     * Exclusive end offsets of every maximal whitespace run, plus the end of the
     * text when it ends in a word.
     *
     * Whitespace is any Unicode whitespace or space separator, so NBSP
     * boundaries are honored.
     */
    fun wordEnds(text: String): List<Int> = buildList {
        /**
         * For "ab  cd" the runs are "ab", "  ", "cd", giving ends [4, 6]. Empty text gives no
         * ends.
         */
        var cursor = 0
        while (cursor < text.length) {
            // Code points, not chars, so a surrogate pair is tested as one character and skipped
            // as two units.
            val first = Character.codePointAt(text, cursor)
            val whitespace = Character.isWhitespace(first) || Character.isSpaceChar(first)
            cursor += Character.charCount(first)
            while (cursor < text.length) {
                val next = Character.codePointAt(text, cursor)
                val nextWhitespace = Character.isWhitespace(next) || Character.isSpaceChar(next)
                if (nextWhitespace != whitespace) break
                cursor += Character.charCount(next)
            }
            // A word ends after its trailing whitespace, or at the end of the text.
            if (whitespace || cursor == text.length) add(cursor)
        }
    }

    /**
     * Carves [text] into display slices that each fit a given width.
     *
     * Semantics of [fits]: `fits(start, end)` reports whether the slice
     * `text[start, end)` fits the slot width. It MUST be monotonic in `end`
     * (once a range fails, every wider range fails).
     *
     * Words are kept intact whenever they fit. Only a single word wider than the
     * slot is broken, and then only at grapheme boundaries.
     */
    fun paginate(
        text: String,
        graphemes: List<Int>,
        fits: (Int, Int) -> Boolean,
    ): List<Slice> {
        // Empty text yields no pages before the checks below run, so an empty grapheme list is
        // accepted only here.
        if (text.isEmpty()) return emptyList()
        // Graphemes are exclusive end offsets and must close at the text's end, which guarantees a
        // boundary after any start below it.
        require(graphemes.lastOrNull() == text.length)
        require(graphemes.zipWithNext().all { (a, b) -> a < b })
        // Every boundary is above zero, inside the text, and never between a high and a low
        // surrogate.
        require(graphemes.all { it > 0 && it <= text.length && (it >= text.length || !text[it].isLowSurrogate()) })
        val safe = graphemes.toHashSet()
        // A word break is usable only where it is also a grapheme boundary.
        val words = wordEnds(text).filter { it in safe }
        val pages = ArrayList<Slice>()
        var start = 0
        while (start < text.length) {
            var end = longest(start, fits, words)
            if (end == start) end = longest(start, fits, graphemes)
            // Even one grapheme that doesn't fit becomes its own page, so each pass advances and
            // the loop ends.
            if (end == start) end = graphemes.first { it > start }
            pages += Slice(start, end)
            start = end
        }
        return pages
    }

    /**
     * The furthest end in [ends] that still fits from [start], found by galloping
     * forward and then binary-searching; [start] when none fits.
     */
    private fun longest(start: Int, fits: (Int, Int) -> Boolean, ends: List<Int>): Int {
        // The first end strictly after start. If even that one fails, monotonic fits means none
        // fit.
        val first = ends.binarySearch(start + 1)
            .let { if (it < 0) -it - 1 else it }
            .takeIf { it <= ends.lastIndex && fits(start, ends[it]) }
            ?: return start
        var low = first
        var high = first
        var gallop = 1
        // Probes indexes first, first+1, first+2, first+4, and so on. Low always holds an index
        // that fits, and high is the first failing or the last index.
        while (high < ends.lastIndex && fits(start, ends[high])) {
            low = high
            high = (first + gallop).coerceAtMost(ends.lastIndex)
            // Capped at the list size so the doubling cannot overflow.
            gallop = (gallop * 2).coerceAtMost(ends.size)
        }
        var best = start
        while (low <= high) {
            val middle = (low + high) ushr 1
            if (fits(start, ends[middle])) {
                best = ends[middle]
                low = middle + 1
            } else {
                high = middle - 1
            }
        }
        return best
    }

    /**
     * Progressive disclosure for one section of `[start, end)`.
     *
     *  - Eight or more words arrive in thirds: the opening words, the middle,
     *    and the last word.
     *  - Three to seven words split before the last word.
     *  - A section too short to split returns one slice with no disclosure.
     */
    fun levels(text: String, start: Int, end: Int): List<Slice> {
        val words = wordEnds(text.substring(start, end))
        if (words.size < 3) return listOf(Slice(start, end))
        // Offsets from wordEnds are relative to the substring, so start is added back.
        val last = start + words[words.size - 2]
        // For "a b c d e f g h" the ends are [2,4,…,14,15]: slices [0,4), [4,14), [14,15).
        return if (words.size >= 8) {
            val middle = start + words[1]
            listOf(Slice(start, middle), Slice(middle, last), Slice(last, end))
        } else {
            listOf(Slice(start, last), Slice(last, end))
        }
    }

    /**
     * Splits a section into the hero line (up to three opening words), the word
     * after it, and the rest. A section too short to split returns one slice.
     */
    fun montageLevels(text: String, start: Int, end: Int): List<Slice> {
        val words = wordEnds(text.substring(start, end))
        if (words.size < 3) return listOf(Slice(start, end))
        // At most size − 2 hero words, so a threshold word and a non-empty rest always remain. For
        // "a b c d e": [0,6), [6,8), [8,9).
        val heroWords = minOf(3, words.size - 2)
        val hero = start + words[heroWords - 1]
        val threshold = start + words[heroWords]
        return listOf(Slice(start, hero), Slice(hero, threshold), Slice(threshold, end))
    }

    // region Karaoke
    /**
     * The one cue karaoke shows right now: the latest one that has started, if
     * its span is still open. (`lines` must be sorted by `start`.) A cue with no
     * `end` stays open until the next cue's `start`; -1 when no cue is open.
     */
    fun cueAt(lines: List<LyricLine>, position: Long): Int {
        val index = lines.indexOfLast { it.start <= position }
        if (index < 0) return -1
        // An explicit end wins. With neither an end nor a next cue, the last cue stays open, and
        // end is exclusive.
        val end = lines[index].end ?: lines.getOrNull(index + 1)?.start
        return if (end == null || position < end) index else -1
    }

    /**
     * Reveal progress of the active cue, 0f at its `start` and 1f at the middle
     * of its duration, held at 1f after; always 1f when [reduced].
     *
     * The horizon is the earlier of the cue's `end` and [nextStart]. The ramp is
     * capped at 680ms, which is also used when there is no horizon at all.
     */
    fun phase(line: LyricLine, nextStart: Long?, position: Long, reduced: Boolean): Float {
        if (reduced) return 1f
        val horizon = line.end?.let { nextStart?.let { n -> minOf(it, n) } ?: it } ?: nextStart
        // Half the time to the horizon, clamped to 1..680ms. The floor of 1 avoids dividing by
        // zero. Start 1000 and end 2000 give 500ms, so position 1250 gives 0.5.
        val duration = horizon?.let { ((it - line.start) / 2).coerceIn(1L, 680L) } ?: 680L
        if (position <= line.start) return 0f
        return ((position - line.start).toDouble() / duration)
            .coerceIn(0.0, 1.0)
            .toFloat()
    }

    /**
     * Timed words for [line], or none if they can't be trusted: the document is
     * estimated, the words don't spell out the line's text, a word has a negative
     * `start` or ends before it starts, or the starts aren't in order.
     */
    fun realWords(doc: LyricDocument, line: LyricLine): List<LyricWord> {
        // Word lengths must add up to the line text so that wordOffsetAt's offsets index into it.
        if (doc.estimated || line.words.joinToString("") { it.text } != line.text) return emptyList()
        if (line.words.any { word -> word.start < 0 || word.end?.let { it < word.start } == true }) return emptyList()
        // Equal starts are allowed. Only a decrease rejects the line.
        if (line.words.zipWithNext().any { (a, b) -> a.start > b.start }) return emptyList()
        return line.words
    }

    /**
     * Character offset where the word being sung right now begins: the summed
     * length of the words before the last one with `start <= position`.
     */
    fun wordOffsetAt(words: List<LyricWord>, position: Long): Int {
        var offset = 0
        var active = 0
        for (word in words) {
            // Before the first word's start the offset stays 0. Words "Hi " at 0 and "there" at
            // 500 at position 600 give 3.
            if (position < word.start) break
            active = offset
            offset += word.text.length
        }
        return active
    }
    // endregion

    /**
     * Which page to show in Reading: a function of the position within the cue's
     * `start..end`, or of time since `start` without a known end.
     *
     * Without an end, each page but the last is shown for its length times
     * [PAGE_MS_PER_CHAR], clamped to [MIN_PAGE_MS]..[MAX_PAGE_MS].
     */
    fun readingPage(pages: List<Slice>, position: Long, start: Long, end: Long?): Int {
        if (pages.size < 2 || position <= start) return 0
        // An end at or before start falls through to timed paging rather than dividing by zero.
        if (end != null && end > start) {
            val fraction = ((position.toDouble() - start) / (end.toDouble() - start)).coerceIn(0.0, 1.0)
            val low = pages.first().start
            val span = (pages.last().end - low).coerceAtLeast(1)
            // The page is chosen by character offset. Pages [0,10) and [10,30) a third of the way
            // through give target 10, which is page 1.
            val target = low + span * fraction
            return pages.indexOfLast { it.start <= target }.coerceAtLeast(0)
        }
        var remaining = (position - start).coerceAtLeast(0L)
        for (index in 0 until pages.lastIndex) {
            // 20 characters give 1400ms, raised to 3000. 200 characters give 14000, cut to 12000.
            // The last page has no dwell and stays up.
            val dwell = ((pages[index].end - pages[index].start) * PAGE_MS_PER_CHAR)
                .coerceIn(MIN_PAGE_MS, MAX_PAGE_MS)
            if (remaining < dwell) return index
            remaining -= dwell
        }
        return pages.lastIndex
    }

    /** Time per character of a page without [LyricLine.end]. */
    internal const val PAGE_MS_PER_CHAR = 70L

    /** Minimum time per page without [LyricLine.end] (short chunks). */
    internal const val MIN_PAGE_MS = 3_000L

    /** Maximum time per page without [LyricLine.end]. */
    internal const val MAX_PAGE_MS = 12_000L
}
