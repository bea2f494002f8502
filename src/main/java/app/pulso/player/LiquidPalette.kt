/*
 * Caches the palette colors and holo amount taken from preferences. refresh reports whether either
 * changed, so callers rebuild shaders only then.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Color

class LiquidPalette(context: Context) {
    private val prefs = Library(context).prefs
    var key = ""
        private set
    var amount = 0.55f
        private set
    var colors = IntArray(0)
        private set

    init {
        refresh()
    }

    fun refresh(): Boolean {
        val nextKey = prefs.getString("liquidPalette", "holo") ?: "holo"
        // The stored amount is clamped to 0..1.
        val nextAmount = prefs.getFloat("liquidHolo", 0.55f).coerceIn(0f, 1f)
        // With colors still empty, the first call from init always loads, even when the stored
        // values equal the defaults.
        if (nextKey == key && nextAmount == amount && colors.isNotEmpty()) return false
        key = nextKey
        amount = nextAmount
        // Any key other than brand falls back to the holo list. That list repeats its first color
        // at the end, so a sweep gradient closes without a seam.
        val source = if (key == "brand") {
            listOf("#FF7A30", "#99AC75", "#F4F2E8", "#A6B39D", "#232B23")
        } else {
            listOf("#86D9EF", "#B6A1EF", "#FFA8D4", "#AAE5BD", "#FF7A30", "#86D9EF")
        }
        colors = source.map(Color::parseColor).toIntArray()
        return true
    }
}
