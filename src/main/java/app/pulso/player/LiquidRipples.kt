/*
 * Paints a glossy liquid surface inside a rounded rectangle, with a sheen and waves that move
 * according to the offsets x and y. One reused Paint is set up again for each pass: a diagonal
 * gradient fill, then three wavy strokes each drawn twice, then a thin rim. All of it is drawn
 * under a clip that save and restore keep to this call.
 */
package app.pulso.player

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs

/** Renderizado procedimental y ligero de una superficie líquida. */
class LiquidRipples {
    /**
     * Reused across passes and calls, so each pass sets what it needs first; the shader is cleared
     * wherever a plain color must show, because a set shader overrides the color.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)

    fun draw(canvas: Canvas, w: Float, h: Float, radius: Float, x: Float, y: Float) {
        if (w <= 0f || h <= 0f) return
        val shape = Path().apply {
            addRoundRect(RectF(0f, 0f, w, h), radius, radius, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(shape)
        // The sum of both tilt magnitudes, capped: x=1, y=-1 gives 2, which becomes 1.5; it
        // deepens the first control point of each wave.
        val power = (abs(x) + abs(y)).coerceAtMost(1.5f)
        // With x=y=0 the sheen centres at (0.5w, 0.3h), and x=1 moves it to 0.98w.
        val cx = w * (0.50f + x * 0.48f)
        val cy = h * (0.30f + y * 0.42f)

        p.style = Paint.Style.FILL
        p.shader = LinearGradient(
            cx - w * 0.55f, cy - h * 0.50f, cx + w * 0.45f, cy + h * 0.60f,
            intArrayOf(0x00FFFFFF, 0x06FFFFFF, 0x50F5FFF7, 0x09FFFFFF, 0x00FFFFFF),
            floatArrayOf(0f, 0.25f, 0.48f, 0.70f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, w, h, p)
        p.shader = null

        repeat(3) { index ->
            val path = Path()
            val base = h * (0.18f + index * 0.29f + y * 0.20f)
            path.moveTo(-w * 0.10f, base + x * h * 0.16f)
            path.cubicTo(
                w * 0.20f, base - h * (0.24f + power * 0.12f),
                w * 0.55f, base + h * (0.32f + y * 0.10f),
                w * 1.10f, base - h * (0.10f + x * 0.20f),
            )
            p.style = Paint.Style.STROKE
            // Follows the height within bounds: h=100 gives 3.5, h=40 gives 1.4 raised to 2, and
            // h=400 gives 14 cut to 13.
            p.strokeWidth = (h * 0.035f).coerceIn(2f, 13f)
            p.shader = LinearGradient(
                0f, 0f, w, h,
                intArrayOf(0x00FFFFFF, 0x28FFFFFF, 0x05FFFFFF, 0x00FFFFFF),
                null, Shader.TileMode.CLAMP,
            )
            canvas.drawPath(path, p)
            p.shader = null
            p.strokeWidth = 1.4f
            p.color = 0x20EDFFF6
            canvas.drawPath(path, p)
        }

        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f
        p.color = 0x48FFFFFF
        canvas.drawRoundRect(RectF(1f, 1f, w - 1f, h - 1f), radius, radius, p)
        p.style = Paint.Style.FILL
        canvas.restore()
    }
}
