package app.pulso.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.View

/**
 * # tarjeta de género — gradiente + patrón + número gigante.
 *
 * poster generado: gradiente diagonal hacia el color base del género, un patrón de líneas tenues
 * (anillos/barras/placas según el índice) y el número del género como marca de agua grande. encima,
 * una etiqueta mono en naranja, el título en una línea y el subtítulo recortado con elipsis.
 *
 * todo se dibuja dentro de un recorte de esquinas redondeadas que se recalcula al cambiar el tamaño.
 */
class GenreCard(
    c: Context,
    private val title: String,     // "CUMBIA: SONIDO TROPICAL"
    private val index: Int,        // 0-based; el color base se repite cada 6
) : View(c) {

    /**
     * With no ':', heading is the whole title and sub is empty.
     */
    private val heading = title.substringBefore(":")
    private val sub = title.substringAfter(":", "").trim()

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // TextPaint propio para el ellipsize; toma el estado de `p` justo antes de usarlo.
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()
    private val clipPath = Path()
    private val patternRect = RectF()
    private var gradient: LinearGradient? = null
    private var lastW = -1f
    private var lastH = -1f
    private val gradientColors = intArrayOf(0xFF111912.toInt(), BASES[index % BASES.size])
    private val sansBlack: Typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
    private val sansMedium: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    init {
        // se lee y enfoca como elemento pulsable con su título
        contentDescription = title
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val d = resources.displayMetrics.density
        if (w <= 0 || h <= 0) return
        // The gradient and the rounded clip depend only on size, so they are rebuilt only when it
        // changes. The objects are reused so onDraw allocates nothing per frame.
        if (w != lastW || h != lastH || gradient == null) {
            lastW = w; lastH = h
            gradient = LinearGradient(0f, h, w, 0f, gradientColors, null, Shader.TileMode.CLAMP)
            bounds.set(0f, 0f, w, h)
            clipPath.rewind()
            clipPath.addRoundRect(bounds, 22f * d, 22f * d, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clipPath)

        // gradiente diagonal, esquina inferior izquierda → superior derecha
        p.style = Paint.Style.FILL
        p.shader = gradient
        canvas.drawRect(bounds, p)
        // Clears the shader; otherwise the pattern and text would paint with the gradient instead
        // of `p.color`.
        p.shader = null

        // patrón tenue (el índice elige la variante) — anclado arriba a la derecha
        canvas.save()
        canvas.translate(w * 0.78f, h * 0.30f)
        // Each index tilts the pattern 11° more: index 0 is -24°, index 1 is -13°.
        canvas.rotate(-24f + index * 11)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.1f * d
        p.color = 0x65E5EDCD
        // The pattern cycles every 3 indices and the base colour every 6, so a colour/pattern pair
        // repeats every 6 cards.
        when (index % 3) {
            0 -> { // anillos concéntricos (los "discos")
                for (i in 1..9) canvas.drawCircle(0f, 0f, (10 + i * 9) * d, p)
            }
            1 -> { // barras inclinadas
                // The lines run from -h to h, longer than the card, and the outer clip trims them.
                for (i in -6..6) canvas.drawLine(i * 13f * d, -h, i * 13f * d + h, h, p)
            }
            else -> { // placas concéntricas redondeadas
                for (i in 0..8) {
                    val s = (12 + i * 13) * d
                    patternRect.set(-s, -s, s, s)
                    canvas.drawRoundRect(patternRect, 7f * d, 7f * d, p)
                }
            }
        }
        canvas.restore()

        // número del género como marca de agua blanca tenue
        p.style = Paint.Style.FILL
        p.color = 0x18_FFFFFF
        p.typeface = sansBlack
        p.textSize = 104f * d
        canvas.drawText("0${index + 1}", w * 0.10f, h * 0.89f, p)

        // etiqueta mono en naranja
        p.color = PulsoUi.orange
        p.textSize = 9f * d
        p.typeface = Typeface.MONOSPACE
        canvas.drawText("CH / 0${index + 1}", 16f * d, 25f * d, p)

        // título + subtítulo, una línea cada uno
        p.color = PulsoUi.white
        p.textSize = 19f * d
        p.typeface = sansBlack
        // ajuste a UNA línea: mide el título y achica la letra en proporción para que quepa en el ancho
        val hw = w - 32f * d
        val measured = p.measureText(heading).coerceAtLeast(1f)
        // Shrinks the text in proportion and never enlarges it. With d=2 and w=400: hw=336; a
        // heading measuring 420 at size 38 becomes 38×336/420 ≈ 30.4. measureText is at least 1,
        // so an empty heading cannot divide by zero.
        p.textSize = minOf(19f * d, (hw / measured) * p.textSize)
        canvas.drawText(heading, 16f * d, h - 42f * d, p)
        p.typeface = sansMedium
        p.textSize = 11f * d
        // Copies size and typeface so ellipsize measures the subtitle exactly as it is drawn.
        textPaint.set(p)   // el ellipsize usa el estado actual de p
        val ellipsizedSub = TextUtils.ellipsize(sub, textPaint, (w - 32f * d).coerceAtLeast(1f), TextUtils.TruncateAt.END)
        canvas.drawText(ellipsizedSub.toString(), 16f * d, h - 22f * d, p)

        canvas.restore()
    }

    companion object {
        // colores base, elegidos por índice de género
        private val BASES = intArrayOf(
            0xFF494C2C.toInt(),
            0xFF383F3A.toInt(),
            0xFF75472D.toInt(),
            0xFF263D3C.toInt(),
            0xFF514230.toInt(),
            0xFF303B4C.toInt(),
        )
    }
}
