/*
 * Builds a settings row that pairs a text label with a custom-drawn key acting as a checkable
 * switch. A tap anywhere on the row flips the state through setChecked and then passes the new
 * value to the callback. setChecked moves the key's light level toward 0 or 1, animated when the
 * system allows animators, and the key redraws from that level and the row's pressed state.
 * Accessibility services see the row as a Switch carrying the label and checked state.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Checkable
import android.widget.LinearLayout
import android.widget.Switch

class SignalToggle(
    c: Context,
    private val label: String,
    initial: Boolean,
    private val changed: (Boolean) -> Unit,
) : LinearLayout(c), Checkable {
    /**
     * Holds the checked state; only a click reports changes through changed, while calling
     * setChecked directly updates silently.
     */
    private var selected = initial
    private val key = object : View(c) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        private val slot = RectF(); private val cap = RectF(); private val arcRect = RectF()
        // The drawing level, from 0 for off to 1 for on, starts at its final value so nothing
        // animates on construction.
        var light = if (initial) 1f else 0f
        private var capGradient: LinearGradient? = null
        // NaN never compares equal, so the first draw always builds a gradient.
        private var lastCapTop = Float.NaN
        private var lastCapBottom = Float.NaN
        private val gradientColors = intArrayOf(0xFF465040.toInt(), 0xFF252E24.toInt())

        override fun onDraw(canvas: Canvas) {
            val d = resources.displayMetrics.density
            slot.set(3 * d, 7 * d, width - 3 * d, height - 7 * d)
            p.style = Paint.Style.FILL; p.color = 0xFF080C09.toInt()
            canvas.drawRoundRect(slot, 12 * d, 12 * d, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0x406D7967
            canvas.drawRoundRect(slot, 12 * d, 12 * d, p)
            // Pressing drops the cap the full 3 dp; otherwise it sinks by light times 0.68, so a
            // checked key rests about 2.04 dp lower.
            val press = if (this@SignalToggle.isPressed) 1f else light * .68f
            cap.set(
                slot.left + 3 * d,
                slot.top + 2 * d + press * 3 * d,
                slot.right - 3 * d,
                slot.bottom - 5 * d + press * 3 * d,
            )
            // Rebuild the cap gradient only when the cap has moved
            if (cap.top != lastCapTop || cap.bottom != lastCapBottom || capGradient == null) {
                lastCapTop = cap.top
                lastCapBottom = cap.bottom
                capGradient = LinearGradient(
                    0f,
                    cap.top,
                    0f,
                    cap.bottom,
                    gradientColors,
                    null,
                    Shader.TileMode.CLAMP,
                )
            }
            p.style = Paint.Style.FILL; p.shader = capGradient
            canvas.drawRoundRect(cap, 9 * d, 9 * d, p); p.shader = null
            p.style = Paint.Style.STROKE; p.color = 0x506F7E66
            canvas.drawRoundRect(cap, 9 * d, 9 * d, p)
            p.style = Paint.Style.FILL; p.color = 0xFFA5B88A.toInt()
            // Alpha runs from 55 when off to 255 when on; halfway through an animation, light 0.5
            // gives 155.
            p.alpha = (55 + light * 200).toInt()
            canvas.drawRoundRect(
                width * .34f,
                cap.top + 6 * d,
                width * .66f,
                cap.top + 8 * d,
                d,
                d,
                p,
            )
            p.alpha = 255; p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f * d
            // The glyph colour follows selected rather than light, so it switches as soon as the
            // animation begins.
            p.color = if (selected) 0xFFE1E7D7.toInt() else 0xFF84917B.toInt()
            val cy = cap.centerY() + 3 * d
            arcRect.set(width / 2f - 6 * d, cy - 6 * d, width / 2f + 6 * d, cy + 6 * d)
            // Sweeping 290 degrees from -55 leaves a 70-degree gap centred on the top, and the
            // line below runs down through that gap.
            canvas.drawArc(arcRect, -55f, 290f, false, p)
            canvas.drawLine(width / 2f, cy - 8 * d, width / 2f, cy - d, p)
        }
    }
    private var animation: ValueAnimator? = null

    init {
        gravity = Gravity.CENTER_VERTICAL; minimumHeight = PulsoUi.dp(c, 58); isClickable = true; isFocusable = true
        addView(
            PulsoUi.text(c, label, 14),
            LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
            key,
            LayoutParams(PulsoUi.dp(c, 54), PulsoUi.dp(c, 50)),
        )
        // toggle runs first so the callback receives the new state.
        setOnClickListener { toggle(); changed(selected) }
    }

    /**
     * The key reads the row's isPressed, not its own, so it must be redrawn whenever the row's
     * pressed state changes.
     */
    override fun dispatchSetPressed(pressed: Boolean) {
        super.dispatchSetPressed(pressed); key.invalidate()
    }

    override fun isChecked() = selected

    override fun toggle() = setChecked(!selected)

    override fun setChecked(value: Boolean) {
        if (value == selected) return
        selected = value
        // Cancelling first keeps two animators from writing light; the new one starts from the
        // current level, so reversing mid-flight continues smoothly.
        animation?.cancel()
        // With system animations turned off, the key jumps straight to its final level.
        if (ValueAnimator.areAnimatorsEnabled()) {
            animation = ValueAnimator.ofFloat(key.light, if (value) 1f else 0f).apply {
                duration = 140
                addUpdateListener { key.light = it.animatedValue as Float; key.invalidate() }
                start()
            }
        } else {
            key.light = if (value) 1f else 0f; key.invalidate()
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting Switch's class name lets screen readers announce the row as a switch.
        info.className = Switch::class.java.name
        info.isCheckable = true
        info.isChecked = selected
        info.text = label
    }

    override fun onDetachedFromWindow() {
        // Stops a running animator from invalidating the key after it leaves the window.
        animation?.cancel()
        super.onDetachedFromWindow()
    }
}
