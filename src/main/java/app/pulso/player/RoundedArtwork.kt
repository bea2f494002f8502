/*
 * Draws an ImageView through a rounded-rectangle clip that matches its current size on every draw.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.widget.ImageView

// An image clipped to rounded corners; radius in dp.
open class RoundedArtwork(c: Context, private val radius: Float = 14f) : ImageView(c) {
    private val clip = Path()
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        // Converts dp to pixels: 14 dp at density 3 is 42 px.
        val r = radius * resources.displayMetrics.density
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        clip.reset()
        clip.addRoundRect(bounds, r, r, Path.Direction.CW)
        // save and restore keep the clip from leaking into later drawing on the same canvas.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()
    }
}
