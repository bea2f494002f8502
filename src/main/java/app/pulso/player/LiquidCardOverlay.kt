/*
 * Non-interactive overlay that draws a tilt-driven ripple sheen and a palette-colored rim over a
 * rounded card. onTilt stores the tilt and schedules a redraw. onDraw then checks the sheen
 * preference and refreshes the palette, and it rebuilds the cached rim shader after a palette or
 * size change.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.SweepGradient
import android.view.View

class LiquidCardOverlay(c: Context, private val radius: Float) : View(c), MotionSurface {
    private val ripple = LiquidRipples()
    private val palette = LiquidPalette(c)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f * resources.displayMetrics.density }
    private var rimShader: SweepGradient? = null
    internal var tiltX = 0f
        private set
    internal var tiltY = 0f
        private set
    /**
     * Keeps the overlay out of accessibility, clicks and focus, so it stays decorative.
     */
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; isClickable = false; isFocusable = false }
    override val surface: View get() = this

    override fun onTilt(x: Float, y: Float) {
        tiltX = x
        tiltY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // This is read on every draw, so a changed setting shows at the next invalidate.
        if (Library(context).prefs.getBoolean("motionSheen", true)) {
            ripple.draw(canvas, width.toFloat(), height.toFloat(), radius, tiltX, tiltY)
        }
        // Holo rim in the chosen palette, rebuilt when the palette or the size changes. Alpha is 40
        // at the default amount (.55) and 72 at 1, as on the album's rim.
        if (palette.refresh() || rimShader == null) rimShader = SweepGradient(width / 2f, height / 2f, palette.colors, null)
        rim.shader = rimShader
        rim.alpha = (40f * palette.amount / .55f).toInt().coerceIn(0, 255)
        canvas.drawRoundRect(1f, 1f, width - 1f, height - 1f, radius, radius, rim)
    }

    /**
     * Clearing the cache makes the next onDraw rebuild the gradient centered on the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { rimShader = null }
}
