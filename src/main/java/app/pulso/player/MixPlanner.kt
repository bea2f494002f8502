/*
 * Works out when and how long to crossfade between two tracks. It falls back to plain timing
 * unless both tracks have a beat grid with confidence of at least .42 and tempos within 6% of each
 * other, allowing for halved or doubled tempo.
 */
package app.pulso.player

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

object MixPlanner {
    fun plan(
        duration: Long,
        configured: Long,
        from: MixProfile?,
        to: MixProfile?,
    ): MixPlan {
        // lastSoundMs is clamped into 0..duration; a negative duration makes coerceIn throw.
        val end = (from?.lastSoundMs ?: duration).coerceIn(0L, duration)
        // Fade never exceeds half of end: end 10000 with configured 8000 gives fade 5000 and start
        // 5000.
        var fade = configured.coerceAtMost((end / 2L).coerceAtLeast(1L))
        var start = end - fade
        var incoming = ((to?.firstSoundMs ?: 0L) - 35L).coerceAtLeast(0L)
        var speed = 1f
        var beat = false
        val a = from?.grid
        val b = to?.grid
        if (a != null && b != null && a.confidence >= .42f && b.confidence >= .42f) {
            val forms = arrayOf(a.bpm / b.bpm, a.bpm / b.bpm / 2f, a.bpm / b.bpm * 2f)
            // Picks whichever of the plain, halved and doubled tempo ratios is closest to 1: 120
            // against 124 bpm gives 0.968, beating 0.484 and 1.935, and it is within .06, so the
            // mix counts as beat-matched.
            val ratio = forms.minBy { kotlin.math.abs(1f - it) }
            if (abs(ratio - 1f) <= .06f) { beat = true
                speed = ratio
                // Fade is cut down to a whole number of periods, at least one, and ends on the
                // last grid point at or before end.
                val bars = floor(fade / a.period).toInt().coerceAtLeast(1)
                fade = (bars * a.period).roundToLong()
                start = ((floor((end - a.phaseMs) / a.period) * a.period) + a.phaseMs).roundToLong()
                start = (start - fade).coerceAtLeast(0L)
                // Snap the incoming track to its next beat if it is close enough
                val nextBeat = (ceil((incoming - b.phaseMs) / b.period) * b.period + b.phaseMs).roundToLong()
                // The incoming start only moves later, and by less than 700 ms; otherwise it stays
                // at 35 ms before the first sound.
                if (nextBeat >= incoming && nextBeat - incoming < 700L)
                    incoming = nextBeat }
        }
        return MixPlan(start, fade, incoming, speed, beat)
    }
}
