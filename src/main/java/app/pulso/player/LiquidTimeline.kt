/*
 * Draws a seek bar of 56 rounded bars spread across the view width: played bars orange, the
 * current bar white and full height, pending bars translucent, with prebuilt glow bitmaps
 * stretched beneath them. A posted Runnable drives frames only while playing or dragging. Each
 * frame it feeds AudioLevels into TimelineSpectrum and eases tideCenter toward the current bar.
 * Touch turns pixels into progress and reports through beginSeek, previewSeek and finishSeek,
 * while the fade animation shows a bubble with the lyric line for that position. Accessibility
 * exposes it as a SeekBar over 0..1000 with steps of 50.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Barra de tiempo de gotas: 56 barras, las ya reproducidas en naranja y la
 * posición actual en blanco. Al arrastrar la barra se tensa verticalmente y
 * aparece un globo con la línea de letra correspondiente.
 *
 * Todo se dibuja directo sobre el [Canvas].
 */
class LiquidTimeline(c: Context) : View(c) {

    companion object {
        /**
         * The current bar index is round(progress / 1000 * 55), so progress 500 lands on bar 28.
         */
        private const val BARS = 56
        /**
         * Height in dp of the current bar, also used as the visible height of its halo glows.
         */
        private const val MAX_H = 26f
    }

    private val orange = Color.rgb(255, 107, 43)
    private val d = resources.displayMetrics.density
    /**
     * Fixed wave of resting heights, mapped into 5..18 dp; for example, bar 0 gives (0 + 0.45·sin
     * 1.2 + 1.45) / 2.9 ≈ 0.645, so 5 + 13·0.645 ≈ 13.4 dp.
     */
    internal val prismHeights = FloatArray(BARS) { i ->
        ((sin(0.37f * i) + 0.45f * sin(0.83f * i + 1.2f) + 1.45f) / 2.9f)
            .coerceIn(0f, 1f)
            .let { 5f + 13f * it }
    }
    private val spectrum = TimelineSpectrum(BARS)
    private var dragging = false
    /**
     * Vertical stretch in px, set from drag travel and clamped to -18dp..6dp; on release it swings
     * back to 0 in animateState.
     */
    internal var tension = 0f
        private set
    /**
     * Fractional bar index that trails the progress position; barHeight measures the wake distance
     * from it.
     */
    private var tideCenter = 0f
    /**
     * 0 means no previous frame, so the next tick uses a default step of 0.033 s.
     */
    private var lastTick = 0L
    private var touchY = 0f
    /**
     * Id of the pointer that started the drag; -1 when not dragging.
     */
    private var pointer = -1
    // Índice del último "tick" háptico (lyric-cue) durante el arrastre.
    private var cue = -1
    // Momento de la última actualización de progreso; onDraw extrapola hacia delante desde ahí.
    private var progressAt = 0L
    // Paints y glows cacheados.
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Built once at construction and only scaled when drawn, so onDraw never blurs.
     */
    private val orangeGlow = glow(orange, 18f, 8f)
    private val quartzGlow = glow(Color.WHITE, 26f, 10f)
    private val haloGlow = glow(orange, 26f, 18f)
    private val drawBounds = RectF()
    private val tooltipBounds = RectF()
    // Texto recortado del globo, recalculado solo si cambian la línea o el ancho.
    private val tooltipPaint = TextPaint()
    private var tooltipSource = ""
    private var tooltipWidth = -1
    private var tooltipText = ""
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var expansion = 0f
    // 0 = oculta, 1 = visible; se anima al empezar y al terminar el arrastre.
    private var fade = 0f
    // Hay un tick pendiente en la cola del hilo principal.
    private var queued = false
    private var animator: ValueAnimator? = null

    /**
     * Converts progress to milliseconds as durationMs * progress / 1000, and divides the
     * elapsed-time extrapolation in onDraw.
     */
    var durationMs = 0L
    // 0..1000. El fondo muestra 56 gotas; el arrastre calcula la posición exacta por píxel.
    var progress = 0
        set(v) {
            // Out-of-range values are clamped, and an unchanged value skips both redraw and
            // timestamp.
            val clamped = v.coerceIn(0, 1000)
            if (field != clamped) {
                field = clamped
                // Lets onDraw extrapolate up to 400 ms past this update while playing.
                progressAt = SystemClock.uptimeMillis()
                invalidate()
                // Reanuda la animación hacia la nueva posición.
                requestFrame()
            }
        }
    var playing = false
        set(value) {
            // Setting true again still calls requestFrame, which restarts the loop if it had
            // stopped.
            if (field == value) { if (value) requestFrame(); return }
            field = value
            // With the spectrum cleared and playing false, barHeight falls back to prismHeights.
            if (!value) spectrum.clear()
            // A drag keeps the loop alive even when playback is paused.
            if (value || dragging) requestFrame() else {
                stopFrames()
                invalidate()
            }
        }
    // Índice y texto de la línea de letra en una posición (ms): globo y tick háptico.
    var lyric: (Long) -> Pair<Int, String> = { -1 to "" }
    /**
     * Called on touch down and before an accessibility change; previewSeek gets milliseconds on
     * every move; finishSeek gets the final progress on commit, or null when the drag is cancelled
     * or the view is detached.
     */
    var beginSeek: () -> Unit = {}
    var previewSeek: (Long) -> Unit = {}
    var finishSeek: (Int?) -> Unit = {}

