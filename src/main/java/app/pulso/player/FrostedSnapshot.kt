package app.pulso.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/**
 * # Captura el fondo y le aplica un desenfoque.
 *
 * copia el árbol de vistas actual a un *bitmap* pequeño (escala 1/8) y le aplica un
 * **desenfoque de caja separable iterado** (3 pasadas horizontal + vertical, que
 * aproximan un desenfoque gaussiano) sin librerías.
 */
object FrostedSnapshot {

    /** captura [view] (toda la jerarquía) y devuelve el bitmap ya emborronado. */
    fun capture(view: View): Bitmap {
        // One eighth of the view size, at least 1 pixel per side: a 1080×2400 view gives a 135×300
        // bitmap, which makes the blur much cheaper.
        val w = (view.width / 8).coerceAtLeast(1)
        val h = (view.height / 8).coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Scales the full view down into the small bitmap. Each side is at least 1, so a view of
        // zero size cannot divide by zero.
        canvas.scale(w / view.width.coerceAtLeast(1).toFloat(), h / view.height.coerceAtLeast(1).toFloat())
        view.draw(canvas)
        blurInPlace(bmp, radius = 6, passes = 3)
        return bmp
    }

    /** desenfoque de caja separable en pases alternos: lectura desde [a], escritura en [b], y al final se vuelca a [bmp]. */
    private fun blurInPlace(bmp: Bitmap, radius: Int, passes: Int) {
        val w = bmp.width
        val h = bmp.height
        var a = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        var b = IntArray(w * h)
        val div = 2 * radius + 1

        // Clamps i to 0..length-1, so positions past either end repeat the edge pixel instead of
        // reading outside the row or column.
        fun index(isHorizontal: Boolean, length: Int, across: Int, i: Int): Int =
            if (isHorizontal) across * w + i.coerceIn(0, length - 1) else i.coerceIn(0, length - 1) * w + across

        // `horizontal`: a lo largo de la fila; si no, a lo largo de la columna. lee de [src], escribe en [dst].
        fun pass(src: IntArray, dst: IntArray, horizontal: Boolean) {
            val length = if (horizontal) w else h
            val across = if (horizontal) h else w
            for (t in 0 until across) {
                // Starts the window sum for i = 0. With clamping, the edge pixel counts radius+1
                // times.
                var sa = 0; var sr = 0; var sg = 0; var sb = 0
                for (k in -radius..radius) {
                    val px = src[index(horizontal, length, t, k)]
                    sa += px ushr 24 and 0xFF
                    sr += px ushr 16 and 0xFF
                    sg += px ushr 8 and 0xFF
                    sb += px and 0xFF
                }
                // Sliding window: after writing pixel i, drop i-radius and add i+radius+1, so each
                // output costs O(1) whatever the radius. A channel sum is at most 13×255, and
                // sum/div stays ≤ 255, so channels never spill into each other.
                for (i in 0 until length) {
                    dst[index(horizontal, length, t, i)] =
                        (sa / div shl 24) or (sr / div shl 16) or (sg / div shl 8) or (sb / div)
                    val out = src[index(horizontal, length, t, i - radius)]
                    val inn = src[index(horizontal, length, t, i + radius + 1)]
                    sa += (inn ushr 24 and 0xFF) - (out ushr 24 and 0xFF)
                    sr += (inn ushr 16 and 0xFF) - (out ushr 16 and 0xFF)
                    sg += (inn ushr 8 and 0xFF) - (out ushr 8 and 0xFF)
                    sb += (inn and 0xFF) - (out and 0xFF)
                }
            }
        }

        // Swaps after every one-dimensional pass so `a` always holds the latest result. Stale data
        // in `b` is harmless because each pass writes every element of dst.
        repeat(passes) {
            pass(a, b, true)   // horizontal: lee a, escribe b
            var t = a; a = b; b = t
            pass(a, b, false)  // vertical: lee a, escribe b
            t = a; a = b; b = t
        }
        bmp.setPixels(a, 0, w, 0, 0, w, h)
    }
}
