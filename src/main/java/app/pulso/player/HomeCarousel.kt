/*
 * Horizontal card carousel that reuses a small ring of card views. A shared CarouselPosition
 * places the cards, and each cover is tilted in 3D according to its distance from the viewport
 * center. Measurement sizes the pool from the available width and binds any new views. Drag, fling
 * and accessibility scrolls all go through moveBy, which advances the position, rotates and
 * rebinds the ring when whole cards pass, then lays the cards out and reapplies the cover pose.
 * dispatchTouchEvent, onInterceptTouchEvent and onTouchEvent share the gesture state, the blocked
 * flag and lastX, and every gesture's state is reset on ACTION_DOWN.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.OverScroller
import java.util.Collections
import kotlin.math.abs
import kotlin.math.max

/**
 * cover returns the view inside a card that receives the pose; when it is null or returns null,
 * cards get no tilt and no Z lift.
 */
internal class HomeCarousel(
    c: Context,
    private val count: Int,
    private val cardWidth: Int,
    private val create: () -> View,
    private val bind: (View, Int) -> Unit,
    private val position: CarouselPosition = CarouselPosition(count, cardWidth),
    private val cover: ((View) -> View?)? = null
) : ViewGroup(c) {
    private val scroller = OverScroller(c)
    private val holders = ArrayList<View>()
    private val config = ViewConfiguration.get(c)
    private val gesture = CarouselGesture(config.scaledTouchSlop)
    private val density = c.resources.displayMetrics.density
    /**
     * Camera distance and the maximum Z lift are both scaled by screen density, so the tilt and
     * stacking look the same across displays.
     */
    private val cameraDistancePx = 4200f * density
    private val depthRangePx = 12f * density
    private var velocity: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    /**
     * Scroller x already applied by computeScroll; each animation frame moves by the difference
     * from it.
     */
    private var flingX = 0
    /**
     * Set by a second pointer or by lost window focus; it stops scrolling for the rest of the
     * gesture, until the next ACTION_DOWN clears it.
     */
    private var blocked = false

    init {
        setSaveEnabled(false)
        clipChildren = true
        clipToPadding = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val resolvedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val pool = position.poolSize(resolvedWidth)
        // Shrinking drops cards from the end of the ring; growing binds each new view to the index
        // of its slot before adding it.
        while (holders.size > pool) {
            val view = holders.removeAt(holders.lastIndex)
            resetCover(view)
            removeView(view)
        }
        while (holders.size < pool) {
            val view = create()
            resetCover(view)
            bind(view, position.index(holders.size))
            holders.add(view)
            addView(view, LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT))
        }
        var childHeight = 0
        for (view in holders) {
            // Cards are exactly cardWidth wide; their height follows their content, and the
            // tallest card sets the carousel height.
            view.measure(
                MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT)
            )
            childHeight = max(childHeight, view.measuredHeight)
        }
        setMeasuredDimension(
            resolveSize(resolvedWidth, widthMeasureSpec),
            resolveSize(childHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        placeCards()
    }

    private fun resetCover(view: View) {
        view.translationZ = 0f
        cover?.invoke(view)?.apply {
            rotationY = 0f
            scaleX = 1f
            scaleY = 1f
            translationX = 0f
            translationZ = 0f
        }
    }

    private fun placeCards() {
        for (i in holders.indices) {
            val card = holders[i]
            // Slot 0 sits one card left of the viewport. With cardWidth 300 and offset 40, the
            // slots start at -340, -40, 260 and so on; a single card is pinned at 0.
            val left = if (count > 1) ((i - 1) * cardWidth - position.offset).toInt() else 0
            // When only the position changed, shifting the existing layout is enough; a pending
            // layout or a size change forces a full layout().
            if (!card.isLayoutRequested && card.isLaidOut && card.width == cardWidth && card.height == card.measuredHeight) {
                card.offsetLeftAndRight(left - card.left)
            } else {
                card.layout(left, 0, left + cardWidth, card.measuredHeight)
            }
            // Cards wholly outside 0..width are hidden from accessibility services along with
            // their children.
            card.importantForAccessibility = if (left + cardWidth > 0 && left < width)
                View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // effect reads card.left, so it has to run after the positions are set.
        effect()
    }

    private fun moveBy(distance: Float) {
        if (count <= 1 || holders.isEmpty()) return
        val cards = position.move(distance)
        // move returns the number of whole cards crossed. With 5 holders and cards = -2, floorMod
        // gives 3, and rotating by -3 moves every view two slots right, so the view leaving one
        // edge reappears at the other.
        if (cards != 0) {
            // Reuse the card views in a ring and rebind them to their new indices.
            Collections.rotate(holders, -Math.floorMod(cards, holders.size))
            // Every holder is rebound, not only the wrapped ones, and its cover pose is cleared
            // first so no stale tilt survives the rebind.
            for (i in holders.indices) {
                resetCover(holders[i])
                bind(holders[i], position.index(i))
            }
        }
        placeCards()
        invalidate()
    }

    private fun effect() {
        // When animations are disabled system-wide, or there is a single card, the pose is neutral
        // and the covers sit flat.
        val animated = ValueAnimator.areAnimatorsEnabled() && count > 1
        val center = width / 2f
        for (card in holders) {
            val art = cover?.invoke(card)
            if (art == null) {
                card.translationZ = 0f
                continue
            }
            val artWidth = art.width.toFloat()
            val artHeight = art.height.toFloat()
            // The pivot is centered only once the cover has a size; before its first layout the
            // previous pivot stays.
            if (artWidth > 0f && artHeight > 0f) {
                art.pivotX = artWidth * 0.5f
                art.pivotY = artHeight * 0.5f
            }
            // Assigned only when different, which avoids a redundant property write on each frame.
            if (art.cameraDistance != cameraDistancePx) art.cameraDistance = cameraDistancePx
            // Signed distance of the cover's center from the carousel's center; the sign picks the
            // tilt direction.
            val coverCenter = card.left + art.left + artWidth * 0.5f
            val pose = carouselCoverPose(coverCenter - center, cardWidth, animated)
            art.rotationY = pose.rotationY
            art.scaleX = pose.scaleX
            art.scaleY = pose.scaleY
            art.translationX = pose.translationX
            // A higher translationZ draws the centered card above its neighbours.
            card.translationZ = pose.depth * depthRangePx
        }
    }

    private fun chooseAxis(event: MotionEvent) {
        val before = gesture.axis
        // Only the switch from no axis to axis 1 claims the gesture. lastX jumps to the current x
        // so the slop distance already travelled is not applied as a scroll, and the parent is
        // told to stop intercepting.
        if (!blocked && gesture.update(event.x - downX, event.y - downY) == 1 && before == 0) {
            lastX = event.x
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    override fun dispatchTouchEvent(e: MotionEvent): Boolean {
        // This runs before children see the event, so every gesture starts with the fling stopped,
        // a fresh tracker, a cleared axis and blocked lifted.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            scroller.forceFinished(true)
            velocity?.recycle()
            velocity = VelocityTracker.obtain()
            downX = e.x
            downY = e.y
            lastX = e.x
            gesture.reset()
            blocked = false
            effect()
        }
        // Movements are tracked here, including those that children consume, so the fling velocity
        // covers the whole gesture.
        velocity?.addMovement(e)
        if (e.actionMasked == MotionEvent.ACTION_POINTER_DOWN || e.actionMasked == MotionEvent.ACTION_POINTER_UP) {
            blocked = true
            scroller.forceFinished(true)
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        val result = super.dispatchTouchEvent(e)
        // This runs after super, so the ACTION_UP in onTouchEvent can still read the tracker
        // before it is recycled.
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            velocity?.recycle()
            velocity = null
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return result
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (count <= 1) return false
        if (e.actionMasked == MotionEvent.ACTION_MOVE) chooseAxis(e)
        // Returning true takes the gesture from the child under the finger, and the child then
        // receives ACTION_CANCEL.
        return !blocked && gesture.axis == 1
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (count <= 1) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                chooseAxis(e)
                // A finger moving left lowers x, so lastX - e.x is positive; for example, going
                // from 500 to 470 calls moveBy(30).
                if (!blocked && gesture.axis == 1) moveBy(lastX - e.x)
                lastX = e.x
            }
            MotionEvent.ACTION_UP -> {
                if (!blocked && gesture.axis == 1 && ValueAnimator.areAnimatorsEnabled()) {
                    velocity?.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                    // Negated to match the drag sign: a leftward fling has negative xVelocity and
                    // becomes a positive distance.
                    val x = -(velocity?.xVelocity ?: 0f).toInt()
                    if (kotlin.math.abs(x) >= config.scaledMinimumFlingVelocity) {
                        flingX = 0
                        // The scroller starts at 0 with unbounded limits, and computeScroll turns
                        // each currX into a moveBy delta against flingX, which is why flingX is
                        // zeroed first.
                        scroller.fling(0, 0, x, 0, Int.MIN_VALUE, Int.MAX_VALUE, 0, 0)
                        postInvalidateOnAnimation()
                    }
                }
                gesture.reset()
            }
            MotionEvent.ACTION_CANCEL -> {
                gesture.reset()
                scroller.forceFinished(true)
            }
        }
        // Claiming every event keeps the event stream coming after ACTION_DOWN, even when no child
        // takes it.
        return true
    }

    override fun computeScroll() {
        // If animations are turned off mid-fling, the fling stops and the covers are reposed flat.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            scroller.forceFinished(true)
            effect()
            return
        }
        if (scroller.computeScrollOffset()) {
            val x = scroller.currX
            moveBy((x - flingX).toFloat())
            flingX = x
            postInvalidateOnAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        scroller.forceFinished(true)
        velocity?.recycle()
        velocity = null
        gesture.reset()
        parent?.requestDisallowInterceptTouchEvent(false)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) scroller.forceFinished(true)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            scroller.forceFinished(true)
            // Losing focus mid-drag blocks the rest of the gesture, just as a second pointer does.
            blocked = true
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        effect()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a horizontal scroll view so that accessibility services offer scroll
        // actions.
        info.className = "android.widget.HorizontalScrollView"
        info.isScrollable = count > 1
        if (count > 1) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (count > 1 && (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
            scroller.forceFinished(true)
            // Each accessibility scroll moves exactly one card width, after stopping any fling.
            moveBy(if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) cardWidth.toFloat() else -cardWidth.toFloat())
            return true
        }
        return super.performAccessibilityAction(action, arguments)
    }

}

