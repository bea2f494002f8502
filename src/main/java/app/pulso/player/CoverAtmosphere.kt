package app.pulso.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * An ambient layer: a heavily blurred, dimmed rendering of the current
 * artwork under a darkening gradient.
 */
internal class CoverAtmosphere(c: Context) : FrameLayout(c) {
    private val image = ImageView(c).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        alpha = 0.4f
        scaleX = 1.18f
        scaleY = 1.18f
        if (Build.VERSION.SDK_INT >= 31) setRenderEffect(RenderEffect.createBlurEffect(PulsoUi.dp(c, 42).toFloat(), PulsoUi.dp(c, 42).toFloat(), Shader.TileMode.CLAMP))
    }
    private var last: Bitmap? = null
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        clipChildren = true
        addView(image, LayoutParams(-1, -1))
        // Dimming gradient over the blurred artwork.
        addView(View(c).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x650D110D, 0x8A0D110D.toInt(), 0xDC0D110D.toInt()))
        }, LayoutParams(-1, -1))
    }
    fun artwork(d: Drawable?) {
        val source = (d as? BitmapDrawable)?.bitmap
        if (source === last) return
        last = source
        // Blur smaller is blurrier for free — the radius is already high.
        image.setImageBitmap(source?.let { Bitmap.createScaledBitmap(it, 32, 32, true) })
    }
}
