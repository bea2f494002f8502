/*
 * Turns per-frame audio analysis and touch input into smoothed values for an orbiting visual
 * scene. Each frame, advanceState takes the elapsed time and an AudioFrame. It consumes any new
 * hit and decays impact and the shock rings. It normalizes bass, mids and treble against slowly
 * falling peaks, and compares short and long energy averages to drive a morph accumulator. Last,
 * it eases the focal point and camera. onTouchInteraction only sets targets, impact and shocks,
 * which the next advanceState step reads. Both share the shock slot arrays.
 */
package app.pulso.player

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Audio-reactive orbit state: attack impact, bass body, mid structure, brightness,
 * section and morph progress.
 * Stateful rather than pure because impact decay, shock propagation and the structural
 * morph accumulator are integrators; advanceState is the single step that drives them.
 */
internal class OrbitKinematics {
    companion object {
        /**
         * Fixed number of concurrent shock rings; a radius of -1 marks a free slot.
         */
        const val SHOCK_SLOTS = 4
        const val SHOCK_SPEED = 3.6f
        const val SHOCK_MAX_RADIUS = 2.9f
        private const val ENERGY_FLOOR = 0.25f
        private const val MIDS_FLOOR = 0.22f
        private const val TREBLE_FLOOR = 0.18f
    }

    var time = 0f
        private set
    var bass = 0f
        private set
    var mids = 0f
        private set
    var treble = 0f
        private set
    var impact = 0f
        private set
    var impactTarget = 0f
        private set
    var focalX = 0f
        private set
    var focalY = 0f
        private set
    var cameraX = 0f
        private set
    var cameraY = 0f
        private set

    /**
     * dimensionIndex wraps to the dimension count, but dimensionTarget keeps growing, and
     * smoothDim eases toward that unwrapped value.
     */
    var dimensionIndex = 0
        private set
    var dimensionTarget = 0f
        private set
    var smoothDim = 0f
        private set

    private var morphTarget = 0f
    var morph = 0f
        private set
    var section = 0f
        private set
    var sectionLong = 0f
        private set
    var intensity = 0f
        private set
    var build = 0f
        private set
    var structuralDrops = 0
        private set
    private var dropArmed = true
    private var touching = false
    private var targetX = 0f
    private var targetY = 0f

    /**
     * advanceState grows active radii and frees a slot once it passes SHOCK_MAX_RADIUS or its
     * strength drops under 0.02.
     */
    internal val shockRadii = FloatArray(SHOCK_SLOTS) { -1f }
    internal val shockStrengths = FloatArray(SHOCK_SLOTS)
    val shockRadius: Float
        get() = if (newestShock >= 0) shockRadii[newestShock].coerceAtLeast(0f) else 0f

    private var newestShock = -1
    private var lastHitUs = Long.MIN_VALUE
    private var previousMediaUs = Long.MIN_VALUE

    /**
     * Peaks never fall below their floors, so the probe-to-peak ratios stay bounded on near-silent
     * input.
     */
    private var energyPeak = ENERGY_FLOOR
    private var midsPeak = MIDS_FLOOR
    private var treblePeak = TREBLE_FLOOR
    private var bassPeak = 0.22f

    /**
     * Drag/tap input. A tap advances the visual dimension and spawns a visual shock.
     * Returns true for a tap.
     */
    fun onTouchInteraction(
        x: Float,
        y: Float,
        isDown: Boolean,
        isTap: Boolean,
        dimensionCount: Int = OrbitScene.DIMENSION_NAMES.size
    ): Boolean {
        touching = isDown
        if (isDown) {
            targetX = x.coerceIn(-0.42f, 0.42f)
            targetY = y.coerceIn(-0.42f, 0.42f)
        } else {
            targetX = 0f
            targetY = 0f
        }
        if (isTap) {
            dimensionTarget += 1f
            // dimensionCount must be positive, because Int.mod by zero throws. For example, a
            // target of 5 with 4 dimensions gives index 1.
            dimensionIndex = dimensionTarget.roundToInt().mod(dimensionCount)
            impactTarget = maxOf(impactTarget, 0.72f)
            spawnShock(0.62f)
            return true
        }
        return false
    }

