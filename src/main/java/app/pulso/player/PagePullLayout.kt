/*
 * Hosts a content child plus a 42dp pull indicator, and claims a downward drag that begins at a
 * point `allowed` accepts while no refresh is running. `onInterceptTouchEvent` and `onTouchEvent`
 * share `startX`/`startY`/`eligible`/`pulling`. ACTION_DOWN sets them, and the same 24dp and 1.4×
 * steepness test decides the claim on either path. `handle` then moves the first child and the
 * indicator, and calls `release` on a long enough lift.
 */
package app.pulso.player

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Pull-to-refresh host. It takes over a vertical pull that starts where [allowed]
 * permits it and leaves mostly horizontal gestures to the parent.
 */
class PagePullLayout(
    c: Context,
    private val allowed: (Float, Float) -> Boolean,
    private val release: () -> Unit,
) : FrameLayout(c) {
    /**
     * Read on every ACTION_DOWN, on attach and by the indicator's `loading` lambda; the default
     * never reports a refresh, so callers replace it.
     */
    var refreshing: () -> Boolean = { false }
    /**
     * Hidden from accessibility because `handle` puts the pull state in this layout's own
     * `contentDescription` instead.
     */
    private val signal = RefreshSignal(c).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        loading = { refreshing() }
    }
    private var startX = 0f
    private var startY = 0f
    /**
     * `eligible` means the current gesture may still become a pull; `pulling` means it has been
     * claimed.
     */
    private var eligible = false
    private var pulling = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posting waits for attachment to finish. The parent check stops a reattach from adding
        // the indicator twice. Added last, it draws above earlier children, and `getChildAt(0)`
        // stays the first child.
        post {
            if (signal.parent == null) addView(
                signal,
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    PulsoUi.dp(context, 42),
                    Gravity.TOP
                )
            )
            signal.progress = if (refreshing()) 1f else 0f
            signal.invalidate()
        }
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Eligibility is fixed once per gesture, so a gesture that starts during a refresh
                // never pulls.
                startX = e.x; startY = e.y; eligible = !refreshing() && allowed(startX, startY); pulling = false
            }

            // Example at density 2: a drag with dy=60px and dx=40px passes, since 60 > 48 and 60 >
            // 56. With dx=50 it fails (60 < 70), and the gesture stays with the children.
            MotionEvent.ACTION_MOVE -> if (eligible && e.y - startY > PulsoUi.dp(context, 24) && e.y - startY > abs(e.x - startX) * 1.4f) {
                pulling = true
                // Keeps ancestors from taking the gesture back once this layout owns it.
                parent.requestDisallowInterceptTouchEvent(true)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> eligible = false
        }
        return false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!pulling) {
            if (!eligible) return false

            // Returning true for a down no child consumed keeps later events coming here, so the
            // same threshold can claim the pull.
            return when (e.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    if (e.y - startY > PulsoUi.dp(context, 24) && e.y - startY > abs(e.x - startX) * 1.4f) {
                        pulling = true; handle(e)
                    } else true
                }

                else -> true
            }.also {
                if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
                    eligible = false
                }
            }
        }
        return handle(e)
    }

    private fun handle(e: MotionEvent): Boolean {
        // Clamped so that dragging back above the start point reads as zero.
        val dy = (e.y - startY).coerceAtLeast(0f)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Example at density 2 with dy=200px: translation is 50px (under the 80px cap),
                // and progress is 200/176, clamped to 1, so the release prompt shows.
                getChildAt(0)?.translationY = (dy * .25f).coerceAtMost(PulsoUi.dp(context, 40).toFloat()); signal.progress =
                    (dy / PulsoUi.dp(context, 88)).coerceIn(0f, 1f); signal.invalidate(); contentDescription =
                    if (signal.progress >= 1f) "Soltá para renovar tu música" else "Deslizá para renovar tu música"
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                getChildAt(0)?.animate()?.translationY(0f)?.setDuration(170)?.start()
                pulling = false; eligible = false; parent.requestDisallowInterceptTouchEvent(false)
                // A cancel resets the pull without calling `release`; only a lift beyond 88dp
                // triggers it.
                if (e.actionMasked == MotionEvent.ACTION_UP && dy > PulsoUi.dp(context, 88)) release()
                signal.progress = 0f; signal.invalidate()
            }
        }
        return true
    }
}
