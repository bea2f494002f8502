/*
 * Draws a two-tab bar whose selected tab is fixed at construction by downloads. Clicking a tab
 * only reports it through select and does not change this view, so a new selection needs a new
 * HomeTabs. The second label is the downloads tab. onDraw paints a rounded background, a gradient
 * highlight over the selected half and an orange underline beneath it.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class HomeTabs(
    c: Context,
    private val downloads: Boolean,
    select: (Boolean) -> Unit
) : LinearLayout(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        // LinearLayout skips onDraw by default; this flag lets the custom background and highlight
        // draw.
        setWillNotDraw(false)
        orientation = HORIZONTAL
        minimumHeight = PulsoUi.dp(c, 52)
        listOf("Tu música", "Descargas").forEachIndexed { i, label ->
            val downloadTab = i == 1
            // downloadTab == downloads marks index 1 as selected when downloads is true, and index
            // 0 otherwise.
            val selected = downloadTab == downloads
            val text = TextView(c).apply {
                this.text = label
                textSize = 14.5f
                gravity = Gravity.CENTER
                setTextColor(if (selected) PulsoUi.white else PulsoUi.muted)
                contentDescription = "Inicio: $label"
                isSelected = selected
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isClickable = true
                isFocusable = true
                setOnClickListener { select(downloadTab) }
            }
            // Zero width with weight 1 splits the bar into equal halves, which onDraw's w = width
            // / 2 relies on.
            addView(text, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val w = width / 2f
        paint.style = Paint.Style.FILL
        paint.color = 0x18050906
        canvas.drawRoundRect(0f, 3f * density, width.toFloat(), height - 3f * density, 16f * density, 16f * density, paint)

        val left = if (downloads) w else 0f
        paint.shader = LinearGradient(
            0f,
            6f * density,
            0f,
            height.toFloat(),
            intArrayOf(0x1CDAE1D4, 0x0ED2DECA),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(left + 3f * density, 6f * density, left + w - 3f * density, height - 6f * density, 13f * density, 13f * density, paint)
        // The shader is cleared because it would otherwise override paint.color for the underline
        // drawn next with the same Paint.
        paint.shader = null

        paint.color = PulsoUi.orange
        // The underline spans the middle 52% of the selected half, from 0.24 to 0.76 of w, and
        // sits 2 to 5 dp above the bottom.
        canvas.drawRoundRect(left + w * 0.24f, height - 5f * density, left + w * 0.76f, height - 2f * density, 2f * density, 2f * density, paint)
    }
}