    /**
     * Returns a bitmap of (2r + 4) by (2r + h + 4) dp holding a 2 dp wide bar of height h, blurred
     * by 0.6r. For orangeGlow (h = 18, r = 8) that is 20 × 38 dp.
     */
    private fun glow(color: Int, visibleHeight: Float, radius: Float): Bitmap {
        val bitmapWidth = ((radius * 2f + 4f) * d).roundToInt()
        val bitmapHeight = ((radius * 2f + visibleHeight + 4f) * d).roundToInt()
        return Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888).also { bitmap ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                maskFilter = BlurMaskFilter(radius * d * 0.6f, BlurMaskFilter.Blur.NORMAL)
            }
            Canvas(bitmap).drawRoundRect(
                bitmapWidth / 2f - d,
                bitmapHeight / 2f - visibleHeight * d / 2f,
                bitmapWidth / 2f + d,
                bitmapHeight / 2f + visibleHeight * d / 2f,
                d,
                d,
                p
            )
        }
    }

    // Bucle de animación: corre mientras se reproduce o se arrastra y la vista
    // está visible con foco; si no, se detiene y limpia el espectro.
    private val tick = object : Runnable {
        override fun run() {
            // Cleared first so requestFrame can post again if this run stops the loop.
            queued = false
            // Hidden, unfocused, animations off, or idle ends the loop without reposting.
            // Resetting lastTick stops a long gap from becoming a big step later.
            if (!isShown || !hasWindowFocus() || !ValueAnimator.areAnimatorsEnabled() || (!playing && !dragging)) {
                lastTick = 0L
                spectrum.clear()
                return
            }
            val now = SystemClock.uptimeMillis()
            // Capped at 0.2 s so a late frame cannot overshoot the easing.
            val dt = if (lastTick > 0) ((now - lastTick) / 1000f).coerceAtMost(0.2f) else 0.033f
            lastTick = now
            if (playing) {
                val frame = AudioLevels.frame
                spectrum.step(frame.bands, frame.energy, (progress / 1000f * (BARS - 1)).roundToInt(), dt)
            }
            // Exponential ease toward the current bar: at dt = 0.033 s the factor is 1 − e^−0.79 ≈
            // 0.55, closing about half the gap each frame.
            tideCenter += (progress / 1000f * (BARS - 1) - tideCenter) * (1f - exp(-24f * dt))
            invalidate()
            queued = true
            // About 60 fps while dragging and about 30 fps during plain playback.
            postDelayed(this, if (dragging) 16L else 33L)
        }
    }

    private fun requestFrame() {
        // The queued flag keeps at most one tick pending; window focus is checked in the tick
        // itself.
        if (!queued && (playing || dragging) && isShown && ValueAnimator.areAnimatorsEnabled()) {
            queued = true
            post(tick)
        }
    }

    private fun stopFrames() {
        removeCallbacks(tick)
        queued = false
        lastTick = 0L
        spectrum.clear()
    }

    /**
     * Pressing fades the bubble in over 160 ms. Releasing fades it out over 420 ms and swings
     * tension back with a damped cosine that starts from its value at release.
     */
    private fun animateState(active: Boolean) {
        animator?.cancel()
        val startFade = fade
        val startTension = tension
        // With animations disabled the end state is applied at once, since no update listener
        // would run.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            fade = if (active) 1f else 0f; tension = 0f; invalidate(); return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (active) 160L else 420L
            addUpdateListener { va ->
                val t = va.animatedValue as Float
                fade = startFade + ((if (active) 1f else 0f) - startFade) * t
                // At t = 0.5 the factor is e^−3.5·cos 6 ≈ 0.029; t = 1 forces exactly 0.
                if (!active) tension = if (t >= 1f) 0f else startTension * exp(-7f * t) * cos(12f * t)
                invalidate()
            }
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val padX = 6f * d
        val widthPx = (width - padX * 2f).coerceAtLeast(1f)
        val now = SystemClock.uptimeMillis()
        // Example: durationMs 200000 and 400 ms since the last update add 0.002, which is 2 of
        // 1000 units, so the bar keeps moving between updates.
        val sincePacket = if (playing && !dragging && durationMs > 0 && progressAt > 0)
            (now - progressAt).coerceIn(0L, 400L).toFloat() / durationMs else 0f
        val visualProgress = (progress / 1000f + sincePacket)
            .coerceIn(0f, 1f)
        val current = (visualProgress * (BARS - 1)).roundToInt()
        val progressX = visualProgress * widthPx
        val centerY = height - 16f * d
        // Without animations the tick never runs, so the exact bar position replaces tideCenter.
        val displayTide = if (ValueAnimator.areAnimatorsEnabled()) tideCenter else progress / 1000f * (BARS - 1)
        // p is shared with the bubble drawing, so its shader, filter and style are reset each
        // frame.
        p.style = Paint.Style.FILL; p.shader = null; p.colorFilter = null
        // Resplandor bajo las gotas ya reproducidas y halo en la posición actual.
        for (i in 0..current) {
            // The spacing leaves 1.25 dp at each end, so bar 0 sits at padX + 1.25dp and bar 55 at
            // padX + widthPx − 1.25dp.
            val coreX = padX + d * 1.25f + i * (widthPx - d * 2.5f) / (BARS - 1)
            if (i < current) {
                drawAura(canvas, centerY, orangeGlow, coreX, barHeight(current, displayTide, i), 8f, 115)
            } else {
                drawAura(canvas, centerY, haloGlow, coreX, MAX_H, 18f, 105)
                drawAura(canvas, centerY, quartzGlow, coreX, MAX_H, 10f, 180)
            }
            if (i == current) break
        }
        // Gotas: blanca la actual, naranjas las reproducidas, translúcidas las pendientes.
        for (i in prismHeights.indices) {
            val visualH = barHeight(current, displayTide, i)
            val x = padX + d * 1.25f + i * (widthPx - d * 2.5f) / (BARS - 1)
            val width = if (i == current) d * 2.5f else d * 2f
            val height = visualH * d
            // 0x1fffffff is white at low alpha, used for bars not yet played.
            p.color = if (i == current) Color.WHITE else if (i < current) orange else 0x1fffffff
            canvas.drawRoundRect(x - width / 2f, centerY - height / 2f,
                x + width / 2f, centerY + height / 2f, d, d, p)
        }
        // Globo con la línea de letra que corresponde a la posición.
        val previewMs = durationMs.coerceAtLeast(0) * progress / 1000L
        // The bubble is skipped when it is effectively invisible or when the lyric text is blank.
        if (fade <= .01f) return
        val lyricLine = lyric(previewMs).second
        if (lyricLine.isBlank()) return
        p.shader = null; p.style = Paint.Style.FILL
        p.textSize = 11f * d
        // TextUtils.ellipsize runs only when the line or the view width changes; width here is the
        // view width.
        if (tooltipSource != lyricLine || tooltipWidth != width) {
            tooltipSource = lyricLine
            tooltipWidth = width
            tooltipPaint.set(p)
            tooltipText = TextUtils.ellipsize(lyricLine, tooltipPaint, width - 32f * d,
                TextUtils.TruncateAt.END).toString()
        }
        val text = tooltipText
        val textWidth = p.measureText(text) + 20f * d
        // Centres the bubble on the position and keeps a 1 dp margin at both edges. The
        // coerceAtLeast keeps the range valid when the bubble is wider than the view.
        val left = (padX + progressX - textWidth / 2f).coerceIn(d, (width - textWidth - d).coerceAtLeast(d))
        tooltipBounds.set(left, 2f * d, left + textWidth, 23f * d)
        p.color = Color.argb((220f * fade).toInt(), 30, 35, 29)
        canvas.drawRoundRect(tooltipBounds, 10f * d, 10f * d, p)
        p.color = Color.argb((255f * fade).toInt(), 246, 245, 238)
        // Subtracting half of ascent plus descent centres the text vertically in the bubble.
        canvas.drawText(text, left + 10f * d, tooltipBounds.centerY() - (p.ascent() + p.descent()) / 2f, p)
    }


    /**
     * Stretches the glow into a rect 2r + 4 dp wide and h + 2r + 4 dp tall, matching glow()'s
     * proportions when h and r match the bitmap's.
     */
    private fun drawAura(canvas: Canvas, centerY: Float, glow: Bitmap, x: Float, height: Float, radius: Float, alpha: Int) {
        glowPaint.alpha = alpha
        drawBounds.set(x - (radius + 2f) * d, centerY - (height / 2f + radius + 2f) * d,
            x + (radius + 2f) * d, centerY + (height / 2f + radius + 2f) * d)
        canvas.drawBitmap(glow, null, drawBounds, glowPaint)
    }

    /**
     * The current bar is always MAX_H. Played bars within 2.5 of displayTide gain (10 −
     * 3·distance) dp scaled by fade, so at distance 1 that is 7 dp.
     */
    private fun barHeight(nearest: Int, displayTide: Float, i: Int): Float {
        if (i == nearest) return MAX_H
        val proximity = abs(i - displayTide)
        val dynamic = if (playing && ValueAnimator.areAnimatorsEnabled()) spectrum.height(i, nearest, prismHeights[i]) else prismHeights[i]
        // Estela que se levanta detrás de la posición, atenuada con fade.
        val wake = if (i < nearest && proximity <= 2.5f) (10f - proximity * 3f).coerceAtLeast(0f) * fade else 0f
        return dynamic + wake
    }

    private fun move(x: Float) {
        val padX = 6f * d
        val widthPx = (width - padX * 2f).coerceAtLeast(1f)
        // x = padX maps to 0 and x = padX + widthPx maps to 1000; touches outside the bar clamp to
        // those ends.
        progress = (((x - padX) / widthPx) * 1000f).roundToInt().coerceIn(0, 1000)
        val n = lyric(durationMs.coerceAtLeast(0) * progress / 1000L).first
        // Vista previa de la posición mientras se arrastra.
        previewSeek(durationMs.coerceAtLeast(0) * progress / 1000L)
        // Ticks only when moving between two valid lines; the first move after touch down only
        // records cue.
        if (n >= 0 && cue >= 0 && n != cue) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        cue = n
    }

    /**
     * Returns true so accessibility clicks are reported as handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // tideCenter snaps to the position so the wake does not ease in from an old spot.
                dragging = true; tideCenter = progress / 1000f * (BARS - 1); pointer = e.getPointerId(0); touchY = e.y; cue = -1
                // Keeps scrolling parents from taking the gesture mid-drag.
                parent.requestDisallowInterceptTouchEvent(true)
                beginSeek(); animateState(true); move(e.x); requestFrame()
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                // The index is -1 once the tracked pointer is gone, and then the move is ignored.
                val index = e.findPointerIndex(pointer)
                if (index >= 0) {
                    // 0.28 of vertical travel: 50 px down gives 14 px, capped at 6dp.
                    tension = ((e.getY(index) - touchY) * .28f).coerceIn(-18f * d, 6f * d)
                    move(e.getX(index))
                }
            }
            MotionEvent.ACTION_UP -> if (dragging) { move(e.x); endDrag(true); performClick() }
            MotionEvent.ACTION_CANCEL -> if (dragging) endDrag(false)
            // Lifting the tracking finger while others stay down ends the drag without committing.
            MotionEvent.ACTION_POINTER_UP -> if (e.getPointerId(e.actionIndex) == pointer) endDrag(false)
        }
        return true
    }
    /**
     * dragging is cleared before finishSeek, so the loop stops at its next tick unless playback
     * continues.
     */
    private fun endDrag(commit: Boolean) {
        dragging = false; pointer = -1
        finishSeek(if (commit) progress else null); animateState(false)
        parent.requestDisallowInterceptTouchEvent(false)
    }
    init {
        isFocusable = true
        isClickable = true
        contentDescription = "Buscar en la canción"
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); requestFrame() }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) requestFrame() else stopFrames()
    }
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Before attachment isShown is not meaningful, so only attached views change the loop.
        if (isAttachedToWindow) if (isShown) requestFrame() else stopFrames()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.SeekBar"
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,
            0f, 1000f, progress.toFloat())
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
    }
    /**
     * Scroll steps are 50 units, 5%, and the progress setter clamps them, so 980 + 50 becomes
     * 1000. A set-progress call without args yields null and falls through to super.
     */
    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean {
        val target = when (action) {
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> args?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)?.toInt()
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> progress + 50
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> progress - 50
            else -> null
        }
        if (target != null) {
            beginSeek(); progress = target; finishSeek(progress); return true
        }
        return super.performAccessibilityAction(action, args)
    }
    // Si el usuario estaba arrastrando al quitar la vista hay que indicar el
    // final del seek para no dejar estados a medias.
    override fun onDetachedFromWindow() {
        stopFrames()
        animator?.cancel()
        // Ends an open drag without committing so the seek is not left half-done.
        if (dragging) { dragging = false; finishSeek(null) }
        super.onDetachedFromWindow()
    }
}
