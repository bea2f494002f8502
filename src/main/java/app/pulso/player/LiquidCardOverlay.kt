package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.view.View

class LiquidCardOverlay(c: Context, private val radius: Float) : View(c), MotionSurface {
    private val ripple = LiquidRipples()
    internal var tiltX = 0f
        private set
    internal var tiltY = 0f
        private set
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO; isClickable = false; isFocusable = false }
    override val surface: View get() = this

    override fun onTilt(x: Float, y: Float) {
        tiltX = x
        tiltY = y
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (Library(context).prefs.getBoolean("motionSheen", true)) {
            ripple.draw(canvas, width.toFloat(), height.toFloat(), radius, tiltX, tiltY)
        }
    }
}