    /**
     * Takes the first free slot; if none is free, it takes the largest radius, which is the oldest
     * ring because all rings grow at the same rate.
     */
    private fun spawnShock(strength: Float) {
        var slot = 0
        var oldest = -2f
        for (i in shockRadii.indices) {
            if (shockRadii[i] < 0f) { slot = i; break }
            if (shockRadii[i] > oldest) { oldest = shockRadii[i]; slot = i }
        }
        shockRadii[slot] = 0.02f
        shockStrengths[slot] = strength.coerceIn(0f, 1.05f)
        newestShock = slot
    }

    /** Any backwards jump in media time invalidates the pending hit. */
    fun advanceState(
        dt: Float, playing: Boolean, source: AudioFrame, animatorsEnabled: Boolean
    ): Float {
        // A 0.2 s frame is treated as 0.05 s, so a stall cannot make the integrators jump.
        val d = dt.coerceIn(0.0005f, 0.05f)
        var triggeredShock = 0f
        // After a backwards seek, the same hit timestamp can fire again.
        if (source.timeUs < previousMediaUs) lastHitUs = Long.MIN_VALUE
        previousMediaUs = source.timeUs

        if (playing && animatorsEnabled && source.hitUs != Long.MIN_VALUE &&
            source.hitUs != lastHitUs
        ) {
            // Lag in seconds. For example, a lag of 100000 us is 0.1 s, which scales the clamped
            // strength by exp(-0.48), about 0.62. Hits older than 0.3 s are ignored.
            val lag = ((source.timeUs - source.hitUs).toFloat() / 1_000_000f).coerceAtLeast(0f)
            if (lag <= 0.30f) {
                val hit = (source.hitStrength * 1.35f).coerceIn(0.42f, 1.05f) *
                    exp(-lag * 4.8f)
                // Only a hit stronger than 75% of the current target raises impact and is
                // returned. Weaker hits still spawn a ring and nudge the morph.
                if (hit > impactTarget * 0.75f) {
                    impactTarget = maxOf(impactTarget, hit)
                    triggeredShock = hit
                }
                spawnShock(hit)
                morphTarget += hit * 0.035f
                lastHitUs = source.hitUs
            }
        }

        impactTarget *= exp(-d * 6.0f)
        // Impact follows its target quickly when rising and slowly when falling.
        val impactRate = if (impactTarget > impact) 28f else 5.2f
        impact += (impactTarget - impact) * (1f - exp(-d * impactRate))

        for (i in shockRadii.indices) {
            if (shockRadii[i] < 0f) continue
            if (animatorsEnabled) {
                shockRadii[i] += d * (SHOCK_SPEED + bass * 0.6f)
                // While paused, rings fade about seven times faster.
                shockStrengths[i] *= exp(-d * if (playing) 1.15f else 8.0f)
            } else {
                shockStrengths[i] = 0f
            }
            if (shockRadii[i] > SHOCK_MAX_RADIUS || shockStrengths[i] < 0.02f) {
                shockRadii[i] = -1f
                shockStrengths[i] = 0f
            }
        }
        // Stopping playback or animation zeroes impact at once instead of letting it decay.
        if (!playing || !animatorsEnabled) {
            impactTarget = 0f
            impact = 0f
            lastHitUs = Long.MIN_VALUE
        }

        if (animatorsEnabled) {
            smoothDim += (dimensionTarget - smoothDim) * (1f - exp(-d * 0.8f))
        } else {
            smoothDim = dimensionTarget
        }

        val bassProbe = source.bass.coerceIn(0f, 1.5f)
        // The bass peak decays with a 6 s time constant and has a floor of 0.22. For example, a
        // probe of 0.11 against that floor gives a target of 0.5.
        bassPeak = maxOf(bassProbe, bassPeak * exp(-d / 6f)).coerceAtLeast(0.22f)
        val bassTarget = if (bassProbe < 0.008f) 0f
        else (bassProbe / bassPeak).coerceIn(0f, 1.25f)
        bass += (bassTarget - bass) * (1f - exp(-d * if (bassTarget > bass) 85f else 9.5f))

        val b = source.bands
        // Missing band indices count as 0, so a short bands array lowers the averages.
        fun band(index: Int) = if (index < b.size) b[index].coerceIn(0f, 1f) else 0f
        val midsProbe = (band(6) + band(8) + band(10) + band(12)) / 4f
        val trebleProbe = (band(14) + band(16) + band(18) + band(19)) / 4f
        val peakDecay = exp(-d / 6f)
        midsPeak = maxOf(midsProbe, midsPeak * peakDecay).coerceAtLeast(MIDS_FLOOR)
        treblePeak = maxOf(trebleProbe, treblePeak * peakDecay).coerceAtLeast(TREBLE_FLOOR)
        val midsTarget = (midsProbe / midsPeak).coerceIn(0f, 1f)
        val trebleTarget = (trebleProbe / treblePeak).coerceIn(0f, 1f)
        mids += (midsTarget - mids) *
            (1f - if (midsTarget > mids) exp(-d * 75f) else exp(-d * 12f))
        treble += (trebleTarget - treble) *
            (1f - if (trebleTarget > treble) exp(-d * 80f) else exp(-d * 12f))

        val energy = source.energy.coerceIn(0f, 1f)
        // section tracks energy over about 2.2 s and sectionLong over about 11 s. Their gap drives
        // build.
        section += (energy - section) * (1f - exp(-d / 2.2f))
        sectionLong += (energy - sectionLong) * (1f - exp(-d / 11f))
        energyPeak = maxOf(section, energyPeak * exp(-d / 20f)).coerceAtLeast(ENERGY_FLOOR)
        intensity += ((section / energyPeak).coerceIn(0f, 1f) - intensity) *
            (1f - exp(-d * 1.5f))
        // For example, section 0.6 and sectionLong 0.5 give a build target of 0.6.
        build += (((section - sectionLong) * 6f).coerceIn(-1f, 1f) - build) *
            (1f - exp(-d * 2f))

        if (playing && animatorsEnabled) {
            // Hysteresis: a drop fires once when build passes 0.5, and re-arms only after build
            // falls below 0.12.
            if (dropArmed && build > 0.50f) {
                morphTarget += 0.85f
                dropArmed = false
                structuralDrops++
            }
            morphTarget += d * (0.01f + intensity * 0.05f + max(build, 0f) * 0.06f)
        }
        if (build < 0.12f) dropArmed = true
        // With animators off, morph snaps straight to its target.
        morph += (morphTarget - morph) * if (animatorsEnabled) (1f - exp(-d * 0.9f)) else 1f
        if (playing && animatorsEnabled) {
            // Scene time runs only while playing, and runs faster with energy, bass, impact and
            // intensity.
            time += d * (0.24f + energy * 0.75f + bass * 0.65f + impact * 0.85f + intensity * 0.22f)
        }

        // The idle drift applies only while playing and untouched.
        val idleX = if (playing && !touching && animatorsEnabled)
            sin(time * 0.19f) * 0.024f + cos(time * 0.11f) * 0.01f else 0f
        val idleY = if (playing && !touching && animatorsEnabled)
            cos(time * 0.17f) * 0.022f + sin(time * 0.13f) * 0.01f else 0f
        val smooth = 1f - exp(-d * 6.0f)
        focalX += (targetX + idleX - focalX) * smooth
        focalY += (targetY + idleY - focalY) * smooth
        val shakeX = if (animatorsEnabled) sin(time * 1.4f) * (bass * 0.010f + impact * 0.014f) else 0f
        val shakeY = if (animatorsEnabled) cos(time * 1.2f) * (bass * 0.010f + impact * 0.014f) else 0f
        // The camera is the focal point plus a bass- and impact-driven shake, and it is zero when
        // animators are off.
        cameraX = if (animatorsEnabled) focalX + shakeX else 0f
        cameraY = if (animatorsEnabled) focalY + shakeY else 0f
        // Returns the strength of the hit that raised impact this step, or 0.
        return triggeredShock
    }
}
