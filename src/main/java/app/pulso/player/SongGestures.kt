/*
 * Wraps one song row in a layer that handles two gestures: a leftward swipe that slides the row
 * aside to show an action button, and a vertical drag from a grip handle that reorders the row
 * among sibling SongGestures in the same parent. A drag runs from the grip's touch listener
 * through initDrag, which snapshots sibling geometry and tokens and draws a bitmap ghost into the
 * parent's overlay. updateDrag then moves the ghost and asks DragOrder for a target slot and
 * sibling offsets, and commitDrop turns the final slot into a before-token for move. While
 * dragging, scrollStep reposts itself to auto-scroll the nearest ScrollView. reset undoes every
 * visual and state change and runs on cancel, focus loss, hiding, detach, or when the parent's
 * children change mid-drag.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.pulso.player.DragOrder.ItemGeometry
import kotlin.math.abs

class SongGestures(
    private val row: LinearLayout,
    val token: String,
    actionLabel: String,
    action: () -> Unit,
    private val move: ((String?) -> Unit)? = null,
    private val options: (() -> Unit)? = null
) : FrameLayout(row.context) {
    /**
     * Touch slop in pixels, used as the threshold for both drag and swipe detection.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Captured at construction; restored by reset and when a swipe closes.
     */
    private val originalBackground = row.background
    /**
     * Non-null only when move was given; initDrag treats only siblings with a handle as movable.
     */
    var handle: View? = null
        private set
    /**
     * Sits behind the row at its end edge; tapping closes the row via reset before running the
     * action.
     */
    private val reveal = PulsoUi.button(context, "− $actionLabel", true) { reset(); action() }
    /**
     * x and y hold the down position in this view's coordinates, the origin for swipe distances.
     */
    private var x = 0f
    private var y = 0f
    /**
     * Set once onInterceptTouchEvent claims a left swipe; onTouchEvent handles events itself only
     * while it is set.
     */
    private var swiping = false
    /**
     * Latches once vertical motion passes slop, so no swipe can start later in the same gesture.
     */
    private var vertical = false
    private var dragging = false
    /** Set when initDrag refused this gesture (one movable row), so later moves don't try again. */
    private var dragRefused = false

    /**
     * Pointer from the grip's ACTION_DOWN; a move without it, or with extra pointers, aborts the
     * drag.
     */
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var downRawX = 0f
    private var downRawY = 0f
    private var currentRawY = 0f

    /**
     * Sibling bounds captured at drag start, before any translation, so animated displacements
     * never feed back into target calculation.
     */
    private var stableGeometry = emptyList<ItemGeometry>()
    private var movableViews = emptyList<SongGestures>()
    private var movableTokens = emptyList<String>()
    private var initialChildCount = 0
    /**
     * One token per parent child, with an empty token for children that are not SongGestures;
     * isContainerUnchanged compares against it.
     */
    private var initialTokensSnapshot = emptyList<String>()
    /**
     * Indexes into movableViews; both are -1 when no drag is active.
     */
    private var draggedIndex = -1
    private var currentTargetIndex = -1

    private var ghostBitmap: Bitmap? = null
    private var ghostDrawable: GhostDrawable? = null
    /**
     * Finger distance below this view's top at grab time, keeping the ghost under the same point
     * of the row. Example: view top at screen y 500, finger at 530 gives 30.
     */
    private var grabOffsetY = 0f

    private val location = IntArray(2)

    // Scrolls the enclosing ScrollView while the dragged item is held near its top or bottom edge.
    private val scrollStep = object : Runnable {
        override fun run() {
            if (!dragging) return
            if (!isShown) {
                reset()
                return
            }
            // Walks up the parent chain to the first ScrollView; with none, nothing scrolls but
            // the runnable keeps reposting while dragging.
            val scrollView = generateSequence(parent as? ViewGroup) { it.parent as? ViewGroup }
                .firstNotNullOfOrNull { it as? ScrollView }
            if (scrollView != null) {
                scrollView.getLocationOnScreen(location)
                // Within 56dp of the ScrollView's top edge scrolls up 10dp per tick, within 56dp
                // of its bottom scrolls down. Example at density 1 with the ScrollView top at y
                // 200: a finger at y 240 scrolls up by 10.
                val dragDelta = when {
                    currentRawY < location[1] + dp(56) ->  -dp(10)
                    currentRawY > location[1] + scrollView.height - dp(56) ->  dp(10)
                    else -> 0
                }
                if (dragDelta != 0) {
                    scrollView.scrollBy(0, dragDelta)
                    // The finger has not moved but the content has, so the ghost position and
                    // target slot are recomputed.
                    updateDrag(currentRawY)
                }
            }
            // Repeats every 28 ms until reset removes the callback or dragging turns false.
            this@SongGestures.postDelayed(this, 28)
        }
    }

    init {
        clipChildren = true
        reveal.visibility = INVISIBLE
        // Added before the row so the row draws over it; its 180dp width equals the widest swipe
        // offset.
        addView(reveal, LayoutParams(dp(180), LayoutParams.MATCH_PARENT, Gravity.END))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        if (move != null) {
            // Overrides performClick so an accessibility click on the grip opens options too.
            val grip = object : TextView(context) {
                override fun performClick(): Boolean {
                    super.performClick()
                    options?.invoke()
                    return true
                }
            }.apply {
                text = "≡"
                textSize = 22f
                setTextColor(PulsoUi.muted)
                gravity = Gravity.CENTER
                contentDescription = "Ordenar: arrastrar para mover o tocar para opciones"
                isFocusable = true
                isClickable = true
            }
            handle = grip
            row.addView(grip, LinearLayout.LayoutParams(dp(48), dp(48)))

            // Inside this listener, parent is this layer's parent, not the grip's; returning true
            // for every event keeps the whole stream on the grip.
            grip.setOnTouchListener { v, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        activePointerId = e.getPointerId(0)
                        downRawX = e.rawX
                        downRawY = e.rawY
                        currentRawY = e.rawY
                        dragging = false
                        dragRefused = false
                        // Stops the parent from intercepting before it is known whether this is a
                        // tap or a drag.
                        parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (e.pointerCount > 1 || e.findPointerIndex(activePointerId) < 0) {
                            reset()
                            return@setOnTouchListener true
                        }
                        currentRawY = e.rawY
                        val deltaY = e.rawY - downRawY
                        val deltaX = e.rawX - downRawX
                        // Starts at most once per gesture, only when vertical travel passes slop
                        // and exceeds horizontal travel.
                        if (!dragging && !dragRefused && abs(deltaY) > slop && abs(deltaY) > abs(deltaX)) {
                            dragging = true
                            parent?.requestDisallowInterceptTouchEvent(true)
                            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                            // Uses the down position, not the current one, so grabOffsetY matches
                            // where the finger first landed.
                            initDrag(downRawY)
                            // initDrag clears dragging when it refuses; recording that stops every
                            // later move from retrying.
                            dragRefused = !dragging
                            this@SongGestures.post(scrollStep)
                        }
                        if (dragging) updateDrag(e.rawY)
                    }
                    MotionEvent.ACTION_UP -> {
                        if (dragging) {
                            commitDrop()
                        } else {
                            // A tap stays within slop on both axes; it opens options, or falls
                            // back to the grip's own click when there are none.
                            if (abs(e.rawY - downRawY) <= slop && abs(e.rawX - downRawX) <= slop) {
                                options?.invoke() ?: v.performClick()
                            }
                            reset()
                        }
                    }
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> reset()
                }
                true
            }
        }
    }

    private fun dp(value: Int) = PulsoUi.dp(context, value)

    /**
     * Refuses when fewer than two siblings have handles or this view is not among them. Example: a
     * header TextView plus three SongGestures a, b, c gives snapshot ["", a, b, c] and movable [a,
     * b, c] with draggedIndex equal to this view's place.
     */
    private fun initDrag(rawY: Float) {
        val group = parent as? ViewGroup ?: return
        initialChildCount = group.childCount
        initialTokensSnapshot = (0 until group.childCount).map { i ->
            (group.getChildAt(i) as? SongGestures)?.token ?: ""
        }
        val views = (0 until group.childCount)
            .mapNotNull { group.getChildAt(it) as? SongGestures }
            .filter { it.handle != null }
        if (views.size <= 1 || !views.contains(this)) {
            dragging = false
            return
        }
        movableViews = views
        movableTokens = views.map { it.token }
        draggedIndex = views.indexOf(this)
        currentTargetIndex = draggedIndex

        stableGeometry = views.map { view ->
            ItemGeometry(
                token = view.token,
                top = view.top,
                bottom = view.bottom,
                height = view.height
            )
        }

        // Converts the down position into an offset from this view's top edge on screen.
        getLocationOnScreen(location)
        grabOffsetY = rawY - location[1]

        // A zero-size view gets no ghost, but the drag still proceeds.
        if (width > 0 && height > 0) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            draw(canvas)
            ghostBitmap = bitmap
            val drawable = GhostDrawable(bitmap)
            drawable.setBounds(left, top, left + width, top + height)
            ghostDrawable = drawable
            group.overlay.add(drawable)
        }

        // Hidden only after drawing, so the bitmap still contains the row while its slot appears
        // empty.
        row.alpha = 0f
    }

    /**
     * Any insertion, removal or reordering in the parent since drag start makes this false, which
     * aborts the drag or voids the drop.
     */
    private fun isContainerUnchanged(group: ViewGroup): Boolean {
        if (group.childCount != initialTokensSnapshot.size) return false
        for (i in 0 until group.childCount) {
            val currentToken = (group.getChildAt(i) as? SongGestures)?.token ?: ""
            if (currentToken != initialTokensSnapshot[i]) return false
        }
        return true
    }

    private fun updateDrag(rawY: Float) {
        val group = parent as? ViewGroup ?: return
        if (!isContainerUnchanged(group)) {
            reset()
            return
        }
        if (stableGeometry.isEmpty() || draggedIndex !in stableGeometry.indices) return

        group.getLocationOnScreen(location)
        // Ghost top in parent coordinates. Example: finger at y 600, grabOffsetY 30, parent top at
        // y 100 gives 470.
        val unclampedGhostTopInContainer = rawY - grabOffsetY - location[1]
        val containerTop = stableGeometry.first().top
        val containerBottom = stableGeometry.last().bottom

        // Keeps the ghost between the first movable row's top and the last movable row's bottom,
        // minus this view's height.
        val clampedGhostTopInContainer = unclampedGhostTopInContainer.coerceIn(
            containerTop.toFloat(),
            (containerBottom - height).toFloat()
        )

        val ghost = ghostDrawable
        if (ghost != null) {
            ghost.setBounds(
                left, clampedGhostTopInContainer.toInt(),
                left + width, clampedGhostTopInContainer.toInt() + height
            )
            group.invalidate()
        }

        // The ghost's vertical center is the point DragOrder compares against sibling geometry.
        val dragCenterY = clampedGhostTopInContainer + (height / 2f)
        val targetIndex = DragOrder.calculateTargetIndex(stableGeometry, draggedIndex, dragCenterY)

        // Displacements are re-applied only when the slot changes, so animations are not restarted
        // on every move.
        if (targetIndex != currentTargetIndex) {
            currentTargetIndex = targetIndex
            applyDisplacements(targetIndex)
        }
    }

    /**
     * The dragged height includes vertical margins so siblings shift by the full space it
     * occupies; views missing from DragOrder's map return to 0.
     */
    private fun applyDisplacements(targetIndex: Int) {
        val lp = layoutParams as? ViewGroup.MarginLayoutParams
        val margins = (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
        val draggedHeight = (height + margins).toFloat()

        val displacements = DragOrder.calculateDisplacements(
            stableGeometry, draggedIndex, targetIndex, draggedHeight
        )

        // When system animations are disabled, translations are set immediately instead of
        // animated.
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        movableViews.forEach { view ->
            val targetTranslateY = displacements[view.token] ?: 0f
            if (view.translationY != targetTranslateY) {
                view.animate().cancel()
                if (animatorsEnabled) {
                    view.animate()
                        .translationY(targetTranslateY)
                        .setDuration(120L)
                        .start()
                } else {
                    view.translationY = targetTranslateY
                }
            }
        }
    }

    /**
     * A drop counts only if the parent is unchanged and the slot differs. The before-token is
     * resolved before reset clears movableTokens and the indices, and move runs after reset so the
     * ghost and translations are already cleared.
     */
    private fun commitDrop() {
        val group = parent as? ViewGroup
        val validDrop = group != null && isContainerUnchanged(group) &&
                DragOrder.isPositionChanged(draggedIndex, currentTargetIndex)

        val beforeToken = if (validDrop) {
            DragOrder.resolveBeforeToken(movableTokens, draggedIndex, currentTargetIndex)
        } else null

        reset()

        if (validDrop) {
            move?.invoke(beforeToken)
        }
    }

    /**
     * Never intercepts during a grip drag. It claims only leftward swipes: dx below minus twice
     * slop and |dx| above 1.5 times |dy|. Example with slop 8: dx -20 and dy 10 gives 20 > 15, so
     * a swipe starts.
     */
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (dragging) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { x = e.x; y = e.y; swiping = false; vertical = false }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.x - x
                val dy = e.y - y
                if (abs(dy) > slop && abs(dy) > abs(dx)) vertical = true
                if (!vertical && dx < -slop * 2 && abs(dx) > abs(dy) * 1.5f) {
                    swiping = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Clicks on this layer are forwarded to the wrapped row.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return row.performClick()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!swiping) return super.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // The row follows the finger leftward only, clamped to between 180dp left and its
                // resting place.
                val distance = (e.x - x).coerceIn(-dp(180).toFloat(), 0f)
                row.translationX = distance
                reveal.visibility = VISIBLE
                // Supplies a background when the row has none, while the reveal button is showing.
                if (row.background == null) {
                    row.background = PulsoUi.surface(PulsoUi.bg, 0)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Opens if dragged past the smaller of 120dp and 35% of the width. Example with
                // width 300 at density 1: the threshold is 105, so a 110 drag snaps the row open
                // at -180dp.
                val open = -row.translationX >= minOf(dp(120).toFloat(), width * 0.35f)
                row.translationX = if (open) -dp(180).toFloat() else 0f
                reveal.visibility = if (open) VISIBLE else INVISIBLE
                if (!open) row.background = originalBackground
                swiping = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> reset()
        }
        return true
    }

    /**
     * Safe to call repeatedly. It clears translationY on every SongGestures child of the parent,
     * not only the movable ones, and hands interception back to the parent.
     */
    fun reset() {
        removeCallbacks(scrollStep)
        val group = parent as? ViewGroup
        val currentGhost = ghostDrawable
        if (currentGhost != null && group != null) {
            group.overlay.remove(currentGhost)
        }
        ghostBitmap = null
        ghostDrawable = null

        row.alpha = 1f
        row.translationY = 0f
        row.translationX = 0f
        row.background = originalBackground
        reveal.visibility = INVISIBLE

        if (group != null) {
            for (i in 0 until group.childCount) {
                (group.getChildAt(i) as? SongGestures)?.let { view ->
                    view.animate().cancel()
                    view.translationY = 0f
                }
            }
        }

        dragging = false
        swiping = false
        stableGeometry = emptyList()
        movableViews = emptyList()
        movableTokens = emptyList()
        initialTokensSnapshot = emptyList()
        draggedIndex = -1
        currentTargetIndex = -1

        parent?.requestDisallowInterceptTouchEvent(false)
        group?.invalidate()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus mid-gesture would leave the ghost and offsets in place, so the
        // gesture is aborted.
        if (!hasWindowFocus && (dragging || swiping)) reset()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != VISIBLE && (dragging || swiping)) reset()
    }

    override fun onDetachedFromWindow() {
        // reset runs before super, while the parent, and so the ghost's overlay, can still be
        // reached.
        reset()
        super.onDetachedFromWindow()
    }

    /**
     * Draws the drag snapshot scaled into its bounds, which initDrag and updateDrag set. An alpha
     * of 238 out of 255 keeps it slightly translucent.
     */
    private class GhostDrawable(val bitmap: Bitmap) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            alpha = 238
        }
        override fun draw(canvas: Canvas) {
            canvas.drawBitmap(bitmap, null, bounds, paint)
        }
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
