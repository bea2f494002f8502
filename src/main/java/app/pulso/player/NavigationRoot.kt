/*
 * Watches touches headed for its children and turns a clear horizontal swipe into a call to move:
 * 1 for a leftward swipe, -1 for a rightward one. A gesture qualifies only if allowed() holds at
 * touch down and it does not start over a horizontal scroller or text field, unless it starts over
 * the navigation view. onInterceptTouchEvent claims the gesture once it is wide and flat enough;
 * after that, onTouchEvent consumes the rest and decides on release.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import kotlin.math.abs

class NavigationRoot(
    c: Context,
    private val allowed: () -> Boolean,
    private val move: (Int) -> Unit,
) : FrameLayout(c) {
    var navigation: View? = null
    private var sx = 0f
    private var sy = 0f
    private var eligible = false
    private var dragging = false

    /**
     * Hit-tests by screen coordinates and recurses, so a scroller or field nested anywhere under
     * the point blocks the swipe.
     */
    private fun childRail(v: View, x: Int, y: Int): Boolean {
        if (!v.isShown) return false
        val r = Rect()
        if (!v.getGlobalVisibleRect(r) || !r.contains(x, y)) return false
        if (v is HorizontalScrollView || v is EditText) return true
        if (v is ViewGroup) for (i in 0 until v.childCount) if (childRail(v.getChildAt(i), x, y)) return true
        return false
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                sx = e.x; sy = e.y; dragging = false
                // Sobre la navegación el gesto se acepta aunque contenga carriles desplazables.
                val r = Rect()
                val overNavigation = navigation?.let { it.isShown && it.getGlobalVisibleRect(r) && r.contains(e.rawX.toInt(), e.rawY.toInt()) } == true
                eligible = allowed() && (overNavigation || (0 until childCount).none { childRail(getChildAt(it), e.rawX.toInt(), e.rawY.toInt()) })
            }
            MotionEvent.ACTION_MOVE -> {
                // Claims the gesture after more than 26 dp of horizontal travel that is also over
                // 1.6 times the vertical: 40 dp across and 20 dp down qualifies, 40 across and 30
                // down does not.
                if (eligible && abs(e.x - sx) > PulsoUi.dp(context, 26) && abs(e.x - sx) > abs(e.y - sy) * 1.6f) {
                    dragging = true; parent?.requestDisallowInterceptTouchEvent(true); return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (eligible && dragging) {
            if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Only a release more than 54 dp from the start, with allowed() still true,
                // triggers a move; a cancel just ends the drag.
                val perform = e.actionMasked == MotionEvent.ACTION_UP && abs(e.x - sx) > PulsoUi.dp(context, 54)
                dragging = false; eligible = false; parent?.requestDisallowInterceptTouchEvent(false)
                if (perform && allowed()) move(if (e.x < sx) 1 else -1)
            }
            return true
        }
        return super.onTouchEvent(e)
    }
}
