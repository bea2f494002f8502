/*
 * Overlay that turns touches on the upper part of the video into playback actions: a confirmed
 * single tap calls toggle, and a double tap calls seek with the tap's x and flashes "+10 s" or
 * "−10 s" on that half. A touch is claimed only at ACTION_DOWN inside gestureArea. gestureActive
 * then sends the rest of that gesture through the GestureDetector until UP or CANCEL.
 */
package app.pulso.player

import android.content.Context
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.TextView

internal class VideoGestureLayer(
    c: Context,
    private val seek: (Float) -> Unit,
    private val toggle: () -> Unit,
    private val gesturesEnabled: () -> Boolean = { true },
) : FrameLayout(c) {
    private val feedback: TextView = PulsoUi.text(c, "", 22, PulsoUi.white, true).apply {
        gravity = Gravity.CENTER
        alpha = 0f
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val detector = GestureDetector(c, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { toggle(); return true }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            seek(e.x)
            feedback.animate().cancel()
            feedback.text = if (e.x > width / 2) "+10 s" else "−10 s"
            // Moves the label a quarter of the width from the centre, which puts it in the middle
            // of the tapped half.
            feedback.translationX = (if (e.x > width / 2) 1 else -1) * width * .25f
            feedback.alpha = 1f
            feedback.animate().alpha(0f).setStartDelay(250).setDuration(200).start()
            return true
        }
    })
    private var gestureActive = false

    fun clearFeedback() { feedback.animate().cancel(); feedback.alpha = 0f }

    init {
        addView(feedback, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        feedback.isClickable = false
    }

    // Upper part of the view, minus the top-left corner.
    private fun gestureArea(e: MotionEvent) = gesturesEnabled() && e.y < height * .68f &&
        !(e.x < PulsoUi.dp(context, 90) && e.y < PulsoUi.dp(context, 90))

    // Takes the touch from child views only at ACTION_DOWN inside the area; children keep every
    // other touch.
    override fun onInterceptTouchEvent(e: MotionEvent) =
        e.actionMasked == MotionEvent.ACTION_DOWN && gestureArea(e)

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) gestureActive = gestureArea(e)
        // Returning false for a down outside the area lets the touch pass to views underneath.
        if (!gestureActive) return false
        detector.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            gestureActive = false
        }
        return true
    }
    // Resets the gesture and hides the label so a detached view keeps neither a stale gesture nor
    // a visible label.
    override fun onDetachedFromWindow() { gestureActive = false; clearFeedback(); super.onDetachedFromWindow() }
}
