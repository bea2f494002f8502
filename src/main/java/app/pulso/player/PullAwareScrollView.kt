/*
 * A ScrollView that lets downward drags from the very top reach its parent, so the parent can
 * handle a pull gesture.
 */
package app.pulso.player

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ScrollView

internal class PullAwareScrollView(
    c: Context,
    private val enabled: () -> Boolean,
) : ScrollView(c) {
    private var down = 0f

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // The drag is measured from this touch-down point, which onTouchEvent also uses.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) down = event.y
        if (enabled() && scrollY == 0 && event.actionMasked == MotionEvent.ACTION_MOVE &&
            event.y > down + ViewConfiguration.get(context).scaledTouchSlop
        ) return false
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consuming the move and letting the parent intercept again hands the rest of the drag to
        // the parent.
        if (enabled() && scrollY == 0 && event.actionMasked == MotionEvent.ACTION_MOVE &&
            event.y > down + ViewConfiguration.get(context).scaledTouchSlop
        ) { parent.requestDisallowInterceptTouchEvent(false); return true }
        return super.onTouchEvent(event)
    }
}
