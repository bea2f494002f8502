/*
 * Animates the player's content with a slide, scale and fade between closed (0) and open (1).
 * open() applies the caller's change and starts at the next pre-draw; beginClose() starts fully
 * open for a drag; either way progress() moves it and settle() animates to an end. finish() or
 * cancel() restores the view and clears busy, which blocks new transitions meanwhile.
 */
package app.pulso.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import kotlin.math.abs

// Transición del reproductor: anima el contenido (el hijo de root que contiene
// la vista larga) en una hardware layer mientras se abre o se cierra.
class PlayerMorph(private val root: FrameLayout) {
    private var content: View? = null
    private var oldLayerType = View.LAYER_TYPE_NONE
    private var animator: ValueAnimator? = null
    private var preDraw: ViewTreeObserver.OnPreDrawListener? = null
    /**
     * Settle requested before the pre-draw resolved content; replayed there.
     */
    private var pendingSettle: Pair<Boolean, () -> Unit>? = null
    /**
     * Before content exists progress() only stores here; an interactive open starts from this
     * value.
     */
    private var pending = 1f
    private var busyFlag = false
    private var amount = 1f
    var onRunningChanged: (Boolean) -> Unit = {}
    val busy: Boolean get() = busyFlag

    fun remember(mini: View, art: View?) = Unit

    /**
     * Climbs to the ancestor that is a direct child of root; if root is not above large, the climb
     * stops at the topmost view.
     */
    private fun playerContent(large: View): View {
        var view = large
        while (view.parent is ViewGroup && view.parent !== root) {
            view = view.parent as View
        }
        return view
    }

    private fun begin(large: View) {
        content = playerContent(large)
        content?.let {
            oldLayerType = it.layerType
            // The prior layer type is kept for resetContent to restore.
            if (it.isHardwareAccelerated) it.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    private fun setBusy(value: Boolean) {
        // Notifies only on a real change.
        if (busyFlag == value) return
        busyFlag = value
        onRunningChanged(value)
    }

    fun open(
        mini: View,
        art: View?,
        large: View,
        change: () -> Unit,
        interactive: Boolean = false
    ) {
        if (busy) return
        setBusy(true)
        pending = if (interactive) 0f else 1f
        change()
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                root.viewTreeObserver.removeOnPreDrawListener(this)
                preDraw = null
                // cancel() ran before this frame; draw it unchanged.
                if (!busy) return true
                begin(large)
                progress(if (interactive) pending else 0f)
                val waitingSettle = pendingSettle
                pendingSettle = null
                // A queued settle runs first; otherwise a non-interactive open animates itself to
                // open and an interactive one waits for the caller.
                when {
                    waitingSettle != null ->
                        settle(waitingSettle.first, waitingSettle.second)
                    !interactive -> settle(true) {}
                }
                return true
            }
        }
        preDraw = listener
        root.viewTreeObserver.addOnPreDrawListener(listener)
    }

    fun beginClose(large: View) {
        if (busy) return
        setBusy(true)
        begin(large)
        progress(1f)
    }

    fun progress(value: Float) {
        pending = value.coerceIn(0f, 1f)
        amount = pending
        content?.let { view ->
            val inverse = 1f - pending
            view.pivotX = view.width / 2f
            view.pivotY = 0f
            // 1 = abierto; al bajar, el contenido se desplaza, se reduce y se desvanece.
            view.translationY = root.height * 0.55f * inverse
            view.scaleX = 1f - 0.045f * inverse
            view.scaleY = view.scaleX
            view.alpha = 1f - inverse * inverse
        }
    }

    fun settle(expanded: Boolean, done: () -> Unit) {
        if (!busy) return
        if (content == null) {
            pendingSettle = expanded to done
            return
        }
        // Removing listeners first keeps the superseded animation from running finish and its
        // done.
        animator?.removeAllListeners()
        animator?.cancel()
        val target = if (expanded) 1f else 0f
        if (!ValueAnimator.areAnimatorsEnabled()) {
            progress(target)
            finish(done)
            return
        }
        // Duración proporcional al recorrido restante, con un mínimo de 120 ms.
        animator = ValueAnimator.ofFloat(amount, target).apply {
            // E.g. 0.3 to 1 gives 182 ms; 0.9 to 1 would be 26 ms, raised to 120.
            duration = (260f * abs(target - amount)).toLong().coerceAtLeast(120L)
            interpolator = PathInterpolator(0.22f, 1f, 0.36f, 1f)
            addUpdateListener { progress(it.animatedValue as Float) }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = finish(done)
            })
            start()
        }
    }

    private fun resetContent() {
        content?.let { view ->
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
            view.pivotX = view.width / 2f
            view.pivotY = view.height / 2f
            view.setLayerType(oldLayerType, null)
        }
        content = null
    }

    private fun finish(done: () -> Unit) {
        animator = null
        resetContent()
        // done runs before busy clears, so onRunningChanged(false) follows the caller's completion
        // work.
        done()
        setBusy(false)
    }

    /**
     * Unlike finish, no done callback runs, including one queued in pendingSettle.
     */
    fun cancel(clearHome: Boolean = false) {
        preDraw?.let {
            if (root.viewTreeObserver.isAlive) root.viewTreeObserver.removeOnPreDrawListener(it)
        }
        preDraw = null
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        pendingSettle = null
        resetContent()
        setBusy(false)
    }
}
