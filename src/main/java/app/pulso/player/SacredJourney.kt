package app.pulso.player

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Sacred Journey visual: a vertex mesh drawn with {@link Canvas#drawVertices}, overlaid with
 * caustic interference rings and glowing petal nodes.
 *
 * When {@code shaderActive} is true, the mesh and node glows are skipped and only faded caustic
 * rings are drawn.
 */
class SacredJourney {

    /** Shared projection/event/color state for the journey. */
    internal val engine = SacredJourneyEngine()

    private val facePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val causticRimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val nodeGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val causticPath = Path()

    /** Halo interference rings: concentric closed paths through phase-offset caustic cos sums. */
    private fun drawCausticInterferenceRings(canvas: Canvas, time: Float, smoothDim: Float,
                                             primary: Int, secondary: Int, tertiary: Int,
                                             mids: Float, treble: Float, bands: FloatArray?, alphaScale: Float) {
        val phi = time * 0.25f
        // The three weights cross-fade the ring harmonics as smoothDim goes from 0 to 2. At 0 the
        // weights (w0, f, w2) are (1, 0, 0), at 1 they are (0.5, 1, 0.5), and at 2 they are (0, 0,
        // 1).
        val ringW0 = 0.5f + cos(smoothDim * (PI.toFloat() / 2f)) * 0.5f
        val ringF = 0.5f - 0.5f * cos(smoothDim * PI.toFloat())
        val ringW2 = 1f - ringW0
        for (r in 0 until CAUSTIC_RINGS) {
            val radiusFrac = 0.30f + r * 0.26f
            // Rings sample bands 3, 8 and 13; a bands array too short for one falls back to mids.
            // The clamp caps the index at 19.
            val ringBandEnergy = bands?.getOrNull((r * 5 + 3).coerceIn(0, 19)) ?: mids
            val baseR = (0.84f + engine.bassEnergy * 0.04f + engine.pulse * 0.05f) * radiusFrac
            causticPath.rewind()
            // The loop is inclusive, so the last point at t = 2π repeats the first point.
            for (i in 0..CAUSTIC_STEPS) {
                val t = i * (2f * PI.toFloat() / CAUSTIC_STEPS)
                val c = cos(6f * t + phi * 0.42f + r * 0.5f) * ringW0 +
                    cos(8f * t - phi * 0.38f) * ringF +
                    cos(10f * t + phi * 0.32f) * 0.75f * ringW2
                val c2 = sin(12f * t - phi * 0.65f) * 0.35f
                val bump = baseR * (1f + (0.065f + engine.pulse * 0.035f + ringBandEnergy * 0.055f) * (c + c2))
                val molZ = 0.02f * c
                engine.projectPoint(cos(t) * bump, sin(t) * bump, molZ)
                // The projected point is read from engine.px and engine.py right after
                // projectPoint.
                val px = engine.px
                val py = engine.py
                if (i == 0) causticPath.moveTo(px, py) else causticPath.lineTo(px, py)
            }
            causticPath.close()
            val tint = when (r % 3) {
                0 -> primary
                1 -> secondary
                else -> tertiary
            }
            causticRimPaint.color = lerpColor(tint, 0xFFFFFFFF.toInt(), 0.55f)
            // The inner ring is thickest. Before treble, r = 0 gives 1.85 and r = 2 gives 1.15.
            causticRimPaint.strokeWidth = 1.15f + (2 - r) * 0.35f + treble * 0.6f
            // Alpha is capped at 135, and shader mode scales it by 0.42 before the cap.
            causticRimPaint.alpha = ((48f + engine.pulse * 38f + ringBandEnergy * 42f) * alphaScale)
                .toInt().coerceIn(0, 135)
            canvas.drawPath(causticPath, causticRimPaint)
        }
    }

    /**
     * Render the Sacred Journey for one frame.
     *
     * When [shaderActive] is true the mesh is suppressed and only the caustic rings are drawn,
     * at reduced opacity. Otherwise the mesh, the caustic rings and the petal node glows draw.
     */
    fun draw(canvas: Canvas, w: Float, h: Float, time: Float, bass: Float, impact: Float,
             dimension: Int, focalX: Float = 0f, focalY: Float = 0f,
             mids: Float = 0.25f, treble: Float = 0.20f,
             bands: FloatArray? = null, smoothDimension: Float = dimension.toFloat(),
             shaderActive: Boolean = false) {
        val frame = engine.evaluateFrameState(
            w, h, time, bass, impact, smoothDimension, focalX, focalY, mids, treble, bands,
        )
        val primary = frame.primaryColor
        val secondary = frame.secondaryColor
        val tertiary = frame.tertiaryColor

        // This path returns before the mesh and node glows are drawn.
        if (shaderActive) {
            drawCausticInterferenceRings(
                canvas, time, smoothDimension, primary, secondary, tertiary, mids, treble, bands, 0.42f,
            )
            return
        }

        // One drawVertices call over the engine's sorted triangle indices
        canvas.drawVertices(Canvas.VertexMode.TRIANGLES, TOTAL_VERTICES * 2,
            engine.surface, 0, null, 0, engine.colours, 0, engine.sortedTriangles, 0,
            engine.sortedTriangleCount, facePaint)

        // drawVertices is given TOTAL_VERTICES * 2 because engine.surface holds an x and y float
        // per vertex.
        drawCausticInterferenceRings(canvas, time, smoothDimension, primary, secondary, tertiary,
            mids, treble, bands, 1f)

        // Node glows on the 24 petal heads; each petal occupies 4 vertices after the tube.
        val src = engine.surface
        val pearlBase = RINGS * SIDES
        for (p in 0 until PETAL_COUNT) {
            // Petal heads are the fourth vertex of each 4-vertex group after the RINGS * SIDES
            // tube vertices.
            val petalVertex = pearlBase + p * 4 + 3
            val px = src[petalVertex * 2]
            val py = src[petalVertex * 2 + 1]
            // With 24 petals and 3 rings, petals 0-7 map to band 0, which has the largest base
            // radius of 2.9.
            val band = p / (PETAL_COUNT / CAUSTIC_RINGS)
            val pearlRimRadius = (1.6f + 0.65f * (CAUSTIC_RINGS - 1 - band) + engine.pulse * 1.1f) *
                (frame.unit / 160f).coerceAtLeast(0.8f)
            nodeGlowPaint.color = lerpColor(primary, 0xFFFFFFFF.toInt(), 0.72f)
            nodeGlowPaint.alpha = (58f + engine.pulse * 52f + treble * 38f).toInt().coerceIn(32, 148)
            canvas.drawCircle(px, py, pearlRimRadius, nodeGlowPaint)
        }
    }

    companion object {
        const val CAUSTIC_RINGS = 3
        private const val CAUSTIC_STEPS = 96
        const val PETAL_COUNT = 24
        const val PETAL_VERTICES = 96
        const val RINGS = 128
        const val SIDES = 8
        /**
         * These totals must stay consistent: 128 * 8 = 1024 tube vertices, 24 * 4 = 96 petal
         * vertices, and 1024 + 96 = 1120.
         */
        const val TOTAL_VERTICES = 1120
        const val TUBE_VERTICES = 1024

        internal val PALETTE_PRIMARY = intArrayOf(
            0xFFA8F0FF.toInt(), 0xFFF5C6EC.toInt(), 0xFFFFE2A8.toInt(), 0xFF9EF7E8.toInt())
        internal val PALETTE_SECONDARY = intArrayOf(
            0xFFCBB2FF.toInt(), 0xFF9AD8FF.toInt(), 0xFFF7B2D9.toInt(), 0xFF8AB4FF.toInt())
        internal val PALETTE_TERTIARY = intArrayOf(
            0xFFFFD6E8.toInt(), 0xFFD9F7FF.toInt(), 0xFFBDE0FE.toInt(), 0xFFE2C6FF.toInt())

        /**
         * ushr keeps the alpha byte unsigned, because shr would sign-extend opaque colors.
         */
        internal fun alphaOf(c: Int): Int = c ushr 24 and 0xff
        internal fun redOf(c: Int): Int = c ushr 16 and 0xff
        internal fun greenOf(c: Int): Int = c ushr 8 and 0xff
        internal fun blueOf(c: Int): Int = c and 0xff

        /**
         * Each channel is clamped so an out-of-range value cannot spill into the neighbouring
         * byte.
         */
        internal fun argbOf(a: Int, r: Int, g: Int, b: Int): Int =
            (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or
                (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

        internal fun quinticSmooth(t: Float): Float {
            val x = t.coerceIn(0f, 1f)
            // This is 6x^5 - 15x^4 + 10x^3, whose first and second derivatives are zero at 0 and
            // 1.
            return x * x * x * ((6f * x - 15f) * x + 10f)
        }

        internal fun lerpColor(c0: Int, c1: Int, t: Float): Int {
            val f = t.coerceIn(0f, 1f)
            // Alpha is interpolated like the colour channels, and toInt truncates toward zero.
            val a = (alphaOf(c0) + (alphaOf(c1) - alphaOf(c0)) * f).toInt()
            val r = (redOf(c0) + (redOf(c1) - redOf(c0)) * f).toInt()
            val g = (greenOf(c0) + (greenOf(c1) - greenOf(c0)) * f).toInt()
            val b = (blueOf(c0) + (blueOf(c1) - blueOf(c0)) * f).toInt()
            return argbOf(a, r, g, b)
        }
    }
}
