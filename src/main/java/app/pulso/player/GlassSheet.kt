/*
 * Builds a modal layer over `root`: a blurred snapshot of the screen, a dim veil, and a
 * bottom-anchored glass card holding a drag grip, a title header and a scrolling `body` for
 * callers to fill. Build it, add content to `body`, then call `show()` to attach and fade in.
 * Tapping the veil or grip, or dragging the grip far or fast enough, ends in `dismiss()`, which
 * detaches the overlay at most once. On API 30+ an insets listener keeps the card above the system
 * bars and keyboard.
 */
package app.pulso.player

import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * Hoja modal de cristal sobre una instantánea borrosa del padre, arrastrable
 * para cerrarla.
 */
class GlassSheet(
    private val root: FrameLayout,
    title: String,
    subtitle: String = "",
    fraction: Float = 0.64f,
    motion: MotionSheen? = null,
) {
    private val context = root.context
    /**
     * Being clickable, the overlay consumes touches so they never reach the views beneath it.
     */
    val overlay = FrameLayout(context).apply {
        contentDescription = "Panel de cristal"
        isClickable = true
        isFocusable = true
    }
    val body: LinearLayout = PulsoUi.column(context)
    /**
     * Guards against a second removal, for example when the drag's end action and a tap both call
     * dismiss.
     */
    private var dismissed = false
    /** The liquid card's tilt receiver, held here because the tilt holds it weakly. */
    private var liquid: MotionSurface? = null

    init {
        // Fondo: instantánea borrosa de la pantalla debajo.
        val snapshot = FrostedSnapshot.capture(root)
        val frost = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_XY
            setImageBitmap(snapshot)
        }
        overlay.addView(frost, FrameLayout.LayoutParams(-1, -1))
        // The veil covers the whole overlay above the snapshot, so any tap outside the card lands
        // here and dismisses.
        overlay.addView(View(context).apply {
            setBackgroundColor(0x25040804)   // velo oscuro sobre la instantánea
            setOnClickListener { dismiss() }
        }, FrameLayout.LayoutParams(-1, -1))
        val panel = PulsoUi.column(context).apply {
            background = null
            setPadding(dp(20), dp(10), dp(20), dp(16))
            // Clickable so that taps on empty parts of the card are consumed and do not fall
            // through to the veil's dismiss.
            isClickable = true
        }
        // Tarjeta de la hoja con fondo de cristal recortado a sus esquinas.
        val card = android.widget.FrameLayout(context).apply {
            // With framed=false, GlassDrawable paints only its body gradient. Its outline is a
            // rounded rect of the same radius, so clipToOutline trims children to the 32dp
            // corners.
            background = GlassDrawable(dp(32).toFloat(), framed = false)
            clipToOutline = true
            elevation = 0f
            addView(panel, FrameLayout.LayoutParams(-1, -1))
        }
        // Con la inclinación del reproductor la tarjeta es líquida: ondas y borde holo bajo el
        // contenido, y la instantánea de debajo ondulada.
        if (motion != null) {
            val ripples = LiquidCardOverlay(context, dp(32).toFloat())
            // Index 0 puts the ripples under the panel, so the content draws on top.
            card.addView(ripples, 0, FrameLayout.LayoutParams(-1, -1))
            val water = LiquidCardEffect(frost, 10)
            liquid = object : MotionSurface {
                override val surface: View get() = ripples
                override fun onTilt(x: Float, y: Float) { ripples.onTilt(x, y); water.frame(x, y) }
            }.also(motion::observe)
        }
        // Grip arrastrable. Caída > 64dp (o barrido rápido) descarta; tap la cierra.
        val grip = android.widget.FrameLayout(context).apply {
            contentDescription = "Cerrar panel"
            isClickable = true
            isFocusable = true
            setOnClickListener { dismiss() }
        }
        grip.addView(View(context).apply {
            background = PulsoUi.surface(0x90FFFFFF.toInt(), dp(4))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, android.widget.FrameLayout.LayoutParams(dp(44), dp(4), Gravity.CENTER))
        // Locals captured by the touch listener keep the gesture's starting point between events.
        var dragStartY = 0f
        var dragStartMs = 0L
        grip.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Stops any running spring-back or slide-out so the finger takes over at once.
                    card.animate().cancel()
                    dragStartY = event.rawY
                    dragStartMs = event.eventTime
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    card.translationY = (event.rawY - dragStartY).coerceAtLeast(0f)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    val drop = (event.rawY - dragStartY).coerceAtLeast(0f)
                    // A floor of 1 ms avoids dividing by zero when DOWN and UP share a timestamp.
                    val elapsedMs = (event.eventTime - dragStartMs).coerceAtLeast(1L)
                    val velocity = drop / elapsedMs * 1000f
                    // If dp(20) is 40 px and dp(700) is 1400, a 50 px drop in 30 ms gives about
                    // 1667 px/s and dismisses. The same drop in 50 ms gives 1000 px/s, so the card
                    // springs back.
                    if (drop > dp(64) || (drop > dp(20) && velocity > dp(700))) {
                        card.animate().translationY(root.height.toFloat())
                            .setDuration(180).withEndAction { dismiss() }.start()
                    } else {
                        card.animate().translationY(0f).setDuration(220)
                            .setInterpolator(OvershootInterpolator(0.5f)).start()
                        // Because the listener returns true, the click listener would not fire on
                        // its own, so a near-still touch is sent on as a click to dismiss.
                        if (drop < dp(5)) v.performClick()
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture only springs the card back and never dismisses.
                    card.animate().translationY(0f).setDuration(150).start()
                    true
                }
                else -> false
            }
        }
        panel.addView(grip, LinearLayout.LayoutParams(-1, dp(32)))
        val head = PulsoUi.row(context)
        head.addView(PulsoUi.column(context).apply {
            addView(PulsoUi.text(context, title, 25, PulsoUi.white, true).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            })
            if (subtitle.isNotBlank()) addView(PulsoUi.mono(context, subtitle))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        panel.addView(head)
        val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false }
        scroll.addView(body)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = dp(12)
        })
        // This reads root.height at construction, so root must already be laid out, or the height
        // is 0.
        val desiredHeight = (root.height * fraction).toInt()
        val cardParams = FrameLayout.LayoutParams(-1, desiredHeight, Gravity.BOTTOM).apply {
            leftMargin = dp(12); rightMargin = dp(12); bottomMargin = dp(28)
        }
        overlay.addView(card, cardParams)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            overlay.setOnApplyWindowInsetsListener { _, insets ->
                val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
                val imeBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
                // The margin clears whichever is taller, the navigation bar or the keyboard.
                cardParams.bottomMargin = maxOf(systemBars.bottom, imeBottom) + dp(12)
                // Example: root 2000, bottomMargin 900, top 80, dp(12)=24 leaves 996, so a desired
                // 1280 shrinks to 996, but never below dp(160).
                cardParams.height = minOf(
                    desiredHeight,
                    (root.height - cardParams.bottomMargin - systemBars.top - dp(12))
                        .coerceAtLeast(dp(160)),
                )
                card.layoutParams = cardParams
                insets
            }
        }
        overlay.setOnClickListener { dismiss() }
        overlay.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Drops the snapshot from the ImageView once the overlay leaves the window.
            override fun onViewDetachedFromWindow(v: View) { frost.setImageDrawable(null) }
        })
    }

    private fun dp(n: Int) = PulsoUi.dp(context, n)

    fun show() {
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        // Asks for a fresh insets pass so the listener sizes the newly attached card.
        overlay.requestApplyInsets()
        overlay.alpha = 0f
        overlay.animate().alpha(1f).setDuration(180).start()
    }

    fun dismiss() {
        if (dismissed) return
        dismissed = true
        (overlay.parent as? android.view.ViewGroup)?.removeView(overlay)
    }
}
