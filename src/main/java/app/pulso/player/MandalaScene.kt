/*
 * Draws an audio-reactive circular scene onto an Android Canvas: a radial glow pool, concentric
 * pulsing rings with bright crests, expanding ripple outlines and two counter-rotating rings of
 * dot nodes. A caller invokes drawFluidSurfaces and drawSacredMandala each frame with band levels
 * and a fractional dimension, which both methods wrap into 0..4 to blend between adjacent entries
 * of four-entry SacredJourney palettes. State carries over between calls: cymaticPhase advances
 * per drawFluidSurfaces call, while the three shockwave slots filled by triggerShockwave grow and
 * fade only inside drawSacredMandala. Paints, paths, a matrix and shaders are created once and
 * mutated on every draw, so draws must not run concurrently.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

class MandalaScene(context: Context) {

    /**
     * Pixels per dp; every stroke width and node radius below is written in dp and multiplied by
     * this.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Carries unitNacreShader from init; the alpha set per zone modulates that gradient.
     */
    private val lobeFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val specularRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val rippleStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val nodeHaloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val nodeCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    private val poolGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * EVEN_ODD lets one path hold an outer and an inner contour: the area inside both is crossed
     * twice and left unfilled, so filling draws a ring.
     */
    private val cymaticRingPath = Path().apply { fillType = Path.FillType.EVEN_ODD }
    /**
     * Holds only the outer contour of the current zone, so the crest can be stroked without the
     * inner edge.
     */
    private val causticCrestPath = Path()
    private val rippleWavePath = Path()

    private val shaderMatrix = Matrix()
    /**
     * Defined on the unit square from (-1,-1) to (1,1) so shaderMatrix can size it to any zone by
     * scaling with that zone's radius.
     */
    private val unitNacreShader = LinearGradient(
        -1f, -1f, 1f, 1f,
        intArrayOf(
            Color.argb(64, 240, 250, 255),
            Color.argb(22, 165, 220, 245),
            Color.argb(8, 12, 18, 28),
            Color.argb(58, 255, 232, 248),
        ),
        floatArrayOf(0f, 0.34f, 0.68f, 1f),
        Shader.TileMode.CLAMP,
    )
    /**
     * Rebuilt by ensurePoolShader only when width, height or primary colour change; lastW, lastH
     * and lastCoreColor are its cache keys.
     */
    private var poolShader: RadialGradient? = null
    private var lastW = 0f
    private var lastH = 0f
    private var lastCoreColor = 0

    /**
     * Radius of each ripple as a fraction of maxVesselR; -1 marks a free slot. shockAlpha holds
     * the matching strength, which decays over time.
     */
    private val shockRadius = FloatArray(3) { -1f }
    private val shockAlpha = FloatArray(3)
    /**
     * Round-robin index, so a fourth trigger while three ripples live overwrites the oldest slot.
     */
    private var nextShockSlot = 0
    /**
     * Grows without bound; its uses pass it through cos/sin or take it modulo 360.
     */
    private var cymaticPhase = 0f

    init {
        lobeFillPaint.shader = unitNacreShader
    }

    /**
     * Starts a ripple at 0.04 of the vessel radius with its strength clamped to 0.22..1.05, e.g.
     * strength 2 becomes 1.05. It only seeds a slot; growth and fading happen in
     * drawSacredMandala.
     */
    fun triggerShockwave(strength: Float) {
        val s = strength.coerceIn(0.22f, 1.05f)
        shockRadius[nextShockSlot] = 0.04f
        shockAlpha[nextShockSlot] = s
        nextShockSlot = (nextShockSlot + 1) % shockRadius.size
    }

    private fun ensurePoolShader(
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        figureRadius: Float,
        colPrimary: Int,
        colSecondary: Int,
    ) {
        // Views within 1 px of the cached size with the same primary colour reuse the existing
        // gradient instead of allocating one per frame.
        if (abs(w - lastW) < 1f &&
            abs(h - lastH) < 1f &&
            colPrimary == lastCoreColor &&
            poolShader != null
        ) return
        lastW = w
        lastH = h
        lastCoreColor = colPrimary
        // RadialGradient rejects a radius of zero or less, so tiny figures are floored at 1 px.
        val r = figureRadius.coerceAtLeast(1f)
        poolShader = RadialGradient(
            cx,
            cy,
            r,
            intArrayOf(
                Color.argb(28, Color.red(colPrimary), Color.green(colPrimary), Color.blue(colPrimary)),
                Color.argb(18, Color.red(colSecondary), Color.green(colSecondary), Color.blue(colSecondary)),
                Color.argb(6, 8, 12, 20),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.52f, 0.84f, 1f),
            Shader.TileMode.CLAMP,
        )
        poolGlowPaint.shader = poolShader
    }

    /**
     * Draws the glow pool and five ring zones around (cx, cy); the ring outlines are mixes of 6-,
     * 8- and 12-fold cosine waves, weighted by dimension and bulged by bass, mids and impact.
     */
    fun drawFluidSurfaces(
        canvas: Canvas,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        bass: Float,
        mids: Float,
        energy: Float,
        animatorsEnabled: Boolean,
        dimension: Int = 0,
        impact: Float = 0f,
        smoothDimension: Float = dimension.toFloat(),
    ) {
        // Kotlin's % keeps the dividend's sign, so negatives are shifted up: -0.5 % 4 is -0.5,
        // returned as 3.5.
        fun mod4(value: Float): Float {
            val r = value % 4.0f
            return if (r != 0.0f && r.sign != 4.0f.sign) r + 4.0f else r
        }
        val dimPos = mod4(smoothDimension)
        // The clamp covers a tiny negative plus 4 rounding to exactly 4f; d0 then stays 3 and the
        // blend reaches 1.
        val d0 = dimPos.toInt().coerceIn(0, 3)
        // Next palette index with wrap-around, 3 to 0. For smoothDimension 1.25, d0 is 1, d1 is 2
        // and the blend input is 0.25.
        val d1 = (d0 + 1) and 3
        val dBlend = SacredJourney.quinticSmooth(dimPos - d0)

        val colPrimary = SacredJourney.lerpColor(SacredJourney.PALETTE_PRIMARY[d0], SacredJourney.PALETTE_PRIMARY[d1], dBlend)
        val colSecondary = SacredJourney.lerpColor(SacredJourney.PALETTE_SECONDARY[d0], SacredJourney.PALETTE_SECONDARY[d1], dBlend)
        val colAccent = SacredJourney.lerpColor(SacredJourney.PALETTE_TERTIARY[d0], SacredJourney.PALETTE_TERTIARY[d1], dBlend)

        val span = min(w, h).coerceAtLeast(1f)
        // At full bass and impact this is 1.08, so the figure radius peaks at about 0.45 of the
        // shorter side.
        val breath = 1f + bass * 0.04f + impact * 0.04f
        val figureRadius = span * 0.42f * breath
        ensurePoolShader(w, h, cx, cy, figureRadius, colPrimary, colSecondary)

        // Advances per call rather than per second, so ring drift speed follows the frame rate;
        // idle it is 0.01 rad per frame.
        if (animatorsEnabled) {
            cymaticPhase += 0.01f + energy * 0.012f + impact * 0.015f
        }

        // Drawn first so every ring lies over the glow.
        canvas.drawCircle(cx, cy, figureRadius, poolGlowPaint)

        val deltaTheta = 2f * PI.toFloat() / ANGULAR_STEPS
        // At dimPos 0 the weights (6, 8, 12-fold) are 1, 0, 0.4; at 1 they are 0.5, 1, 0.7; at 2
        // they are 0, 0, 1. Both cosines repeat over 4, so the wrap from 4 to 0 has no jump.
        val wSym6 = (0.5f + 0.5f * cos(dimPos * PI.toFloat() * 0.5f))
        val wSym8 = (0.5f - 0.5f * cos(dimPos * PI.toFloat()))
        val wSym10 = (1f - wSym6 * 0.6f)

        // Outermost zone first so smaller inner rings paint over larger ones; z=4 gets baseR 0.96
        // and z=0 gets 0.32 of figureRadius.
        for (z in CYMATIC_ZONES - 1 downTo 0) {
            val zoneNorm = (z + 1) / CYMATIC_ZONES.toFloat()
            val baseR = figureRadius * (0.16f + zoneNorm * 0.80f)
            val cavityThickness = figureRadius * (0.042f + zoneNorm * 0.024f) *
                (1f + mids * 0.14f)
            // Floor keeps the inner edge at least 5% of figureRadius from the centre even when the
            // cavity is thick.
            val innerR = (baseR - cavityThickness).coerceAtLeast(figureRadius * 0.05f)
            // Even zones turn one way and odd zones the other at a different rate; z*0.62 offsets
            // each zone's pattern.
            val phase = cymaticPhase * (if (z % 2 == 0) 0.75f else -0.65f) + z * 0.62f

            cymaticRingPath.rewind()
            causticCrestPath.rewind()
            // Inclusive range gives 97 points, the last at 2π, so the contour ends where it began
            // before close().
            for (i in 0..ANGULAR_STEPS) {
                val theta = i * deltaTheta
                
                val h6 = cos(6f * theta + phase)
                val h8 = sin(8f * theta - phase * 0.85f)
                val h12 = cos(12f * theta + phase * 0.6f)
                val harmonic = (h6 * wSym6 + h8 * wSym8 + h12 * wSym10 * 0.55f)
                
                // Harmonic can reach about ±2.55, so idle radius swings around 14% of baseR, more
                // with bass and impact.
                val bulge = 1f + harmonic * (0.055f + bass * 0.035f + impact * 0.028f)
                val r = baseR * bulge
                val px = cx + cos(theta) * r
                val py = cy + sin(theta) * r
                if (i == 0) {
                    cymaticRingPath.moveTo(px, py)
                    causticCrestPath.moveTo(px, py)
                } else {
                    cymaticRingPath.lineTo(px, py)
                    causticCrestPath.lineTo(px, py)
                }
            }
            cymaticRingPath.close()
            causticCrestPath.close()
            
            // The moveTo at i == 0 starts a second contour in cymaticRingPath, which EVEN_ODD
            // turns into the hole.
            for (i in 0..ANGULAR_STEPS) {
                val theta = i * deltaTheta
                // Inner edge, added to the same path so the even-odd fill leaves a ring
                val iH6 = cos(theta * 6f + phase + 0.18f)
                val iH8 = sin(theta * 8f - phase * 0.85f)
                val iH12 = sin(theta * 12f - phase * 0.5f)
                val interference = (iH6 * wSym6 + iH8 * wSym8 + iH12 * wSym10 * 0.55f)
                val innerBulge = 1f + interference * (0.045f + mids * 0.03f)
                val r = innerR * innerBulge
                val px = cx + cos(theta) * r
                val py = cy + sin(theta) * r
                if (i == 0) cymaticRingPath.moveTo(px, py) else cymaticRingPath.lineTo(px, py)
            }
            cymaticRingPath.close()

            val zoneTint = when (z % 3) {
                0 -> colPrimary
                1 -> colSecondary
                else -> colAccent
            }

            // Scale, rotate and place the unit gradient on this zone
            shaderMatrix.reset()
            // Post-concatenation applies scale, then rotation about the origin, then the move to
            // centre; rotating after the translate would swing the gradient around the canvas
            // corner.
            shaderMatrix.postScale(baseR, baseR)
            shaderMatrix.postRotate((cymaticPhase * 22f + z * 45f) % 360f)
            shaderMatrix.postTranslate(cx, cy)
            // The one shader is shared by all zones, so its matrix must be set immediately before
            // each zone's drawPath.
            unitNacreShader.setLocalMatrix(shaderMatrix)

            lobeFillPaint.color = zoneTint
            // Outer zones are more opaque: z=4 idle gives 38, and bass plus impact of 2 gives 66,
            // clamped to 54.
            lobeFillPaint.alpha = (18 + z * 5 + (bass + impact) * 14f).toInt().coerceIn(12, 54)
            canvas.drawPath(cymaticRingPath, lobeFillPaint)

            // Light stroke along the outer crest
            specularRimPaint.color = SacredJourney.lerpColor(zoneTint, Color.WHITE, 0.58f)
            // Inner zones get thicker crests; z=4 idle is about 1.11 dp, z=0 about 1.19 dp.
            val crestWidth = (0.75f + (1f - zoneNorm * 0.35f) * 0.55f + impact * 0.45f) * density
            specularRimPaint.strokeWidth = crestWidth
            specularRimPaint.alpha = (46f + mids * 38f + impact * 42f).toInt().coerceIn(28, 128)
            canvas.drawPath(causticCrestPath, specularRimPaint)
        }
    }

    /**
     * Advances and draws the shockwave ripples, then, unless shaderActive is true, two rings of
     * twelve nodes; all are centred on (cx, cy) shifted by the focal offset.
     */
    fun drawSacredMandala(
        canvas: Canvas,
        w: Float,
        h: Float,
        cx: Float,
        cy: Float,
        size: Float,
        bass: Float,
        mids: Float,
        treble: Float,
        energy: Float,
        rotationPhase: Float,
        animatorsEnabled: Boolean,
        bands: FloatArray? = null,
        focalOffsetX: Float = 0f,
        focalOffsetY: Float = 0f,
        dimension: Int = 0,
        shaderActive: Boolean = false,
        impact: Float = 0f,
        dt: Float = 0.016f,
        smoothDimension: Float = dimension.toFloat(),
    ) {
        fun mod4(value: Float): Float {
            val r = value % 4.0f
            return if (r != 0.0f && r.sign != 4.0f.sign) r + 4.0f else r
        }
        val dimPos = mod4(smoothDimension)
        val d0 = dimPos.toInt().coerceIn(0, 3)
        val d1 = (d0 + 1) and 3
        val dBlend = SacredJourney.quinticSmooth(dimPos - d0)

        val colPrimary = SacredJourney.lerpColor(SacredJourney.PALETTE_PRIMARY[d0], SacredJourney.PALETTE_PRIMARY[d1], dBlend)
        val colSecondary = SacredJourney.lerpColor(SacredJourney.PALETTE_SECONDARY[d0], SacredJourney.PALETTE_SECONDARY[d1], dBlend)
        val colAccent = SacredJourney.lerpColor(SacredJourney.PALETTE_TERTIARY[d0], SacredJourney.PALETTE_TERTIARY[d1], dBlend)

        // Growth and decay use dt, so ripple timing is per second. With no bass a strength-1
        // ripple falls below 0.025 after about 1.09 s, before reaching 0.86 at about 1.32 s; a
        // 0.22 ripple ends after about 0.64 s.
        if (animatorsEnabled) {
            for (i in shockRadius.indices) {
                if (shockRadius[i] < 0f) continue
                shockRadius[i] += (0.62f + bass * 0.28f) * dt
                shockAlpha[i] *= exp(-3.4f * dt).toFloat()
                if (shockRadius[i] > 0.86f || shockAlpha[i] < 0.025f) {
                    shockRadius[i] = -1f
                    shockAlpha[i] = 0f
                }
            }
        }

        // Each unit of focal offset moves the centre by 5% of size.
        val scx = cx + focalOffsetX * size * 0.05f
        val scy = cy + focalOffsetY * size * 0.05f
        val maxVesselR = size * 0.42f

        // Symmetry weights that morph with dimPos.
        val w6 = (0.5f + 0.5f * cos(dimPos * PI.toFloat() * 0.5f)).coerceIn(0f, 1f)
        val w8 = (0.5f - 0.5f * cos(dimPos * PI.toFloat())).coerceIn(0f, 1f)
        // Here the 12-fold weight is the full complement of w6, so at dimPos 0 it is 0 and at
        // dimPos 2 it is 1.
        val w12 = (1f - w6).coerceIn(0f, 1f)

        val ripplePoints = 80
        for (i in shockRadius.indices) {
            val unitR = shockRadius[i]
            val alpha = shockAlpha[i]
            // Skips free slots (-1) and ripples that have faded out.
            if (unitR <= 0f || alpha <= 0.025f) continue
            val waveR = unitR * maxVesselR
            // Quadratic fade to zero at the retirement radius: at 0.43 it is 0.75, at 0.86 it is
            // 0.
            val fade = (1f - (unitR / 0.86f).pow(2)).coerceIn(0f, 1f)
            rippleWavePath.rewind()
            for (p in 0..ripplePoints) {
                val theta = p * (2f * PI.toFloat() / ripplePoints)
                val cos6 = cos(theta * 6f + 0.4f * rotationPhase)
                val cos8 = cos(theta * 8f - 0.35f * rotationPhase)
                val cos12 = cos(theta * 12f + 0.3f * rotationPhase)
                val sym = cos6 * w6 + cos8 * w8 + cos12 * (w12 * 0.6f)
                // Edge wobble scales with strength, up to about 3.8% of the radius per unit of
                // sym.
                val wobble = 1f + 0.038f * alpha * sym
                val r = waveR * wobble
                val px = scx + cos(theta) * r
                val py = scy + sin(theta) * r
                if (p == 0) rippleWavePath.moveTo(px, py) else rippleWavePath.lineTo(px, py)
            }
            rippleWavePath.close()
            val scatterN = if (shaderActive) 0.55f else 1f
            rippleStrokePaint.color = SacredJourney.lerpColor(colPrimary, Color.WHITE, 0.65f)
            rippleStrokePaint.strokeWidth = (0.85f + alpha * 0.75f) * density
            // A fresh full-strength ripple at fade 1 is 115; with a shader active it is about 63.
            rippleStrokePaint.alpha = (115f * alpha * fade * scatterN).toInt().coerceIn(0, 115)
            canvas.drawPath(rippleWavePath, rippleStrokePaint)
        }

        // While a shader is active only the ripples are drawn, at reduced alpha.
        if (shaderActive) return

        val bandCount = 20
        val coreBlend = 0.75f
        // Ring 0 sits at 0.34 and ring 1 at 0.66 of maxVesselR, and the two turn in opposite
        // directions.
        for (ring in 0 until NODE_RINGS) {
            val ringRadius = maxVesselR * (0.34f + ring * 0.32f) *
                (1f + bass * 0.04f)
            val rot = rotationPhase * (if (ring == 0) 0.12f else -0.10f)
            for (n in 0 until NODES_PER_RING) {
                val theta = n * (2f * PI.toFloat() / NODES_PER_RING) + rot
                val mod = if (bands != null) {
                    // Indices run 0..11 for ring 0 and 6..17 for ring 1, so bands needs at least
                    // 18 entries.
                    bands[(ring * 6 + n) % bandCount]
                } else {
                    mids
                }
                
                // Node positions follow the 6- and 8-fold symmetry weights
                val h6 = cos(theta * 6f)
                val h8 = cos(theta * 8f)
                // Pushes each node out or in by up to about 5% along its ray, following the same
                // symmetry weights.
                val baseDist = 1f + (h6 * w6 + h8 * w8) * 0.05f
                
                val px = scx + cos(theta) * ringRadius * baseDist
                val py = scy + sin(theta) * ringRadius * baseDist
                val nodeCol = when ((n + ring) % 3) {
                    0 -> colPrimary
                    1 -> colSecondary
                    else -> colAccent
                }
                // Idle radius is 1.6 dp; the halo is drawn at 2.2 times it and the core at 0.68
                // times.
                val nodeR = (1.6f + mod * 1.4f + impact * 1.1f) * density
                // The halo gets 35% of this alpha, and the core, blended 75% toward white, gets
                // all of it.
                val nodeAlpha = (48f + mod * 62f + treble * 38f + impact * 36f).toInt().coerceIn(28, 155)
                nodeHaloPaint.color = nodeCol
                nodeHaloPaint.alpha = (nodeAlpha * 0.35f).toInt()
                canvas.drawCircle(px, py, nodeR * 2.2f, nodeHaloPaint)
                nodeCorePaint.color = SacredJourney.lerpColor(nodeCol, Color.WHITE, coreBlend)
                nodeCorePaint.alpha = nodeAlpha
                canvas.drawCircle(px, py, nodeR * 0.68f, nodeCorePaint)
            }
        }
    }

    /**
     * Zone, ring and node counts plus the sampling density used by the ring paths.
     */
    companion object {
        private const val CYMATIC_ZONES = 5
        private const val NODE_RINGS = 2
        private const val NODES_PER_RING = 12
        private const val ANGULAR_STEPS = 96
    }
}
