package app.pulso.player

import kotlin.math.exp
import kotlin.math.max

/**
 * Detector de golpes: la señal es la novedad del bajo y de la energía sobre
 * su memoria reciente, y el disparo pasa por un refractario. Coste O(1) por
 * frame.
 */
class OrbitOnset {
    private var previousBass = 0f
    private var previousEnergy = 0f
    /**
     * Long.MIN_VALUE marks that no frame has been seen yet, so the first update assumes a 20 ms
     * step.
     */
    private var previousTime = Long.MIN_VALUE
    private var lastHit = Long.MIN_VALUE
    private var fastBass = 0f
    private var slowBass = 0f
    private var slowEnergy = 0f

    fun reset() {
        previousBass = 0f
        previousEnergy = 0f
        previousTime = Long.MIN_VALUE
        lastHit = Long.MIN_VALUE
        fastBass = 0f
        slowBass = 0f
        slowEnergy = 0f
    }

    /**
     * Devuelve la fuerza del transitorio, o 0.
     *
     * Se dispara por la subida del bajo, por su cresta sobre la media lenta
     * (solo si el bajo también sube) o por el salto de energía.
     */
    fun update(bass: Float, energy: Float, timeMs: Long): Float {
        val b = bass.coerceIn(0f, 2f)
        val e = energy.coerceIn(0f, 1f)
        // dt is clamped to [0, 0.1] s, so long pauses or a clock going backwards cannot push the
        // averages past their targets.
        val dt = if (previousTime == Long.MIN_VALUE) 0.020f
            else ((timeMs - previousTime) / 1000f).coerceIn(0f, 0.1f)

        // Sube casi al instante con el transitorio y cae con decaimiento exponencial.
        fastBass += (b - fastBass) * if (b > fastBass) 0.85f
            else 1f - exp(-dt * 18f)
        val bassRise = (b - previousBass).coerceAtLeast(0f)
        val energyRise = (e - previousEnergy).coerceAtLeast(0f)
        // The crest counts only once the fast bass is more than 8% above the slow floor.
        val bassCrest = (fastBass - slowBass * 1.08f).coerceAtLeast(0f)
        // La cresta solo cuenta mientras el bajo está subiendo.
        val bassAccel = if (bassRise > 0.004f) {
            bassCrest * 0.62f
        } else 0f
        val novelty = maxOf(bassRise, bassAccel, energyRise * 0.58f)
        val threshold = max(
            0.008f,
            slowBass * 0.075f,
        )
        // The 125 ms refractory period caps hits at 8 per second.
        val cooledDown = lastHit == Long.MIN_VALUE ||
            timeMs - lastHit >= 125L

        val hit = novelty > threshold &&
            (bassRise > 0.006f ||
                energyRise > 0.035f) &&
            (b > 0.022f || energyRise > 0.042f) &&
            cooledDown
        // La media lenta baja más rápido de lo que sube.
        val floorRate = if (b < slowBass) 5.5f
            else 2.1f
        // The slow averages are updated after the hit test, so each frame is judged against the
        // memory of earlier frames.
        slowBass += (b - slowBass) * (1f - exp(-dt * floorRate))
        slowEnergy += (e - slowEnergy) * (1f - exp(-dt * 3f))
        previousBass = b
        previousEnergy = e
        previousTime = timeMs
        if (!hit) return 0f

        lastHit = timeMs
        val raw = 2.35f * novelty +
            0.38f * b +
            0.45f * energyRise
        // The lower bound of 0.32 keeps every reported hit clearly visible.
        return raw.coerceIn(0.32f, 1f)
    }
}
