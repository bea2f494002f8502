package app.pulso.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable

// Rounded, center-cropped cover that reports every artwork change through `artworkChanged`.
class AlbumArtwork(c: Context) : RoundedArtwork(c, 26f) {
    /**
     * Called after every drawable or bitmap change, once the new image is already set.
     */
    var artworkChanged: (() -> Unit)? = null
    init {
        setScaleType(ScaleType.CENTER_CROP)
    }
    override fun setImageDrawable(drawable: Drawable?) {
        // The listener runs after super, so it already sees the new drawable.
        super.setImageDrawable(drawable)
        artworkChanged?.invoke()
    }
    override fun setImageBitmap(bitmap: Bitmap?) {
        super.setImageBitmap(bitmap)
        artworkChanged?.invoke()
    }
    /**
     * The artwork is drawn at 105%; the rim's 256px tile adds the same 5% so its fringe matches.
     */
    override fun onDraw(canvas: Canvas) {

        // Draw the artwork enlarged to 105% around its centre.
        val cx = width/2f; val cy = height/2f; canvas.save(); canvas.scale(1.05f,1.05f,cx,cy); super.onDraw(canvas); canvas.restore()
    }
}
