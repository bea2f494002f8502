/*
 * Hosts one media view and sizes it either to fill the host or as the largest square that fits.
 * onMeasure always takes the full sizes given by the parent, then measures the child exactly.
 * onLayout centers the child horizontally and places it at the top, in the middle, or at the
 * bottom raised by a lift. Only bottomLiftPx requests a new layout when it changes, so changes to
 * fillViewport or alignBottom take effect on the next layout pass.
 */
package app.pulso.player

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlin.math.min

internal class SquareMediaHost(c: Context, private val media: View) : FrameLayout(c) {
    var fillViewport: Boolean = false
    var alignBottom: Boolean = false
    var bottomLiftPx: Int = 0
        set(value) {
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    init {
        // The 1x1 params are never used for sizing, because onMeasure always measures the child
        // with exact specs.
        addView(media, LayoutParams(1, 1))
        clipChildren = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        if (fillViewport) {
            media.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            )
            return
        }
        // For example, a 1080x600 host gives a 600x600 child. The floor of 1 avoids a zero size
        // before the host has any space.
        val side = min(width, height).coerceAtLeast(1)
        media.measure(
            MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = (width - media.measuredWidth) / 2
        val remainingHeight = (height - media.measuredHeight).coerceAtLeast(0)
        val top = when {
            fillViewport -> 0
            // For example, height 600 and a 400-pixel child leave 200. A lift of 50 gives top 150,
            // and the clamp keeps top between 0 and 200.
            alignBottom -> remainingHeight - bottomLiftPx.coerceIn(0, remainingHeight)
            else -> remainingHeight / 2
        }
        media.layout(left, top, left + media.measuredWidth, top + media.measuredHeight)
    }
}
