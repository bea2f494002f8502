/*
 * Sizes a video to fill a width × height box at its aspect, enlarged by 2.5%; an invalid aspect
 * falls back to 16:9.
 */
package app.pulso.player

import kotlin.math.ceil
import kotlin.math.max

internal object VideoCoverGeometry {
    fun cover(width: Int, height: Int, sourceAspect: Float): Pair<Int, Int> {
        val aspect = sourceAspect.takeIf { it.isFinite() && it > 0f } ?: 16f / 9f
        val coverWidth = max(width.toFloat(), height * aspect) * 1.025f
        return ceil(coverWidth).toInt().coerceAtLeast(1) to ceil(coverWidth / aspect).toInt().coerceAtLeast(1)
    }
}
