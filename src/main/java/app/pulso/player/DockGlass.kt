/*
 * Draws a translucent rounded panel: a diagonal gradient fill and then a thin light border. Both
 * use the same rounded-rect path built from the current bounds. The same path is reported as the
 * outline, so shadows and outline clipping match the drawn shape.
 */
package app.pulso.player

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build

/** Rounded translucent gradient fill with a light outline, clipped to the
 *  drawable's own bounds. */
internal class DockGlass(private val radius: Float) : Drawable() {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Rebuilt on each call, so it always follows the current bounds.
     */
    private fun shape() = Path().apply { addRoundRect(RectF(bounds), radius, radius, Path.Direction.CW) }
    override fun draw(canvas: Canvas) {
        val path = shape()
        canvas.save()
        canvas.clipPath(path)
        p.style = Paint.Style.FILL
        // The gradient runs diagonally toward the bottom-right corner, getting darker and more
        // opaque.
        p.shader = LinearGradient(0f, bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), intArrayOf(0x556B7666, 0x68424D3E, 0x8A212B22.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawPath(path, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        // The stroke is centred on the path and the clip cuts off its outer half, so about 1px of
        // border shows.
        p.strokeWidth = 2f
        p.color = 0x65FFFFFF
        canvas.drawPath(path, p)
        canvas.restore()
    }
    /**
     * Before API 30 only convex paths are accepted, and a rounded rect is convex.
     */
    override fun getOutline(outline: Outline) { if (Build.VERSION.SDK_INT >= 30) outline.setPath(shape()) else outline.setConvexPath(shape()) }
    /**
     * Alpha and colour filters are ignored, because the colours are fixed in draw.
     */
    override fun setAlpha(alpha: Int) = Unit
    override fun setColorFilter(colorFilter: ColorFilter?) = Unit
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
