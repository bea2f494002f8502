/*
 * A dock container that fakes a blurred background by drawing the source view into a bitmap
 * one-third its size and showing it beneath a glass overlay. Layout changes and outside calls go
 * through refreshBackdrop, which merges them into one capture 66 ms later. Each capture reuses the
 * bitmap when the size is unchanged and increments backdropRevision. While liveBackdrop is set,
 * the snapshot is hidden and captures are skipped. The blur RenderEffect is applied only on API S
 * and above.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

internal class GlassDock(context: Context, private val source: View) : FrameLayout(context), MotionSurface {
    override val surface: View get() = this
    override fun onTilt(x: Float, y: Float) = Unit

    private val backdrop = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setRenderEffect(RenderEffect.createBlurEffect(
                PulsoUi.dp(context, 10).toFloat(),
                PulsoUi.dp(context, 10).toFloat(),
                Shader.TileMode.CLAMP,
            ))
        }
    }
    private var cached: Bitmap? = null
    /**
     * Turning this off shows the snapshot again and schedules a capture, because captures were
     * skipped while it was on.
     */
    var liveBackdrop = false
        set(value) {
            field = value
            backdrop.visibility = if (value) GONE else VISIBLE
            if (!value) refreshBackdrop()
        }
    /**
     * Increments once per completed capture and can only be written from inside this class.
     */
    internal var backdropRevision = 0
        private set
    private var scheduled = false
    private val refresh = Runnable {
        scheduled = false
        capture()
    }

    init {
        background = DockGlass(PulsoUi.dp(context, 22).toFloat())
        clipToOutline = true
        // The snapshot is added first so the glass overlay view draws on top of it.
        addView(backdrop, LayoutParams(-1, -1))
        addView(View(context).apply {
            background = DockGlass(PulsoUi.dp(context, 22).toFloat())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(-1, -1))
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> refreshBackdrop() }
    }

    fun refreshBackdrop() {
        // Coalesces requests into a single delayed capture.
        if (visibility != VISIBLE || scheduled) return
        scheduled = true
        postDelayed(refresh, 66L)
    }

    private fun capture() {
        // The scheduled flag is already cleared by refresh, so a skipped capture does not block
        // later requests.
        if (liveBackdrop || !isAttachedToWindow || visibility != VISIBLE || width == 0 || height == 0) return
        // For example, a 300×90 dock gives a 100×30 bitmap; the minimum of 1 handles views smaller
        // than 3 px.
        val w = (width / 3).coerceAtLeast(1)
        val h = (height / 3).coerceAtLeast(1)
        val out = cached?.takeIf { it.width == w && it.height == h }
            ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { cached = it }
        out.eraseColor(PulsoUi.bg)
        Canvas(out).run {
            drawColor(PulsoUi.bg)
            scale(out.width / width.toFloat(), out.height / height.toFloat())
            // Translating by the source offset maps the region behind the dock to bitmap 0,0.
            translate((source.left - left).toFloat(), (source.top - top).toFloat())
            source.draw(this)
        }
        backdrop.setImageBitmap(out)
        backdrop.invalidate()
        backdropRevision++
    }

    /**
     * Cancelling and resetting the flag lets a later attach schedule captures again; the cached
     * bitmap is kept for reuse.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(refresh)
        scheduled = false
        backdrop.setImageDrawable(null)
        super.onDetachedFromWindow()
    }
}
