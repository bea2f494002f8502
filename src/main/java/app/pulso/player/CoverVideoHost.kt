package app.pulso.player

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView

/**
 * A clipping frame that sizes its child video to COVER the host with the
 * stream's true aspect ratio, centring it so the overflow is clipped.
 */
class CoverVideoHost(c: Context, private val video: PlayerView) : FrameLayout(c) {
    private var aspect = 16f / 9f
    init {
        clipChildren = true
        clipToPadding = true
        // The host measures the video to the cover size itself, so the view only fits.
        video.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
        addView(video, LayoutParams(1, 1))
    }
    fun videoSize(size: VideoSize) {
        if (size.width > 0 && size.height > 0) {
            aspect = size.width * size.pixelWidthHeightRatio / size.height
            requestLayout()
        } else {
            aspect = 16f / 9f
            requestLayout()
        }
    }
    internal fun coveredSize(w: Int, h: Int): Pair<Int, Int> {
        return VideoCoverGeometry.cover(w, h, aspect)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val (vw, vh) = coveredSize(w, h)
        video.measure(
            MeasureSpec.makeMeasureSpec(vw, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(vh, MeasureSpec.EXACTLY),
        )
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val ox = (width - video.measuredWidth) / 2
        val oy = (height - video.measuredHeight) / 2
        video.layout(ox, oy, ox + video.measuredWidth, oy + video.measuredHeight)
    }
}
