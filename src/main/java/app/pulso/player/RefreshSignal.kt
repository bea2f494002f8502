/*
 * Draws a three-bar refresh indicator. While pulling, progress sets static bars that grow in
 * steps. While loading() returns true, the bars become a sine wave that redraws itself every 60 ms
 * as long as the view is shown.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import kotlin.math.sin

class RefreshSignal(c: Context) : View(c) {
    var progress = 0f
    /**
     * Polled on every draw; the owner must call invalidate after loading starts for the wave to
     * begin.
     */
    var loading = { false }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var wasLoading = false
    override fun onDraw(canvas: Canvas) {
        val active = loading()
        // On the draw where loading stops, progress is cleared so the bars vanish instead of
        // showing the old pull state.
        if (!active && wasLoading) progress = 0f
        wasLoading = active
        val amount = if (active) 1f else progress.coerceIn(0f, 1f)
        if (amount <= 0f) return
        val density = resources.displayMetrics.density
        val phase = SystemClock.uptimeMillis() / 220.0
        repeat(3) { index ->
            // Animated wave while loading, static staircase while pulling
            val bar = ((4f + amount * 7f + (if (active) sin(phase - index * 0.8) else index.toDouble()) * if (active) 3.0 else 1.5) * density).toFloat()
            // The bars turn orange once the pull reaches full progress.
            paint.color = if (active || progress >= 1f) PulsoUi.orange else PulsoUi.muted
            paint.alpha = (220 * amount).toInt()
            // Bars sit at -7, 0 and +7 dp from the center.
            val centerX = width / 2f + (index - 1) * 7 * density
            canvas.drawRoundRect(centerX - 1.5f * density, height / 2 - bar / 2, centerX + 1.5f * density, height / 2 + bar / 2, 2f * density, 2f * density, paint)
        }
        if (active && isShown) postInvalidateDelayed(60)
    }
}
