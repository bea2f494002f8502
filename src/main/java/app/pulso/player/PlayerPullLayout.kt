/*
 * Turns vertical drags into player callbacks: a downward pull reports its share of the height
 * through drag and ends in release, while lifting after an upward pull past 60 dp calls
 * release(false) then queue. Only gestures starting in the upper 70% count.
 */
package app.pulso.player

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

class PlayerPullLayout(
    c: Context,
    private val queue: () -> Unit,
    private val drag: (Float) -> Unit,
    private val release: (Boolean) -> Unit
) : FrameLayout(c) {
    private var sx = 0f; private var sy = 0f; private var pulling = false; private var eligible = false; private var last = 0f
    /**
     * Takes the gesture from children once vertical travel exceeds 20 dp and 1.4 times the
     * horizontal, then stops the parent intercepting.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean { if (!isEnabled) return false; when (e.actionMasked) { MotionEvent.ACTION_DOWN -> { sx = e.x; sy = e.y; eligible = e.y < height * 0.7f; pulling = false; last = 0f } MotionEvent.ACTION_MOVE -> if (eligible && abs(e.y - sy) > PulsoUi.dp(context, 20) && abs(e.y - sy) > abs(e.x - sx) * 1.4f) { pulling = true; parent.requestDisallowInterceptTouchEvent(true); return true } }; return false }
    /**
     * On a 2 000 px view, lifting after a 600 px pull down gives drag 0.3 and release(true); 500
     * px or less, or a cancel, gives release(false).
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean { if (!isEnabled) return false; if (!eligible) return false; val dy = e.y - sy; when (e.actionMasked) { MotionEvent.ACTION_MOVE -> { if (abs(dy) > PulsoUi.dp(context, 20)) pulling = true; if (pulling) { last = dy; if (dy > 0) drag((dy / height).coerceIn(0f, 1f)) } } MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> { parent.requestDisallowInterceptTouchEvent(false); if (pulling) { if (last < -PulsoUi.dp(context, 60) && e.actionMasked == MotionEvent.ACTION_UP) { release(false); queue() } else release(e.actionMasked == MotionEvent.ACTION_UP && last > height * 0.25f) }; eligible = false; pulling = false } }; return true }
}
