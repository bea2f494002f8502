/*
 * Builds a three-control media transport: a previous button, a central play/pause knob and a next
 * button. The container draws the track, the knob and every glyph itself, and its children mainly
 * take touch, focus and accessibility input. A horizontal drag on the knob previews and triggers
 * previous/next, a vertical drag steps up/down, and a tap toggles. Holding a side button
 * repeatedly scrubs. Touch handlers and animators write primedOffset, primedCompression,
 * pressedSide and flickPreview, and onDraw reads them; only one animator is kept in spring, and
 * each new one cancels the last.
 */
package app.pulso.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Callbacks: toggle fires on a knob click, previous/next on side clicks and flicks, scrub with a
 * signed millisecond delta, and up/down per vertical drag step.
 */
internal class MechanicalTransport(
    c: Context,
    private val toggle: () -> Unit,
    private val previous: () -> Unit,
    private val next: () -> Unit,
    private val scrub: (Long) -> Unit,
    private val up: () -> Unit,
    private val down: () -> Unit
) : FrameLayout(c) {
    /**
     * Screen density; every size below is written in dp and multiplied by it.
     */
    private val d = resources.displayMetrics.density
    /**
     * Main-thread handler for the repeating scrub tick; onDetachedFromWindow clears it.
     */
    private val h = Handler(Looper.getMainLooper())
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * Spans 0..54dp in its own space; onDraw moves it with fillMatrix to the knob's top edge so
     * the gradient follows the knob.
     */
    private val knobBack = LinearGradient(0f, 0f, 0f, 54f * d, intArrayOf(0xFFFF8547.toInt(), 0xFFFF5C16.toInt()), null, Shader.TileMode.CLAMP)
    private val fillMatrix = Matrix()
    private val rect = RectF()
    private val bevel = LinearGradient(0f, 0f, 0f, 5f * d, intArrayOf(0x80FFFFFF.toInt(), 0), null, Shader.TileMode.CLAMP)
    /**
     * Built once: a 60x54dp orange rounded rect inset 25dp so the 14dp blur fits. onDraw draws it
     * into a 110x104dp rect at x-55, y-42, so the shape's centre sits at y-42+52 = y+10, i.e. 10dp
     * below the knob.
     */
    private val shadow = Bitmap.createBitmap((110 * d).toInt(), (104 * d).toInt(), Bitmap.Config.ARGB_8888).also { bitmap ->
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x66FF6B2B
            maskFilter = BlurMaskFilter(14f * d, BlurMaskFilter.Blur.NORMAL)
        }
        Canvas(bitmap).drawRoundRect(25f * d, 25f * d, 85f * d, 79f * d, 20f * d, 20f * d, paint)
    }
    /**
     * Side clicks first swing the knob toward their side, then run the callback.
     */
    val previousButton = button("previous", "Anterior") { magnetic(-1); previous() }
    val nextButton = button("next", "Siguiente") { magnetic(1); next() }
    /**
     * Null until the first refresh, so that call always applies.
     */
    private var playing: Boolean? = null
    /**
     * Knob offset in pixels, positive to the right; also exposed through stretch.
     */
    private var primedOffset = 0f
    /**
     * 0..1; the knob is drawn at scale 1 - 0.08 * compression while it is pressed itself.
     */
    private var primedCompression = 0f
    private var moveX = 0f
    private var moveY = 0f
    private var moved = false
    /**
     * 0 = undecided, 1 = horizontal, 2 = vertical; once chosen it holds for the rest of the
     * gesture.
     */
    private var axis = 0
    /**
     * Which flick side is past the threshold (-1, 0, 1); used to give one haptic tick per arming.
     */
    private var armed = 0
    /**
     * -1 or 1 when a side acts (side press or magnetic); 0 when the knob itself is pressed, which
     * is the only case where compression shrinks it.
     */
    internal var pressedSide = 0
        private set
    /**
     * Vertical anchor; each step of more than 24dp from it emits one up/down and moves it.
     */
    private var lastVerticalY = 0f
    /**
     * Side (-1 or 1) whose glyph is highlighted in orange as a preview; 0 for none.
     */
    private var flickPreview = 0
    val centerButton = button(icon = "play", description = "Reproducir o pausar") {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        toggle()
    }.apply { tint = Color.TRANSPARENT }
    /**
     * Order matters: index 0 = previous, 1 = centre, 2 = next in measure, layout and draw.
     */
    private val btns = arrayOf(previousButton, centerButton, nextButton)

    internal val stretch: Float
        get() = primedOffset

    init {
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        minimumWidth = (132 * d).toInt()
    // Fresh ids let focus and accessibility traversal run previous, centre, next.
    previousButton.id = generateViewId(); centerButton.id = generateViewId(); nextButton.id = generateViewId(); previousButton.accessibilityTraversalBefore = centerButton.id; centerButton.accessibilityTraversalBefore = nextButton.id; previousButton.nextFocusRightId = centerButton.id; centerButton.nextFocusLeftId = previousButton.id; centerButton.nextFocusRightId = nextButton.id; nextButton.nextFocusLeftId = centerButton.id; previousButton.nextFocusForwardId = centerButton.id; centerButton.nextFocusForwardId = nextButton.id
    // Only the container is hidden from accessibility; its buttons stay reachable.
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    // Width 1 is a placeholder; onMeasure gives each child exact sizes. The centre is added last,
    // so it is dispatched touches first where the views overlap.
    addView(previousButton, LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(nextButton, LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(centerButton, LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT))
        side(previousButton, -1)
        side(nextButton, 1)
        // Horizontal drags flick to previous/next, vertical drags step up/down.
        centerButton.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Cancelling spring keeps a running animation from overwriting the new drag;
                    // blocking intercept stops a scrolling parent from taking the gesture.
                    spring?.cancel(); press = true; moved = false; armed = 0; axis = 0; moveX = event.rawX; moveY = event.rawY; lastVerticalY = moveY; parent?.requestDisallowInterceptTouchEvent(true)
                    primedCompression = if (motion()) 1f else 0f; pressedSide = 0
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> if (press) {
                    val x = event.rawX - moveX
                    val y = event.rawY - moveY
                    // The axis is the larger component once the finger passes touch slop; a tie
                    // counts as horizontal.
                    if (axis == 0 && maxOf(abs(x), abs(y)) > ViewConfiguration.get(c).scaledTouchSlop) {
                        axis = if (abs(x) >= abs(y)) 1 else 2
                        moved = true
                    }
                    if (axis == 1) {
                        val nextArmed = when {
                            x < 0 && abs(x) >= threshold() -> -1
                            x > 0 && abs(x) >= threshold() -> 1
                            else -> 0
                        }
                        // Haptic only when entering a nonzero armed state, not when leaving it or
                        // holding it.
                        if (nextArmed != armed && nextArmed != 0) {
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        }
                        armed = nextArmed
                        // The preview follows direction even below the threshold; x = 0 counts as
                        // right.
                        flickPreview = if (x < 0) -1 else 1
                        // Example: width 300dp gives travel min(55, 150-106) = 44dp, so the knob
                        // follows the finger up to ±44dp and arms at 35.2dp.
                        primedOffset = if (motion()) x.coerceIn(-travel(), travel()) else 0f
                        centerButton.translationX = primedOffset
                        invalidate()
                    } else if (axis == 2 && abs(event.rawY - lastVerticalY) > 24f * d) {
                        if (event.rawY < lastVerticalY) up() else down()
                        lastVerticalY = event.rawY
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (press) {
                        press = false
                        val x = event.rawX - moveX
                        // The flick is decided from the release position, not armed; a tap needs
                        // no axis lock and under-slop movement on both axes.
                        if (axis == 1 && abs(x) >= threshold()) { if (x < 0) previous() else next() }
                        else if (!moved && abs(event.rawX - moveX) < ViewConfiguration.get(c).scaledTouchSlop && abs(event.rawY - moveY) < ViewConfiguration.get(c).scaledTouchSlop) view.performClick()
                    }
                    // Restore runs on every release, including after a flick, so the knob springs
                    // home.
                    restore(); parent?.requestDisallowInterceptTouchEvent(false)
                }
                // A second finger aborts the gesture without firing anything.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { press = false; restore(); parent?.requestDisallowInterceptTouchEvent(false) }
            }
            true
        }
    }

    /**
     * 40dp, capped at 80% of travel so narrow layouts can still reach it.
     */
    internal fun threshold() = minOf(40f * d, travel() * .8f)

    /**
     * Side buttons 44dp square, the knob 60dp, each capped to a third of the width and to the
     * height.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        btns.forEachIndexed { index, button ->
            val side = minOf(measuredWidth / 3, ceil((if (index == 1) 60 else 44) * d).toInt())
            button.measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(minOf(measuredHeight, side), MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Distance between button centres; at 300dp width it is 150-48 = 102dp, never below 44dp.
        val halfGap = (width / 2f - 48f * d).coerceAtLeast(44f * d)
        btns.forEachIndexed { index, button ->
            val center = width / 2f + (index - 1) * halfGap
            val y = (height - button.measuredHeight) / 2
            val x = (center - button.measuredWidth / 2f).roundToInt()
            button.layout(x, y, x + button.measuredWidth, y + button.measuredHeight)
        }
    }

    /**
     * Up to 55dp, shrinking with width but not below 12dp.
     */
    private fun travel() = minOf(55f * d, (width / 2f - 106f * d).coerceAtLeast(12f * d))

    /**
     * Slides the knob up to 24dp toward the side over 200ms, then restore springs it back.
     */
    private fun magnetic(sign: Int) {
        spring?.cancel(); flickPreview = sign; pressedSide = sign
        // With animations off the state snaps to rest at once.
        if (!motion()) { restore(); return }
        var cancelled = false
        val start = primedOffset
        val target = sign * minOf(24f * d, travel())
        ValueAnimator.ofFloat(start, target).apply {
            duration = 200
            addUpdateListener { primedOffset = it.animatedValue as Float; centerButton.translationX = primedOffset; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                // Cancel is followed by end, so the flag stops restore from fighting the animator
                // that replaced this one.
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) { if (!cancelled) restore() }
            })
        }.also { spring = it }.start()
    }

    /**
     * Eases offset and compression back to 0 over 350ms; the curve's 1.275 control point
     * overshoots, so p goes below 0 and the knob swings briefly past centre.
     */
    private fun restore() {
        flickPreview = 0; armed = 0; spring?.cancel()
        // Snaps when animations are off or the view is detached, since an animator would do no
        // visible work.
        if (!motion() || !isAttachedToWindow) { primedOffset = 0f; primedCompression = 0f; pressedSide = 0; centerButton.translationX = 0f; invalidate(); return }
        val startX = primedOffset
        val start = primedCompression
        var cancelled = false
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 350; interpolator = PathInterpolator(.175f, .885f, .32f, 1.275f)
            addUpdateListener { val p = 1f - (it.animatedValue as Float); primedOffset = startX * p; primedCompression = start * p; centerButton.translationX = primedOffset; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                // Only an uncancelled run resets state, because a newer animator now owns it.
                override fun onAnimationEnd(animation: Animator) { if (cancelled) return; primedOffset = 0f; primedCompression = 0f; pressedSide = 0; centerButton.translationX = 0f; spring = null; invalidate() }
            })
        }.also { spring = it }.start()
    }

    /**
     * Focus and hover changes redraw the container, since onDraw paints the focus ring and hover
     * colour.
     */
    private fun button(icon: String, description: String, action: () -> Unit) = PulsoUi.Glyph(context, icon, 0).apply {
        contentDescription = description; isClickable = true; isFocusable = true
        minimumWidth = (44 * d).toInt(); minimumHeight = (44 * d).toInt()
        onFocusChangeListener = View.OnFocusChangeListener { _, _ -> this@MechanicalTransport.invalidate() }
        background = null; setOnClickListener { action() }
        setOnHoverListener { _, event -> isHovered = event.actionMasked != MotionEvent.ACTION_HOVER_EXIT; this@MechanicalTransport.invalidate(); false }
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
            }
        }
        // Space clicks on release unless the key was cancelled; both down and up are consumed.
        setOnKeyListener { view, keyCode, event -> if (keyCode == KeyEvent.KEYCODE_SPACE) { if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) view.performClick(); true } else false }
    }

    // Holding a side button keeps scrubbing until it is released.
    private fun side(view: View, sign: Int) {
        // held turns true once the first tick runs, so the release then skips the click.
        var held = false
        var down = false
        val tick = object : Runnable {
            // First runs 500ms after press, then every 150ms, scrubbing 5 seconds per tick in the
            // button's direction.
            override fun run() { held = true; scrub(sign * 5_000L); h.postDelayed(this, 150) }
        }
        view.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                // Clears any knob drag and lights this side at once; the knob keeps its scale
                // because pressedSide is nonzero.
                MotionEvent.ACTION_DOWN -> { down = true; held = false; spring?.cancel(); primedOffset = 0f; centerButton.translationX = 0f; pressedSide = sign; primedCompression = if (motion()) 1f else 0f; flickPreview = pressedSide; parent?.requestDisallowInterceptTouchEvent(true); h.postDelayed(tick, 500); invalidate() }
                // A click needs a release inside the view before any tick ran; otherwise the state
                // is restored. The click path reaches magnetic, which restores on its own.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> { h.removeCallbacks(tick); val short = down && event.actionMasked == MotionEvent.ACTION_UP && !held && event.x in 0f..v.width.toFloat() && event.y in 0f..v.height.toFloat(); if (short) v.performClick() else restore(); down = false; parent?.requestDisallowInterceptTouchEvent(false) }
            }
            true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val y = height / 2f
        // Track inset is 70dp or 28% of the width, whichever is smaller; 8 ticks split it into 9
        // equal parts.
        val start = minOf(70f * d, width * .28f)
        val end = width - start
        p.shader = null; p.style = Paint.Style.FILL; p.color = 0x14FFFFFF
        canvas.drawRoundRect(start, y - d, end, y + d, d, d, p)
        p.color = 0x2EFFFFFF
        for (i in 0 until 8) {
            val x = start + (end - start) * (i + 1) / 9f
            canvas.drawRoundRect(x - .75f * d, y - 4f * d, x + .75f * d, y + 4f * d, .75f * d, .75f * d, p)
        }
        btns.forEachIndexed { index, button ->
            val center = index == 1
            val sign = if (index == 0) -1 else 1
            // left excludes translationX, so the knob's drag offset is added here to draw it where
            // the view has moved.
            val x = button.left + button.width / 2f + if (center) primedOffset else 0f
            val save = canvas.save()
            val ownPress = center && pressedSide == 0
            // Scales around the knob centre only when the knob itself is pressed.
            if (center) canvas.scale(if (ownPress) 1f - primedCompression * .08f else 1f,
                if (ownPress) 1f - primedCompression * .08f else 1f, x, y)
            if (center) {
                p.color = Color.WHITE; p.style = Paint.Style.FILL; p.shader = null
                rect.set(x - 55f * d, y - 42f * d, x + 55f * d, y + 62f * d)
                canvas.drawBitmap(shadow, null, rect, p)
                fillMatrix.setTranslate(0f, y - 27f * d)
                knobBack.setLocalMatrix(fillMatrix)
                p.shader = knobBack
                canvas.drawRoundRect(x - 30f * d, y - 27f * d, x + 30f * d, y + 27f * d, 20f * d, 20f * d, p)
                p.shader = null; p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = 0x66FFFFFF
                canvas.drawRoundRect(x - 29.5f * d, y - 26.5f * d, x + 29.5f * d, y + 26.5f * d, 20f * d, 20f * d, p)
                fillMatrix.setTranslate(0f, y - 25f * d)
                bevel.setLocalMatrix(fillMatrix)
                p.shader = bevel
                canvas.drawRoundRect(x - 27f * d, y - 24.5f * d, x + 27f * d, y + 24f * d, 18f * d, 18f * d, p)
                p.shader = null
                // Above 0.01 an arc from the top sweeps progress*360°, alpha progress*210; e.g.
                // 0.5 gives a 180° arc at alpha 105.
                val vinyl = ClubAudioState.vinylSpinProgress
                if (vinyl > .01f) {
                    p.style = Paint.Style.STROKE; p.strokeWidth = 1.8f * d; p.color = 0xFFFFA726.toInt()
                    p.alpha = (vinyl * 210).toInt().coerceIn(0, 255)
                    rect.set(x - 23f * d, y - 20.5f * d, x + 23f * d, y + 20.5f * d)
                    canvas.drawArc(rect, -90f, vinyl * 360f, false, p)
                    p.alpha = 255
                }
            }
            // The focus ring is 66x60dp around the knob and 44dp square around side buttons.
            if (button.isFocused) { p.style = Paint.Style.STROKE; p.strokeWidth = d; p.color = PulsoUi.white; canvas.drawRoundRect(x - (if (center) 33 else 22) * d, y - (if (center) 30 else 22) * d, x + (if (center) 33 else 22) * d, y + (if (center) 30 else 22) * d, 20f * d, 20f * d, p) }
            val glyph = (if (center) 27 else 25) * d
            canvas.translate(x - glyph / 2f, y - glyph / 2f)
            // Glyph paths are written in a 24-unit box, scaled to 27dp for the knob and 25dp for
            // the sides.
            canvas.scale(glyph / 24f, glyph / 24f)
            // Tilts the knob glyph counterclockwise by progress*28° about its centre.
            if (center && ClubAudioState.vinylSpinProgress > .01f) canvas.rotate(-ClubAudioState.vinylSpinProgress * 28f, 12f, 12f)
            path.reset(); p.style = Paint.Style.FILL; p.shader = null
            p.color = if (center) 0xFF070907.toInt()
            else if (pressedSide == sign || flickPreview == sign || button.isHovered) 0xFFFF6B2B.toInt() else 0xCCFFFFFF.toInt()
            // Two bars when playing; otherwise a triangle, with a bar added for the side buttons.
            if (center && playing == true) {
                path.addRoundRect(6.5f, 5f, 10.5f, 19f, 1.8f, 1.8f, Path.Direction.CW)
                path.addRoundRect(13.5f, 5f, 17.5f, 19f, 1.8f, 1.8f, Path.Direction.CW)
            } else {
                // Mirrors about x = 12 so previous reuses the next-button shape.
                if (index == 0) { canvas.translate(24f, 0f); canvas.scale(-1f, 1f) }
                path.moveTo(if (center) 8f else 5f, 5.5f); path.lineTo(if (center) 19f else 15f, 12f); path.lineTo(if (center) 8f else 5f, 18.5f); path.close()
                if (!center) path.addRoundRect(16.7f, 5f, 19.3f, 19f, 1.3f, 1.3f, Path.Direction.CW)
            }
            canvas.drawPath(path, p)
            canvas.restoreToCount(save)
        }
    }

    /**
     * Only a change of state updates the glyph, state description and redraw.
     */
    fun refresh(value: Boolean, animate: Boolean = value) {
        if (playing != value) {
            playing = value
            centerButton.glyph = if (value) "pause" else "play"
            // stateDescription exists only from API 30.
            if (Build.VERSION.SDK_INT >= 30) centerButton.stateDescription = if (value) "Reproduciendo" else "En pausa"
            centerButton.invalidate()
            invalidate()
        }
    }

    /**
     * Stops the tick and animators and resets all drawn state, so a reattached view starts at
     * rest.
     */
    override fun onDetachedFromWindow() { press = false; h.removeCallbacksAndMessages(null); spring?.cancel(); primedOffset = 0f; primedCompression = 0f; flickPreview = 0; pressedSide = 0; centerButton.translationX = 0f; super.onDetachedFromWindow() }

    /**
     * False when the system animator duration scale is 0; motion then snaps instead of animating.
     */
    private fun motion() = ValueAnimator.areAnimatorsEnabled()

    /**
     * Set only by the knob's ACTION_DOWN, so MOVE and UP act only on a gesture that began there.
     */
    private var press = false
    /**
     * The single running knob animation, cancelled before any other takes over.
     */
    private var spring: ValueAnimator? = null
}
