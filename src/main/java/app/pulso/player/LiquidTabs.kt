/*
 * Animates a swap of the host's first child from one screen to the next, with a springy slide, a
 * crossfade and, on newer systems, a brief blur. change snapshots the current child at half
 * resolution and lets render put the new content in place. It then lays the snapshot over the new
 * content as a temporary ImageView and animates both for 430 ms, after which the overlay is
 * removed and done runs. cancel stops any run, removes the overlay and resets every child's
 * transforms, and change calls it first.
 */
package app.pulso.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/** Cambio de pantalla con sustitución física controlada. */
class LiquidTabs(private val host: FrameLayout) {
    private var animator: ValueAnimator? = null
    private var ghost: ImageView? = null

    var running = false
        private set

    /**
     * The sign of direction picks the side the incoming view springs from; the child at index 0
     * after render is treated as the new screen.
     */
    fun change(direction: Int, render: () -> Unit, done: () -> Unit) {
        // Cancelling a started animator still fires its end listener, so the earlier call's done
        // runs before this transition begins.
        cancel()
        // With animations off, or a host not yet laid out, the swap happens at once.
        if (!ValueAnimator.areAnimatorsEnabled() || host.width == 0 || host.height == 0) {
            render()
            done()
            return
        }
        val out = host.getChildAt(0)
        val bitmap = out?.let {
            // A 1080x2000 host gives a 540x1000 bitmap drawn at scale 0.5; coerceAtLeast keeps a 1
            // px side from becoming 0.
            Bitmap.createBitmap(
                (host.width / 2).coerceAtLeast(1),
                (host.height / 2).coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            ).also { bitmap ->
                it.draw(Canvas(bitmap).apply {
                    scale(
                        bitmap.width.toFloat() / host.width,
                        bitmap.height.toFloat() / host.height,
                    )
                })
            }
        }
        render()
        val incoming = host.getChildAt(0) ?: return
        val outgoing = bitmap?.let {
            ImageView(host.context).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setImageBitmap(it)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                isClickable = false
                // Added last, so it draws above the incoming view; -1 is MATCH_PARENT for both
                // dimensions.
                host.addView(this, FrameLayout.LayoutParams(-1, -1))
                ghost = this
            }
        }

        val distance = PulsoUi.dp(host.context, 30).toFloat() * direction
        running = true
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 430L
            interpolator = LinearInterpolator()
            addUpdateListener {
                val t = it.animatedValue as Float
                // Smoothstep over the first 72% of the run: t=0.36 gives fade 0.5 and alpha 0.5,
                // and alpha is full from t=0.72.
                val fade = (t / 0.72f).coerceIn(0f, 1f)
                val eased = fade * fade * (3f - 2f * fade)
                // Damped oscillation that settles as the transition ends
                val spring = exp(t * -7.5) * cos(t * 9.0) * (1f - t)
                incoming.translationX = (distance * spring).toFloat()
                incoming.scaleX = (1.0 - 0.035 * spring).toFloat()
                incoming.scaleY = (1.0 + 0.018 * spring).toFloat()
                incoming.alpha = eased
                outgoing?.let { view ->
                    view.alpha = (1f - 2.1f * t).coerceAtLeast(0f)
                    view.translationX = -distance * t * 0.80f
                    view.scaleX = sin(t * PI).toFloat() * 0.04f + 1f
                    view.scaleY = 1f - sin(t * PI).toFloat() * 0.018f
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val radius = PulsoUi.dp(host.context, 3).toFloat() * sin(t * PI).toFloat()
                    // The blur peaks at 3 dp mid-run; radii of 0.15 px or less give null, which
                    // clears the effect.
                    val effect =
                        radius.takeIf { amount -> amount > 0.15f }
                            ?.let { amount ->
                                RenderEffect.createBlurEffect(
                                    amount,
                                    amount,
                                    Shader.TileMode.CLAMP,
                                )
                            }
                    incoming.setRenderEffect(effect)
                    outgoing?.setRenderEffect(effect)
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    incoming.alpha = 1f
                    incoming.translationX = 0f
                    incoming.scaleX = 1f
                    incoming.scaleY = 1f
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        incoming.setRenderEffect(null)
                    }
                    outgoing?.let {
                        host.removeView(it)
                        // Dropping the drawable means the detached overlay no longer holds the
                        // snapshot bitmap.
                        it.setImageDrawable(null)
                    }
                    ghost = null
                    running = false
                    done()
                }
            })
            start()
        }
    }

    fun cancel() {
        animator?.cancel()
        animator = null
        ghost?.let { host.removeView(it); it.setImageDrawable(null) }
        ghost = null
        // Resets every child, including an incoming view left mid-transition.
        for (i in 0 until host.childCount) {
            host.getChildAt(i).apply {
                alpha = 1f
                scaleX = 1f
                scaleY = 1f
                translationX = 0f
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRenderEffect(null)
            }
        }
        running = false
    }
}
