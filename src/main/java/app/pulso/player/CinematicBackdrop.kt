/*
 * Draws a decorative full-size backdrop for the player. A layer holding the artwork and an
 * inflated video PlayerView is either blurred or driven by a liquid warp, and a dark gradient
 * scrim covers it. The layer is scaled up by 16% so that its drift and tilt do not expose its
 * edges. update takes its motion from the uptime clock rather than stored state, so each call
 * places the layer for the current moment.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import kotlin.math.cos
import kotlin.math.sin

class CinematicBackdrop(c: Context) : FrameLayout(c) {
    private val layer = FrameLayout(c)
    private val art = ImageView(c).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    val video: PlayerView = LayoutInflater.from(c).inflate(R.layout.cinema_video, layer, false) as PlayerView
    /**
     * The "!" starting value makes the first update with any other artwork string load the image.
     */
    private var source = "!"
    /**
     * The warp exists only on API 33 and above. Whether it is null also decides below whether the
     * plain blur is used.
     */
    private val liquid = if (Build.VERSION.SDK_INT >= 33) LiquidWarp(layer) else null
    init {
        // The whole backdrop, including the video view, is hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        clipChildren = true
        layer.addView(art, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); layer.addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(layer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); layer.scaleX = 1.16f; layer.scaleY = 1.16f
        // Plain blur only where the liquid warp effect is unavailable
        if (Build.VERSION.SDK_INT >= 31 && liquid == null) layer.setRenderEffect(RenderEffect.createBlurEffect(PulsoUi.dp(c, 16).toFloat(), PulsoUi.dp(c, 16).toFloat(), Shader.TileMode.CLAMP))
        addView(View(c).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xA008110D.toInt(), 0x8A080F0B.toInt(), 0xD008100C.toInt())) }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
    fun update(artwork: String, showVideo: Boolean, playing: Boolean) {
        // Nothing changes while the view is detached, hidden or without window focus, so artwork
        // loads and motion pause there.
        if (!isAttachedToWindow || !isShown || !hasWindowFocus()) return
        if (source != artwork) { source = artwork; Artwork.load(art, artwork) }
        video.visibility = if (showVideo) View.VISIBLE else View.GONE
        if (playing && ValueAnimator.areAnimatorsEnabled()) {
            // The phase grows by one every 4.2 seconds. X drifts up to 2.5% of the width (27px at
            // 1080px wide), Y drifts up to 1.8% of the height at 0.73 speed, and rotation swings
            // up to 1.4 degrees at half speed.
            val phase = SystemClock.uptimeMillis() / 4200.0
            layer.translationX = (sin(phase) * width * 0.025).toFloat()
            layer.translationY = (cos(phase * 0.73) * height * 0.018).toFloat()
            layer.rotation = (sin(phase * 0.5) * 1.4).toFloat()
            if (Build.VERSION.SDK_INT >= 33) liquid?.frame(phase.toFloat())
        }
    }
}
