package app.pulso.player

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Drawable de cristal: vidrio translúcido tintado, una luz radial muy sutil
 * arriba y un borde luminoso fino.
 *
 * Con [framed]=false se omiten la luz radial y los bordes y queda sólo el
 * gradiente del cuerpo.
 */
class GlassDrawable(
    /** Radio de las esquinas. */
    private val radius: Float,
    /** ¿Pintar luz radial superior + bordes luminosos propios? */
    private val framed: Boolean = true,
) : Drawable() {

    /**
     * This paint is shared by every pass and every draw(), so each pass must reset the style,
     * alpha and shader it depends on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        val clip = Path().apply { addRoundRect(rect, radius, radius, Path.Direction.CW) }

        // The rounded clip is scoped by save/restore so it does not leak into whatever draws after
        // this drawable.
        canvas.save()
        canvas.clipPath(clip)

        // 1) Cuerpo de cristal: gradiente diagonal oscuro y semitransparente.
        paint.style = Paint.Style.FILL
        // The stroke passes of the previous draw leave a low-alpha color (0x68 or 0x20) on the
        // paint, which would otherwise dim the body gradient.
        paint.alpha = 255
        paint.shader = LinearGradient(
            0f, rect.top, rect.right, rect.bottom,
            intArrayOf(0x785B6953, 0x80323F31.toInt(), 0x9A131C17.toInt()),
            null, Shader.TileMode.CLAMP,
        )
        canvas.drawPaint(paint)

        if (!framed) {
            paint.shader = null
        } else {
            // 2) Halo radial muy sutil desde la zona superior-izquierda.
            paint.shader = RadialGradient(
                rect.left + rect.width() * 0.15f, rect.top,
                rect.width() * 0.85f,
                intArrayOf(0x20FFFFFF, 0x00FFFFFF),
                null, Shader.TileMode.CLAMP,
            )
            canvas.drawPaint(paint)
            paint.shader = null

            // 3) Borde luminoso fino (blanco de baja alfa).
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = 0x68FFFFFF
            // A stroke is centered on its path, so the 2px border is inset by 1px to stay fully
            // inside the clip.
            canvas.drawRoundRect(
                RectF(rect.left + 1, rect.top + 1, rect.right - 1, rect.bottom - 1),
                radius, radius, paint,
            )
            // Reborde interior apenas perceptible que da el "grosor" de vidrio.
            paint.color = 0x20FFB98B
            paint.strokeWidth = 1f
            canvas.drawRoundRect(
                RectF(rect.left + 4, rect.top + 4, rect.right - 4, rect.bottom - 4),
                radius, radius, paint,
            )
        }

        canvas.restore()
    }

    /**
     * Alpha and color filters are ignored, so view alpha is the only way to fade this drawable.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, radius)
        // Zero alpha means this outline casts no shadow, but it can still clip children through
        // clipToOutline.
        outline.alpha = 0f
    }
}
