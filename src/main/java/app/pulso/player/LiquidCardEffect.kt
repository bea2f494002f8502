/*
 * Builds and drives a WaterEffect only on API 33 or newer; elsewhere frame does nothing.
 */
package app.pulso.player

import android.os.Build
import android.view.View

class LiquidCardEffect(private val target: View, private val blurDp: Int) {
    private val shader = if (Build.VERSION.SDK_INT >= 33) WaterEffect(target, blurDp) else null
    fun frame(x: Float, y: Float) { if (Build.VERSION.SDK_INT >= 33) shader?.frame(x, y) }
}
