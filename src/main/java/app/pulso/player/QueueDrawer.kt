/*
 * Draws a card titled Se viene that slides up from the bottom of the root view, over a scrim and
 * with a blurred copy of the artwork behind it. A single fraction from 0 to 1 sets the card's
 * offset, the scrim's alpha and whether the content is visible. Drags and taps on the handle,
 * open, close and display all change it, and settle animates the change. prepare runs before
 * content is shown, and changed runs whenever the open state flips.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlin.math.abs

internal class QueueDrawer(
    private val root: FrameLayout,
    private val prepare: () -> Unit,
    private val changed: () -> Unit,
) {
    private val c = root.context
    private fun dp(n: Int) = PulsoUi.dp(c, n)
    val overlay = FrameLayout(c)
    val body = PulsoUi.column(c)
    /**
     * Because the card is clickable, it consumes taps, so they never reach the scrim, whose click
     * closes the drawer.
     */
    val card = FrameLayout(c).apply {
        background = GlassDrawable(dp(28).toFloat()); clipToOutline = true; elevation = dp(12).toFloat()
        isClickable = true
    }
    private val panel = PulsoUi.column(c)
    private val backdrop = ImageView(c).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // Blur needs API 31; on older versions the backdrop shows the artwork unblurred.
        if (Build.VERSION.SDK_INT >= 31) setRenderEffect(
            RenderEffect.createBlurEffect(dp(14).toFloat(), dp(14).toFloat(), Shader.TileMode.CLAMP)
        )
    }
    private val scrim = View(c).apply {
        setBackgroundColor(0x58000000); visibility = View.GONE
        setOnClickListener { close() }
    }
    val handle = FrameLayout(c).apply {
        isClickable = true; isFocusable = true
        contentDescription = "Se viene: deslizá hacia arriba"
    }
    var fraction = 0f
        private set
    /**
     * Pixels the card moves between closed and open. It starts at 1 so drag math never divides by
     * zero before the first layout.
     */
    private var travel = 1f
    private var animation: ValueAnimator? = null
    private var artworkSource: Drawable? = null
    private var artworkBitmap: Bitmap? = null
    /**
     * Merges repeated refreshBackdrop calls into one capture on the next animation frame. The
     * runnable checks again because the drawer may close before it runs.
     */
    private var refreshQueued = false
    private val refresh = Runnable {
        refreshQueued = false
        if (isOpen && overlay.isShown) capture()
    }
    /**
     * Rises on every capture, so other code can tell the backdrop image was replaced.
     */
    internal var backdropRevision = 0
        private set
    internal var backdropArtworkKey = ""
        private set

    init {
        overlay.clipChildren = true
        overlay.visibility = View.GONE
        overlay.addView(scrim, FrameLayout.LayoutParams(-1, -1))
        handle.addView(View(c).apply { background = PulsoUi.surface(0x90FFFFFF.toInt(), dp(3)) },
            FrameLayout.LayoutParams(dp(38), dp(3), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(10) })
        card.addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        card.addView(View(c).apply { background = GlassDrawable(dp(28).toFloat()); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
            FrameLayout.LayoutParams(-1, -1))
        card.addView(panel, FrameLayout.LayoutParams(-1, -1))
        panel.addView(handle, LinearLayout.LayoutParams(-1, dp(40)))
        val visibleBody = PulsoUi.column(c).apply {
            setPadding(dp(18), 0, dp(18), dp(16))
            addView(PulsoUi.text(c, "Se viene", 26, PulsoUi.white, true))
            addView(ScrollView(c).apply { isVerticalScrollBarEnabled = false; addView(body) },
                LinearLayout.LayoutParams(-1, 0, 1f))
        }
        panel.addView(visibleBody, LinearLayout.LayoutParams(-1, 0, 1f))
        overlay.addView(card, FrameLayout.LayoutParams(-1, 1, Gravity.BOTTOM).apply {
            leftMargin = dp(20); rightMargin = dp(20)
        })
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        // The card takes 80% of the overlay height; all but the handle strip slides off-screen when closed
        overlay.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val height = (overlay.height * 0.8f).toInt().coerceAtLeast(dp(80))
            if (card.layoutParams.height != height) {
                card.layoutParams = card.layoutParams.apply { this.height = height }
            }
            // A 2000 px overlay gives a 1600 px card, and at 3x density travel is 1600 - 66 =
            // 1534, leaving 66 px showing when closed. Reapplying the fraction keeps the offset
            // right after a resize.
            travel = (height - dp(22)).toFloat(); applyFraction(fraction)
        }
        handle.setOnClickListener { if (isOpen) close() else open() }
        var downY = 0f; var startValue = 0f; var downTime = 0L
        var dragged = false
        // Dragging the handle moves the card; on release a fast fling or the position decides open or closed
        handle.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    animation?.cancel()
                    // Starting from closed, this refreshes the backdrop, and prepare fills the
                    // content before it slides into view.
                    if (!isOpen) capture()
                    prepare()
                    // Screen coordinates are used because the handle moves with the card during
                    // the drag.
                    downY = e.rawY; startValue = fraction; downTime = e.eventTime
                    dragged = false; true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (abs(e.rawY - downY) > dp(4)) dragged = true
                    // With travel at 1500 px, a start of 0 and the finger 600 px higher, the
                    // fraction is 0.4.
                    applyFraction((startValue + (downY - e.rawY) / travel).coerceIn(0f, 1f)); true
                }
                MotionEvent.ACTION_UP -> {
                    // Upward speed in px/s, with elapsed time floored at 1 ms. For example, 300 px
                    // in 200 ms is 1500 px/s. Above 550 dp/s the direction decides; otherwise the
                    // card opens if it is more than 35% up.
                    val velocity = (downY - e.rawY) / (e.eventTime - downTime).coerceAtLeast(1).toFloat() * 1000f
                    if (!dragged) v.performClick() else settle(
                        if (abs(velocity) > dp(550)) velocity > 0 else fraction > 0.35f)
                    true
                }
                // A cancelled gesture returns to whichever end the drag started nearer.
                MotionEvent.ACTION_CANCEL -> { settle(startValue > 0.5f); true }
                else -> false
            }
        }
        visibleBody.visibility = View.INVISIBLE
    }

    val isOpen: Boolean get() = fraction > 0.001f

    /**
     * With travel 1500 and value 0.4, translationY is 900. Child 1 of panel is the content column,
     * shown above 0.015. changed fires only when value crosses the 0.001 open threshold.
     */
    private fun applyFraction(value: Float) {
        val wasOpen = isOpen
        fraction = value
        card.translationY = travel * (1f - value)
        panel.getChildAt(1).visibility = if (value > 0.015f) View.VISIBLE else View.INVISIBLE
        scrim.visibility = if (value > 0f) View.VISIBLE else View.GONE
        scrim.alpha = value
        handle.contentDescription = if (value > 0.001f) "Cerrar panel" else "Se viene: deslizá hacia arriba"
        if (wasOpen != isOpen) changed()
    }

    private fun settle(open: Boolean) {
        animation?.cancel()
        // Animates from the card's current position over 320 ms with an ease-out curve, and every
        // frame goes through applyFraction.
        animation = ValueAnimator.ofFloat(fraction, if (open) 1f else 0f).apply {
            duration = 320; interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
            addUpdateListener { applyFraction(it.animatedValue as Float) }
            start()
        }
        handle.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }

    fun refreshBackdrop() {
        if (!isOpen || refreshQueued) return
        refreshQueued = true
        overlay.postOnAnimation(refresh)
    }

    fun contentChanged() {
        if (!isOpen) return
        prepare()
        refreshBackdrop()
    }

    fun artwork(drawable: Drawable?, key: String) {
        // The check compares the drawable by identity, so the same drawable with a new key still
        // rebuilds the bitmap.
        if (artworkSource === drawable && backdropArtworkKey == key) return
        artworkSource = drawable
        backdropArtworkKey = key
        // Center-crop the artwork into a small bitmap used as the blurred backdrop
        artworkBitmap = drawable?.constantState?.newDrawable(c.resources)?.mutate()?.let { source ->
            val size = 160
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { output ->
                val sw = source.intrinsicWidth.coerceAtLeast(1); val sh = source.intrinsicHeight.coerceAtLeast(1)
                // Cover fit: a 320x180 source scales by max(0.5, 0.889) to about 284x160 and is
                // shifted 62 px left, so its sides are cropped.
                val scale = maxOf(size / sw.toFloat(), size / sh.toFloat())
                val dx = ((size - sw * scale) / 2f).toInt(); val dy = ((size - sh * scale) / 2f).toInt()
                source.setBounds(dx, dy, dx + (sw * scale).toInt(), dy + (sh * scale).toInt())
                source.draw(Canvas(output))
            }
        }
        // Captures even while closed, so the next open already shows the new artwork.
        capture()
    }

    private fun capture() {
        backdrop.setImageBitmap(artworkBitmap)
        backdrop.invalidate()
        backdropRevision++
    }

    fun open() { capture(); prepare(); settle(true) }
    fun close() { settle(false) }

    /**
     * Hiding cancels any animation and pending refresh and snaps the card closed, which fires
     * changed if it was open. The image is removed from the view, but artworkBitmap stays for the
     * next capture.
     */
    fun display(visible: Boolean, bottom: Int) {
        val params = overlay.layoutParams as FrameLayout.LayoutParams
        if (params.bottomMargin != bottom) { params.bottomMargin = bottom; overlay.layoutParams = params }
        overlay.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) {
            animation?.cancel(); overlay.removeCallbacks(refresh)
            refreshQueued = false; applyFraction(0f); backdrop.setImageDrawable(null)
        }
    }
}
