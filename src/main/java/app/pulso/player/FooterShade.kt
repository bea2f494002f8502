/*
 * Fills its bounds with a vertical gradient that starts transparent at the top and places its
 * second color stop 18% of the way down.
 */
package app.pulso.player

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/** Paints bottom-anchored shade. */
class FooterShade : Drawable() {
    private val paint = Paint()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The shader is rebuilt on every draw, so the gradient follows any change of bounds.
        paint.shader = LinearGradient(0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
            intArrayOf(0x00000000, 0xee080b08.toInt(), 0xff080b08.toInt()),
            floatArrayOf(0f, 0.18f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(b, paint)
    }
    /**
     * Alpha and color filter requests are ignored.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(cf: ColorFilter?) {}
    @Deprecated("Drawable opacity")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
