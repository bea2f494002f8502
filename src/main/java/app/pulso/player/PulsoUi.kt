/*
 * Builds the player's views in code: a small dark palette, rounded and gradient drawables, text,
 * layout and button factories, and Glyph, a View that draws named icons by hand. Each factory
 * takes a Context and returns a configured view, and dp converts density-independent sizes to
 * pixels for every size they set. icon wraps a Glyph in a ripple over a rounded surface, and
 * playButton and shuffleButton then replace that background and set the tint. Glyph redraws from
 * its glyph, tint and badge fields on each onDraw, reusing one Paint, Path and RectF across draws.
 */
package app.pulso.player

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.min

object PulsoUi {
  val bg = Color.rgb(13, 17, 13)
  val panel = Color.rgb(35, 43, 35)
  val white = Color.rgb(244, 242, 232)
  val muted = Color.rgb(166, 179, 157)
  val orange = Color.rgb(255, 122, 48)
  val olive = Color.rgb(153, 172, 117)

  /**
   * Multiplies density by n and truncates toward zero, e.g. density 2.75 and n 46 give 126.5,
   * which becomes 126 pixels.
   */
  fun dp(c: Context, n: Int) = (c.resources.displayMetrics.density * n).toInt()

  /**
   * radius is used as raw pixels, so callers pass dp values; the 1-pixel stroke uses a colour with
   * alpha 0x30.
   */
  fun surface(color: Int = panel, radius: Int = 22) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = radius.toFloat()
    setStroke(1, 0x304F6146)
  }

  /**
   * Three-stop diagonal gradient from top-left to bottom-right, with bg as the middle stop.
   */
  fun background() = GradientDrawable(
    GradientDrawable.Orientation.TL_BR,
    intArrayOf(0xFF283322.toInt(), bg, 0xFF131913.toInt())
  )

  /**
   * size goes through the TextView textSize setter, so it is read as sp; bold switches to the
   * medium-weight font family rather than a bold style.
   */
  fun text(c: Context, s: String, size: Int = 14, color: Int = white, bold: Boolean = false) = TextView(c).apply {
    text = s
    textSize = size.toFloat()
    setTextColor(color)
    if (bold) {
      typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    setPadding(0, dp(c, 4), 0, dp(c, 4))
  }

  /**
   * Builds on text at 10sp in muted, then overrides the typeface; letterSpacing is measured in
   * ems.
   */
  fun mono(c: Context, s: String) = text(c, s, 10, muted).apply {
    typeface = Typeface.MONOSPACE
    letterSpacing = 0.16f
  }

  fun column(c: Context) = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
  fun row(c: Context) = LinearLayout(c).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
  }

  /**
   * accent gives an orange fill with dark text; otherwise the fill is a faint colour with alpha
   * 0x18 and the text is white. With a null mask, the ripple is confined by its content drawable.
   */
  fun button(c: Context, s: String, accent: Boolean = false, action: () -> Unit) = Button(c).apply {
    text = s
    isAllCaps = false
    textSize = 13f
    setTextColor(if (accent) bg else white)
    background = RippleDrawable(
      ColorStateList.valueOf(0x22FFFFFF),
      surface(if (accent) orange else 0x182C3828, dp(c, 10)),
      null
    )
    // minHeight belongs to TextView and minimumHeight to View, and both take part in measuring, so
    // both are set to 46dp.
    minHeight = dp(c, 46)
    minimumHeight = dp(c, 46)
    setPadding(dp(c, 14), 0, dp(c, 14), 0)
    setOnClickListener { action() }
  }

  /**
   * The corner radius is dp(size), at least half the side, so the surface draws as a circle. The
   * layout params assume a LinearLayout parent.
   */
  fun icon(c: Context, name: String, label: String, size: Int = 48, accent: Boolean = false, action: () -> Unit) =
    Glyph(c, name, if (accent) bg else white).apply {
      contentDescription = label
      isFocusable = true
      isClickable = true
      layoutParams = LinearLayout.LayoutParams(dp(c, size), dp(c, size))
      background = RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF),
        surface(if (accent) orange else Color.TRANSPARENT, dp(c, size)),
        null
      )
      setOnClickListener { action() }
    }

  /**
   * Replaces icon's ripple background with a plain orange circle, so there is no ripple, and sets
   * the tint to bg because icon was built without accent. size / 2 is integer division, so 49
   * gives 24.
   */
  fun playButton(c: Context, label: String = "Reproducir", size: Int = 48, action: () -> Unit) =
    icon(c, "play", label, size, action = action).apply {
      tint = bg
      background = surface(orange, dp(c, size / 2))
    }

  /**
   * Same pattern as playButton, drawing the mix glyph on a panel-coloured circle with a white
   * tint.
   */
  fun shuffleButton(c: Context, label: String = "Reproducción aleatoria", size: Int = 48, action: () -> Unit) =
    icon(c, "mix", label, size, action = action).apply {
      tint = white
      background = surface(panel, dp(c, size / 2))
    }

  /**
   * glyph, tint and badge are only read inside onDraw, so changing them shows on the next redraw.
   */
  class Glyph(c: Context, var glyph: String, var tint: Int) : View(c) {
    /**
     * Last tint applied to brandGlyph; null means it was never tinted, so the first heart draw
     * always tints.
     */
    private var brandTint: Int? = null
    var badge = ""
    /**
     * This one Paint draws every shape and the badge. onDraw changes its style, colour, typeface
     * and size, so each draw first resets colour and style.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = tint
      strokeWidth = 1.7f
      strokeCap = Paint.Cap.ROUND
      strokeJoin = Paint.Join.ROUND
    }
    private val tempPath = Path()
    private val tempRect = RectF()
    private val badgeTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /**
     * Loaded on the first heart draw. mutate keeps setTint from affecting other users of the same
     * drawable. The bounds are in 24-unit grid space and extend 10 units past each edge, so the
     * drawable spans 44 units.
     */
    private val brandGlyph by lazy {
      c.getDrawable(R.drawable.ic_chetukify_monochrome)!!.mutate().apply {
        setBounds(-10, -10, 34, 34)
      }
    }

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)

      fun line(a: Float, b: Float, c: Float, d: Float) = canvas.drawLine(a, b, c, d, p)

      fun arc(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float) {
        tempRect.set(l, t, r, b)
        canvas.drawArc(tempRect, start, sweep, false, p)
      }

      fun oval(l: Float, t: Float, r: Float, b: Float) {
        tempRect.set(l, t, r, b)
        canvas.drawOval(tempRect, p)
      }

      // Takes x,y pairs: the first pair is moveTo and the rest are lineTo. It needs an even count
      // of at least two values, or the indexing runs past the array.
      fun path(vararg xy: Float) {
        tempPath.rewind()
        tempPath.moveTo(xy[0], xy[1])
        for (index in 2 until xy.size step 2) {
          tempPath.lineTo(xy[index], xy[index + 1])
        }
        canvas.drawPath(tempPath, p)
      }

      // Badge drawing leaves the colour set to bg, so the tint is restored here.
      p.color = tint
      canvas.save()
      // Glyphs are drawn on a 24x24 grid, centred and scaled to 48% of the view
      val side = min(width, height) * 0.48f
      canvas.translate((width - side) / 2f, (height - side) / 2f)
      canvas.scale(side / 24f, side / 24f)
      // Stroke is the default; filled glyphs switch the style for their own shapes.
      p.style = Paint.Style.STROKE
      when (glyph) {
        "home" -> {
          path(3f, 11f, 12f, 3f, 21f, 11f)
          path(5f, 10f, 5f, 21f, 10f, 21f, 10f, 15f, 14f, 15f, 14f, 21f, 19f, 21f, 19f, 10f)
        }
        "search" -> {
          canvas.drawCircle(10f, 10f, 7f, p)
          line(15f, 15f, 21f, 21f)
        }
        "library" -> {
          canvas.drawRoundRect(3f, 4f, 9f, 21f, 1f, 1f, p)
          line(13f, 4f, 13f, 21f)
          line(17f, 4f, 21f, 20f)
        }
        "image" -> {
          canvas.drawRoundRect(2f, 3f, 22f, 21f, 3f, 3f, p)
          canvas.drawCircle(8f, 8f, 1.5f, p)
          path(3f, 17f, 9f, 12f, 13f, 16f, 17f, 11f, 21f, 16f)
        }
        "queue" -> {
          line(3f, 5f, 21f, 5f)
          line(3f, 11f, 21f, 11f)
          line(3f, 17f, 13f, 17f)
          path(18f, 15f, 22f, 18f, 18f, 21f)
        }
        "play" -> {
          p.style = Paint.Style.FILL
          canvas.drawPath(playPath, p)
        }
        "pause" -> {
          p.style = Paint.Style.FILL
          canvas.drawRoundRect(6f, 4f, 10f, 20f, 1f, 1f, p)
          canvas.drawRoundRect(15f, 4f, 19f, 20f, 1f, 1f, p)
        }
        "previous", "next" -> {
          // Mirrors the canvas about x = 12, so the next arrow and bar are drawn reversed.
          if (glyph == "previous") {
            canvas.translate(24f, 0f)
            canvas.scale(-1f, 1f)
          }
          p.style = Paint.Style.FILL
          canvas.drawPath(nextPath, p)
          canvas.drawRect(18f, 5f, 20f, 19f, p)
        }
        "fullscreen" -> {
          canvas.drawPath(fullscreenPath, p)
        }
        "pip" -> {
          canvas.drawRoundRect(2f, 4f, 22f, 20f, 2f, 2f, p)
          p.style = Paint.Style.FILL
          canvas.drawRoundRect(12f, 11f, 20f, 18f, 1f, 1f, p)
        }
        "mix" -> {
          path(3f, 6f, 7f, 6f, 17f, 18f, 21f, 18f)
          path(3f, 18f, 7f, 18f, 17f, 6f, 21f, 6f)
          path(18f, 3f, 21f, 6f, 18f, 9f)
        }
        "trash" -> {
          path(5f, 7f, 6f, 21f, 18f, 21f, 19f, 7f)
          line(3f, 6f, 21f, 6f)
          path(8f, 6f, 8f, 3f, 16f, 3f, 16f, 6f)
          line(10f, 10f, 10f, 17f)
          line(14f, 10f, 14f, 17f)
        }
        "download" -> {
          line(12f, 3f, 12f, 16f)
          path(7f, 11f, 12f, 16f, 17f, 11f)
          path(4f, 17f, 4f, 21f, 20f, 21f, 20f, 17f)
        }
        "share" -> {
          canvas.drawCircle(5f, 12f, 3f, p)
          canvas.drawCircle(19f, 5f, 3f, p)
          canvas.drawCircle(19f, 19f, 3f, p)
          line(8f, 10.5f, 16f, 6.5f)
          line(8f, 13.5f, 16f, 17.5f)
        }
        "user" -> {
          canvas.drawCircle(12f, 7f, 4f, p)
          arc(3f, 13f, 21f, 28f, 180f, 180f)
        }
        "info" -> {
          canvas.drawCircle(12f, 12f, 9f, p)
          p.style = Paint.Style.FILL
          canvas.drawCircle(12f, 7.5f, 1.2f, p)
          p.style = Paint.Style.STROKE
          line(12f, 11f, 12f, 16.5f)
        }
        "lyrics" -> {
          canvas.drawRoundRect(2f, 3f, 22f, 21f, 3f, 3f, p)
          line(6f, 8f, 18f, 8f)
          line(6f, 12f, 15f, 12f)
          line(6f, 16f, 12f, 16f)
        }
        "more" -> {
          p.style = Paint.Style.FILL
          canvas.drawCircle(5f, 12f, 1.6f, p)
          canvas.drawCircle(12f, 12f, 1.6f, p)
          canvas.drawCircle(19f, 12f, 1.6f, p)
        }
        "plus" -> {
          line(12f, 4f, 12f, 20f)
          line(4f, 12f, 20f, 12f)
        }
        "video" -> {
          canvas.drawRoundRect(2f, 4f, 22f, 20f, 2f, 2f, p)
          path(10f, 8f, 16f, 12f, 10f, 16f, 10f, 8f)
        }
        "audio" -> {
          arc(4f, 3f, 20f, 19f, 180f, 180f)
          canvas.drawRoundRect(3f, 11f, 7f, 21f, 2f, 2f, p)
          canvas.drawRoundRect(17f, 11f, 21f, 21f, 2f, 2f, p)
        }
        "boliche" -> {
          arc(3f, 6f, 21f, 22f, 180f, 180f)
          path(3f, 15f, 7f, 13f, 12f, 16f, 17f, 13f, 21f, 15f)
          path(5f, 19f, 9f, 17.5f, 15f, 20f, 19f, 18.5f)
        }
        "previa" -> {
          path(13f, 2.5f, 5.5f, 13f, 11.5f, 13f, 10.5f, 21.5f, 18.5f, 11f, 12.5f, 11f, 13f, 2.5f)
        }
        "visual" -> {
          canvas.drawCircle(12f, 12f, 9f, p)
          oval(3f, 8f, 21f, 16f)
          line(12f, 3f, 12f, 21f)
        }
        "history" -> {
          arc(4f, 4f, 21f, 21f, -90f, 300f)
          path(2f, 5f, 3f, 11f, 9f, 10f)
          path(12f, 7f, 12f, 13f, 16f, 15f)
        }
        "back" -> {
          path(13f, 5f, 6f, 12f, 13f, 19f)
          line(6f, 12f, 21f, 12f)
        }
        "down" -> {
          path(5f, 8f, 12f, 15f, 19f, 8f)
        }
        "auto" -> {
          path(4f, 20f, 12f, 3f, 20f, 20f)
          line(7f, 14f, 17f, 14f)
        }
        "refresh" -> {
          arc(4f, 4f, 20f, 20f, -60f, 300f)
          path(15f, 3f, 21f, 4f, 20f, 10f)
        }
        "edit" -> {
          path(4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f, 3f, 21f, 4f, 16f)
          line(14f, 6f, 18f, 10f)
        }
        "heart", "heartFilled" -> {
          // Re-tint the brand drawable only when the tint has changed
          if (brandTint != tint) {
            brandGlyph.setTint(tint)
            brandTint = tint
          }
          brandGlyph.draw(canvas)
        }
        else -> {
          // Fallback for unmatched names: five bars at x = 4, 8, 12, 16 and 20, centred on y = 12.
          // For example, index 1 runs from y 6 to 18 at x = 8.
          val heights = floatArrayOf(6f, 12f, 6f, 12f, 6f)
          for (index in heights.indices) {
            line(
              4f + index * 4f,
              12f - heights[index] / 2f,
              4f + index * 4f,
              12f + heights[index] / 2f
            )
          }
        }
      }
      // Restoring before the badge means the badge uses view pixels, not the 24-unit grid.
      canvas.restore()
      if (badge.isNotBlank()) {
        p.style = Paint.Style.FILL
        p.color = orange
        // The badge box covers the lower right; on a 144-pixel square it spans x 79.2 to 141.1 and
        // y 82.1 to 136.8.
        tempRect.set(width * 0.55f, height * 0.57f, width * 0.98f, height * 0.95f)
        canvas.drawRoundRect(tempRect, height * 0.1f, height * 0.1f, p)
        p.color = bg
        p.typeface = badgeTypeface
        p.textSize = height * 0.2f
        p.textAlign = Paint.Align.CENTER
        // ascent is negative, so subtracting half of ascent plus descent from centerY places the
        // baseline so the text is centred vertically.
        canvas.drawText(
          badge,
          tempRect.centerX(),
          tempRect.centerY() - (p.ascent() + p.descent()) / 2f,
          p
        )
        // Only the alignment is reset here; style and colour are set again at the start of the
        // next onDraw.
        p.textAlign = Paint.Align.LEFT
      }
    }

    companion object {
      /**
       * Built once in grid coordinates and shared by all Glyph instances.
       */
      private val playPath = Path().apply {
        moveTo(7f, 4f)
        lineTo(21f, 12f)
        lineTo(7f, 20f)
        close()
      }
      private val nextPath = Path().apply {
        moveTo(4f, 5f)
        lineTo(17f, 12f)
        lineTo(4f, 19f)
        close()
      }
      /**
       * Four separate moveTo subpaths make open corner brackets, which are drawn with the stroke
       * style.
       */
      private val fullscreenPath = Path().apply {
        moveTo(9f, 3f); lineTo(3f, 3f); lineTo(3f, 9f)
        moveTo(15f, 3f); lineTo(21f, 3f); lineTo(21f, 9f)
        moveTo(3f, 15f); lineTo(3f, 21f); lineTo(9f, 21f)
        moveTo(15f, 21f); lineTo(21f, 21f); lineTo(21f, 15f)
      }
    }
  }
}
