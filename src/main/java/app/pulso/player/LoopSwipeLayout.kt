/*
 * Frame that turns a mostly vertical swipe into next (upward) or previous (downward) and a nearly
 * motionless tap into a click. onInterceptTouchEvent takes the gesture away from children once
 * vertical travel passes 20 dp and exceeds horizontal travel by 1.4 times. onTouchEvent then
 * receives the rest of the gesture and decides on ACTION_UP.
 */
package app.pulso.player

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class LoopSwipeLayout(c: Context, private val next: () -> Unit, private val previous: () -> Unit) : FrameLayout(c) {
    private var sx = 0f; private var sy = 0f; private var tracking = false
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean = when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> { sx = e.x; sy = e.y; tracking = true; false }
        MotionEvent.ACTION_MOVE -> tracking && abs(e.y - sy) > PulsoUi.dp(context, 20) && abs(e.y - sy) > abs(e.x - sx) * 1.4f
        MotionEvent.ACTION_CANCEL -> { tracking = false; false }
        else -> false
    }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { sx = e.x; sy = e.y; tracking = true }
            MotionEvent.ACTION_UP -> if (tracking) {
                tracking = false; val dy = e.y - sy
                // Needs more than 64 dp of vertical travel that is also 1.4 times the horizontal:
                // dy = −100 dp with dx = 30 dp triggers next().
                if (abs(dy) > PulsoUi.dp(context, 64) && abs(dy) > abs(e.x - sx) * 1.4f) if (dy < 0) next() else previous()
                else if (abs(dy) < ViewConfiguration.get(context).scaledTouchSlop && abs(e.x - sx) < ViewConfiguration.get(context).scaledTouchSlop) performClick()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> tracking = false
        }
        // Consuming every event keeps the later MOVE and UP events coming to this view.
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
}
