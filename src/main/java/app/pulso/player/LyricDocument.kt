/*
 * Holds timed lyric lines; activeAt takes the last line starting at or before the position and
 * returns its index only while the position is before that line's end, otherwise −1.
 */
package app.pulso.player

data class LyricDocument(val lines: List<LyricLine>, val plain: String = "", val source: String = "", val instrumental: Boolean = false, val estimated: Boolean = false) {
    val wordSynced: Boolean get() = lines.any { it.words.isNotEmpty() }
    fun activeAt(position: Long): Int {
        val index = lines.indexOfLast { it.start <= position }
        if (index < 0) return -1
        val line = lines[index]
        // A missing end falls back to the next line's start, then to 10 s after this line's start.
        val end = line.end ?: lines.getOrNull(index + 1)?.start ?: (line.start + 10_000)
        return if (position < end) index else -1
    }
}
