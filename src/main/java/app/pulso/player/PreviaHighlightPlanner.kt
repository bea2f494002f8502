/*
 * Chooses a highlight window inside a track and rewrites mix profiles so that window becomes the
 * track's audible region. computeWindow places the start after the intro, snaps it and the end to
 * whole bars when the beat grid is confident, and keeps the window before the track's end.
 */
package app.pulso.player

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToLong

object PreviaHighlightPlanner {
    const val DEFAULT_HIGHLIGHT_MS = 45_000L
    const val PREVIA_DEFAULT_CROSSFADE_MS = 4_500L
    const val MIN_TRACK_DURATION_FOR_PREVIA_MS = 62_000L

    fun computeWindow(
        durationMs: Long,
        profile: MixProfile? = null,
        highlightDurationMs: Long = DEFAULT_HIGHLIGHT_MS,
    ): PreviaWindow {
        // Tracks under 62 s get an inactive window covering just their sound range.
        if (durationMs < MIN_TRACK_DURATION_FOR_PREVIA_MS) {
            val start = (profile?.firstSoundMs ?: 0L).coerceIn(0L, max(0L, durationMs))
            val end = (profile?.lastSoundMs ?: durationMs).coerceIn(start, max(start, durationMs))
            return PreviaWindow(start, end, active = false)
        }

        val loudStart = profile?.firstSoundMs ?: 0L
        val loudEnd = (profile?.lastSoundMs ?: durationMs).coerceIn(durationMs / 2, durationMs)

        // With duration 200,000 and no profile, the cursor is max(14,000, 60,000) = 60,000 and the
        // end is 105,000.
        var cursor = maxOf(
            loudStart + 14_000L,
            (durationMs * 0.30f).roundToLong(),
        )
        val maxCursor = (loudEnd - highlightDurationMs - 6_000L)
            .coerceAtLeast(loudStart + 8_000L)
        cursor = cursor.coerceAtMost(maxCursor).coerceAtLeast(0L)

        val grid = profile?.grid
        // Snapping needs a period over 200 ms and confidence of at least 0.42; a bar is four
        // periods, so a period of 500 and phase 300 moves 60,000 to 60,300.
        if (grid != null && grid.period > 200.0 && grid.confidence >= 0.42f) {
            val barMs = grid.period * 4.0
            val k = round((cursor - grid.phaseMs) / barMs)
            val anchored = (grid.phaseMs + k * barMs).roundToLong()
            if (abs(anchored - cursor) <= barMs) {
                cursor = anchored.coerceIn(0L, maxCursor)
            }
        }

        var end = (cursor + highlightDurationMs).coerceAtMost(loudEnd - 1_500L)
        if (grid != null && grid.period > 200.0 && grid.confidence >= 0.42f) {
            val barMs = grid.period * 4.0
            // Bar counts are rounded with round(), which rounds halves to even, and kept at four
            // bars or more.
            val bars = round((end - cursor) / barMs).coerceAtLeast(4.0)
            val anchoredEnd = (cursor + bars * barMs).roundToLong()
            if (anchoredEnd <= loudEnd) end = anchoredEnd
        }

        return PreviaWindow(cursor, end.coerceAtLeast(cursor + 15_000L), active = true)
    }

    fun shouldJumpToHighlight(currentPositionMs: Long, window: PreviaWindow): Boolean {
        if (!window.active) return false
        return currentPositionMs < window.startMs - 2_200L
    }

    fun adaptOutgoingProfile(durationMs: Long, profile: MixProfile?): MixProfile {
        val window = computeWindow(durationMs, profile)
        return MixProfile(
            durationMs = durationMs,
            firstSoundMs = window.startMs,
            lastSoundMs = window.endMs,
            grid = profile?.grid,
        )
    }

    fun adaptIncomingProfile(nextDurationMs: Long, profile: MixProfile?): MixProfile {
        // The duration falls back to the profile's duration, then to 180 s.
        val dur = nextDurationMs.takeIf { it > 0 } ?: profile?.durationMs ?: 180_000L
        val window = computeWindow(dur, profile)
        return MixProfile(
            durationMs = dur,
            firstSoundMs = window.startMs,
            lastSoundMs = window.endMs,
            grid = profile?.grid,
        )
    }
}