/**
 * Maps a cover's signed distance from center to its tilt, scale, shift and depth; stride is
 * clamped to at least 1 to keep the divisions finite. With stride 300 and distance 150, linear is
 * 0.345 and curve is 1 − 0.655³ ≈ 0.719. That gives rotationY ≈ −15.8, scaleX ≈ 0.907, scaleY ≈
 * 0.928 and translationX ≈ −17.3. Depth comes from unit 0.6 as 0.6² × (3 − 1.2) = 0.648.
 */
internal fun carouselCoverPose(distance: Float, stride: Int, enabled: Boolean): CarouselCoverPose {
    if (!enabled) return CarouselCoverPose.NEUTRAL
    val width = stride.coerceAtLeast(1).toFloat()
    val linear = (distance / (width * 1.45f)).coerceIn(-1f, 1f)
    // linear saturates at 1.45 strides, so tilt and scale stop changing beyond that distance.
    val curve = 1f - (1f - abs(linear)).let { it * it * it }
    val unit = (1f - abs(distance) / (width * 1.25f)).coerceIn(0f, 1f)
    // Smoothstep of unit: depth is 1 at the center and falls to 0 at 1.25 strides.
    val depth = unit * unit * (3f - 2f * unit)
    val direction = when {
        distance < 0f -> -1f
        distance > 0f -> 1f
        else -> 0f
    }
    return CarouselCoverPose(
        rotationY = -direction * 22f * curve,
        scaleX = 0.87f + 0.13f * (1f - curve),
        scaleY = 0.90f + 0.10f * (1f - curve),
        translationX = -direction * 0.08f * width * curve,
        depth = depth
    )
}

// Vertical scale of a cover at the given distance from the viewport center.
fun carouselCoverScale(distance: Float, stride: Int, enabled: Boolean): Float =
    carouselCoverPose(distance, stride, enabled).scaleY
