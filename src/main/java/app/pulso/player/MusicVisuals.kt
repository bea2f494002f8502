/*
 * Draws an animated audio visualizer. Each draw reads the shared AudioLevels frame and eases its
 * 20 bands into a smoothed copy. It then either hands the scene to OrbitScene or paints a
 * perspective grid, 48 bars with falling peak markers and two sine waves. Redraws schedule
 * themselves: onDraw posts the redraw runnable about every 34 ms only while canAnimate holds and
 * there is playback, a touch or leftover motion. Every lifecycle hook cancels the pending post
 * before deciding whether to invalidate. In orbit style, touches go to OrbitScene as normalized
 * coordinates, and a tap without movement requests a reset.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class MusicVisuals(c: Context) : View(c) {
    var style: String = "spectrum"
        set(value) { if (field != value) { field = value; invalidate() } }
    /**
     * Cancels any pending redraw so the next onDraw reschedules from the new state, for example
     * switching to the silence frame when paused.
     */
    var playing: Boolean = false
        set(value) { if (field != value) { field = value; removeCallbacks(redraw); invalidate() } }

    // Mientras está desactivado no se programan nuevos fotogramas.
    var renderingActive: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            // Removing the callback first keeps at most one redraw queued; re-enabling invalidates
            // so onDraw restarts the loop.
            removeCallbacks(redraw)
            if (value) invalidate()
        }

    /**
     * Checks canAnimate again when it fires, since focus or visibility may have changed after it
     * was posted.
     */
    private val redraw = Runnable { if (canAnimate()) invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val wavePath = Path()
    /**
     * Eased copy of the 20 band levels; onDraw moves each value toward the current frame on every
     * draw.
     */
    private val smoothed = FloatArray(20)
    /**
     * Bands and energy at zero, used while paused so the smoothed levels decay toward rest.
     */
    private val silenceFrame = AudioFrame(FloatArray(20), 0f)
    /**
     * Peak marker level per bar; each draw it takes the bar's amplitude or falls by 0.007,
     * whichever is higher.
     */
    private val peaks = FloatArray(48)
    /**
     * Created on first use, so styles other than orbit never build the scene.
     */
    private val orbitScene by lazy { OrbitScene(c) }
    private var phase = 0f
    private var downX = 0f
    private var downY = 0f
    private var touchMoved = false
    private var touchInteracting = false

    init {
        setBackgroundColor(PulsoUi.bg)
        contentDescription = "Visualización musical reactiva · Tocá o arrastrá en modo psicodélico para cambiar dimensión"
    }

    /**
     * All five conditions must hold for a frame to be posted; losing window focus alone stops the
     * animation.
     */
    private fun canAnimate(): Boolean = renderingActive && isAttachedToWindow && isShown && hasWindowFocus() && windowVisibility == View.VISIBLE

    override fun onDetachedFromWindow() {
        removeCallbacks(redraw)
        super.onDetachedFromWindow()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        removeCallbacks(redraw)
        // Restarts the draw loop on regaining focus; canAnimate still gates later posts.
        if (hasWindowFocus && renderingActive) invalidate()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        removeCallbacks(redraw)
        if (isVisible && renderingActive) invalidate()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (style != "orbit") return super.onTouchEvent(event)
        val w = width.coerceAtLeast(1).toFloat()
        val h = height.coerceAtLeast(1).toFloat()
        // Maps the touch to about -1..1 around the drawing center at 46% of the height: at (w/2,
        // 0.46h) both values are 0, and at the left edge nx is -1.
        val nx = (event.x / w - 0.5f) * 2f
        val ny = (event.y / h - 0.46f) * 2f
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                touchMoved = false
                touchInteracting = true
                // Keeps parents from intercepting the drag while the orbit is being steered.
                parent?.requestDisallowInterceptTouchEvent(true)
                orbitScene.onTouchInteraction(nx, ny, active = true, resetRequested = false)
                invalidate()
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // Once movement passes the touch slop, the gesture stays a drag and will not count
                // as a tap on release.
                if (max(abs(event.x - downX), abs(event.y - downY)) > slop) touchMoved = true
                orbitScene.onTouchInteraction(nx, ny, active = true, resetRequested = false)
                invalidate()
                true
            }
            MotionEvent.ACTION_UP -> {
                touchInteracting = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only a touch that never passed the slop asks the scene to reset, with a click
                // and a haptic tick.
                val reset = !touchMoved
                orbitScene.onTouchInteraction(0f, 0f, active = false, resetRequested = reset)
                if (reset) {
                    performClick()
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
                invalidate()
                true
            }
            MotionEvent.ACTION_CANCEL -> {
                touchInteracting = false
                parent?.requestDisallowInterceptTouchEvent(false)
                // Ends the interaction without a reset, since a cancelled gesture is not a tap.
                orbitScene.onTouchInteraction(0f, 0f, active = false, resetRequested = false)
                invalidate()
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val frameStart = SystemClock.uptimeMillis()
        super.onDraw(canvas)
        val frame = if (playing) AudioLevels.frame else silenceFrame
        // Rises fast (42% of the gap per frame) and falls slowly (13%): going from 0 toward a band
        // at 1.0, the value becomes 0.42 and then 0.66.
        for (i in smoothed.indices) smoothed[i] += (frame.bands[i] - smoothed[i]) * (if (frame.bands[i] > smoothed[i]) 0.42f else 0.13f)
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        // Phase advances only while playing with system animations on, faster with more energy:
        // energy 0.5 adds 0.021 per frame.
        if (playing && animatorsEnabled) phase += 0.012f + frame.energy * 0.018f
        val w = width.toFloat(); val h = height.toFloat(); val cx = w / 2f; val cy = h * 0.46f; val r = min(w,h)
        if (style == "orbit") {
            orbitScene.draw(canvas, w, h, cx, cy, r, playing, frame, smoothed, phase, animatorsEnabled)
        } else {
        paint.style = Paint.Style.FILL; paint.alpha=255; paint.shader = RadialGradient(cx, cy, r*0.72f, intArrayOf(0xFF3C4E32.toInt(), 0xFF15251D.toInt(), 0xFF090F0D.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f,0f,w,h,paint); paint.shader=null
        paint.style=Paint.Style.STROKE; paint.color=0x204D7558; paint.strokeWidth=1f
        // Thirteen lines fan out from near the center to the bottom to form a perspective floor.
        for(i in -6..6){ canvas.drawLine(cx+i*w*0.055f, cy, cx+i*w*0.25f, h*0.93f, paint) }
        // Exponent 1.8 bunches the horizontal lines near the horizon; i=7 lands at cy+0.45h.
        for(i in 0..7){ val y=cy+h*0.45f*Math.pow((i/7f).toDouble(),1.8f.toDouble()).toFloat(); canvas.drawLine(0f,y,w,y,paint) }
        val base=h*0.69f; val gap=w*0.005f; val bar=w*0.013f; val start=(w-48*(bar+gap))/2f
        // Spreads 48 bars over 20 bands by interpolation: bar 10 gives pos 10/47*19 ≈ 4.04, so it
        // is band 4 blended with 4% of band 5.
        for(i in 0 until 48){ val pos=i/47f*19f; val low=pos.toInt(); val high=min(19,low+1); val t=pos-low; val amp=smoothed[low]+(smoothed[high]-smoothed[low])*t
            peaks[i]=max(amp, peaks[i]-0.007f); val x=start+i*(bar+gap); val hh=h*(0.012f+amp*0.58f)
            paint.style=Paint.Style.FILL; paint.alpha=255; paint.shader=LinearGradient(0f,base-hh,0f,base, intArrayOf(PulsoUi.white, PulsoUi.orange, 0xFF3E633F.toInt()), null, Shader.TileMode.CLAMP)
            // A faint reflection at alpha 45 extends below the base to a quarter of the bar's
            // height.
            canvas.drawRoundRect(x,base-hh,x+bar,base,bar/2,bar/2,paint); paint.alpha=45; canvas.drawRoundRect(x,base+5,x+bar,base+hh*0.24f,bar/2,bar/2,paint); paint.shader=null
            // The peak cap uses the same 0.012+0.58 height scale as the bars, drawn a few pixels
            // above the peak.
            paint.color=PulsoUi.white; paint.alpha=185; val ph=h*(0.012f+peaks[i]*0.58f); canvas.drawRoundRect(x,base-ph-6,x+bar,base-ph-3,2f,2f,paint) }
        // Two waves of 141 points; integer division maps each point to one of the 20 bands, and
        // the second wave moves at twice the phase speed with larger amplitude.
        for(n in 0 until 2){ wavePath.rewind(); for(i in 0..140){ val x=i*w/140f; val band=(i*19/140).coerceIn(0,19); val y=h*0.37f+sin(i*0.12+phase*(n+1)).toFloat()*smoothed[band]*h*(0.07f+n*0.035f); if(i==0)wavePath.moveTo(x,y) else wavePath.lineTo(x,y) }
            paint.style=Paint.Style.STROKE; paint.strokeWidth=if(n==0)3f else 1.5f; paint.color=if(n==0)PulsoUi.white else PulsoUi.olive; paint.alpha=if(n==0)130 else 100; canvas.drawPath(wavePath, paint) }
        }
        // Clears paint state left by either branch before drawing the caption.
        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = PulsoUi.white
        paint.alpha = 190
        paint.typeface = Typeface.MONOSPACE
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = resources.displayMetrics.scaledDensity * 9f
        val caption = when {
            !playing -> "EN PAUSA"
            style == "orbit" -> "${OrbitScene.DIMENSION_NAMES[orbitScene.dimensionIndex]} · TOCÁ PARA CAMBIAR"
            else -> "FRECUENCIA VIVA"
        }
        canvas.drawText(caption, cx, h * 0.94f, paint)
        paint.alpha = 255
        // Drops any pending post so only one stays queued.
        removeCallbacks(redraw)
        // Keeps animating while playing, touching or while any smoothed band is still above 0.01,
        // so bars settle after a pause; the delay subtracts draw time from 34 ms, so a 10 ms draw
        // posts after 24 ms, and never less than 1 ms.
        if (canAnimate() && animatorsEnabled && (playing || touchInteracting || smoothed.any { it > 0.01f })) {
            val elapsed = SystemClock.uptimeMillis() - frameStart
            postDelayed(redraw, max(34L - elapsed, 1L))
        }
    }
}
