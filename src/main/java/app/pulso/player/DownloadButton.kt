/*
 * Draws a download button whose icon and spoken state come from the merged states of its ids.
 * Tapping opens a five-second provisional progress window and passes the view to
 * DownloadMonitor.enqueue. The monitor then calls update with a state map, which merges the
 * states, ends the provisional window, and redraws. The view passes itself to
 * DownloadMonitor.attach and detach as the window changes, and calls refresh when it becomes
 * visible.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.ceil

/**
 * Acción de descarga: tocar encola la descarga y el estado se observa por id.
 */
class DownloadButton(c: Context, internal val ids: List<String>, private val label: String) : View(c) {
  /**
   * Converts dp to pixels. At density 2.0, the 44 dp minimum touch size becomes 88 px.
   */
  private val d = resources.displayMetrics.density
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var state = DownloadState()
  /**
   * Uptime deadline in milliseconds. While it lies in the future, taps are ignored and onDraw
   * shows the progress ring. Zero means no pending tap.
   */
  internal var pendingUntil = 0L
  internal var onStates: ((Map<String, DownloadState>) -> Unit)? = null

  init {
    minimumWidth = ceil(44f * d).toInt(); minimumHeight = ceil(44f * d).toInt()
    isClickable = true; isFocusable = true; contentDescription = label
    setOnClickListener {
      // Ignores the tap when the download is complete, already running, still pending, or has no
      // ids, so repeated taps within five seconds enqueue nothing.
      if (!state.complete && !state.active && pendingUntil <= SystemClock.uptimeMillis() && ids.isNotEmpty()) {
        // Progreso provisional hasta que el monitor informe el estado real.
        pendingUntil = SystemClock.uptimeMillis() + 5_000
        invalidate()
        DownloadMonitor.enqueue(this)
      }
    }
  }

  internal fun update(states: Map<String, DownloadState>) {
    // Duplicate ids count once, and an id missing from the map counts as a default DownloadState.
    val current = ids.distinct().map { states[it] ?: DownloadState() }
    val active = current.any { it.active }
    val complete = current.isNotEmpty() && current.all { it.complete }
    val failed = current.any { it.failed }
    // Mean of the per-id fractions: ids at 0.5 and 1.0 give 0.75.
    val fraction = if (current.isEmpty()) 0f else current.sumOf { it.fraction.toDouble() }.toFloat() / current.size
    val unknown = current.any { it.active && it.unknown }
    // The any check is needed because all on an empty filtered list returns true, which would mark
    // idle downloads as waiting.
    val waiting = current.any { it.active } && current.filter { it.active }.all { it.waiting }
    state = DownloadState(active, complete, failed, fraction, unknown, waiting)
    // Only a real active, complete or failed state ends the provisional window early. An idle
    // state leaves it running until its deadline.
    if (state.active || state.complete || state.failed) pendingUntil = 0
    val spoken = when {
      state.complete -> "Disponible sin conexión"
      state.waiting -> "En cola / esperando red"
      state.active && state.unknown -> "Descargando"
      state.active -> "Descargando ${(state.fraction * 100).toInt()} por ciento"
      state.failed -> "Descarga fallida, tocar para reintentar"
      else -> "Descargar audio"
    }
    contentDescription = "$label · $spoken"
    if (Build.VERSION.SDK_INT >= 30) stateDescription = spoken
    invalidate()
    // The callback receives the whole map, not only this button's ids.
    onStates?.invoke(states)
  }

  override fun onDraw(canvas: Canvas) {
    val cx = width / 2f; val cy = height / 2f; val r = 11f * d
    paint.shader = null; paint.strokeWidth = 1.8f * d; paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
    paint.style = Paint.Style.STROKE
    val activeOrWaiting = state.active || pendingUntil > SystemClock.uptimeMillis()
    if (activeOrWaiting || (state.fraction > 0f && !state.complete)) {
      paint.color = 0x30FFFFFF; canvas.drawCircle(cx, cy, r, paint)
      paint.color = PulsoUi.orange
      // Unknown or zero progress draws a fixed 32° arc. Otherwise 0.25 gives 90°, drawn clockwise
      // from the top at -90°.
      val sweep = if (state.unknown || state.fraction == 0f) 32f else 360f * state.fraction
      canvas.drawArc(cx - r, cy - r, cx + r, cy + r, -90f, sweep, false, paint)
    } else {
      paint.color = if (state.complete) PulsoUi.orange else PulsoUi.muted
      if (state.complete) { canvas.drawLine(cx - 6f * d, cy, cx - d, cy + 5f * d, paint); canvas.drawLine(cx - d, cy + 5f * d, cx + 7f * d, cy - 5f * d, paint) }
      else if (state.failed) { canvas.drawCircle(cx, cy, r, paint); canvas.drawLine(cx, cy - 5f * d, cx, cy + d, paint); canvas.drawPoint(cx, cy + 5f * d, paint) }
      else { canvas.drawLine(cx, cy - 8f * d, cx, cy + 4f * d, paint); canvas.drawLine(cx - 5f * d, cy - d, cx, cy + 4f * d, paint); canvas.drawLine(cx + 5f * d, cy - d, cx, cy + 4f * d, paint); canvas.drawLine(cx - 8f * d, cy + 9f * d, cx + 8f * d, cy + 9f * d, paint) }
    }
    // The focus ring is drawn at 18 dp, outside the 11 dp icon circle.
    if (isFocused) { paint.color = PulsoUi.white; canvas.drawCircle(cx, cy, 18f * d, paint) }
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info); info.className = "android.widget.Button"
    // Progress is exposed as a 0 to 1 range only while the download is active.
    if (state.active) info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT, 0f, 1f, state.fraction))
  }

  override fun onAttachedToWindow() { super.onAttachedToWindow(); DownloadMonitor.attach(this) }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE && isAttachedToWindow) DownloadMonitor.refresh()
  }

  /**
   * Detaches from the monitor before the view's own teardown.
   */
  override fun onDetachedFromWindow() { DownloadMonitor.detach(this); super.onDetachedFromWindow() }
}
