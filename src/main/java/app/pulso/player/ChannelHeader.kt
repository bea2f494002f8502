/*
 * Builds the top of a channel page from a ChannelCatalog as a vertical stack. First comes a banner
 * frame that layers the banner art, a fading gradient and the channel avatar. Below it is a padded
 * text column with a source label, the name, an optional subscriber count, an optional tappable
 * description, play and shuffle buttons, and a section title. The onPlay and onShuffle callbacks
 * are only attached to those buttons, so the caller decides what playback does.
 */
package app.pulso.player

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.text.NumberFormat
import java.util.Locale

class ChannelHeader(c: Context, info: ChannelCatalog, onPlay: () -> Unit, onShuffle: () -> Unit) : LinearLayout(c) {
    init {
        orientation = VERTICAL
        // Children of the banner frame draw in the order they are added: art first, then the
        // gradient, then the avatar on top.
        val banner = FrameLayout(c).apply { background = PulsoUi.background() }
        val bannerImage = ImageView(c).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            ChannelArtwork.load(this, info.banner, true)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        banner.addView(bannerImage, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        banner.addView(View(c).apply {
            // The gradient runs from fully transparent to fully opaque in the same color, so the
            // art fades into a solid band at the bottom edge, where the avatar sits.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x000D110D, 0xFF0D110D.toInt()))
        }, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Taller banner only when the channel actually has banner art
        addView(banner, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, PulsoUi.dp(c, if (info.banner.isBlank()) 96 else 148)))
        val copy = PulsoUi.column(c).apply { setPadding(PulsoUi.dp(c, 22), PulsoUi.dp(c, 8), PulsoUi.dp(c, 22), 0) }
        val avatar = ImageView(c).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = PulsoUi.surface(PulsoUi.panel, PulsoUi.dp(c, 40))
            clipToOutline = true
            contentDescription = "Foto de ${info.channel.name}"
            ChannelArtwork.load(this, info.channel.avatar)
        }
        // The avatar goes into the banner rather than the column. It is pinned bottom-start with a
        // 22dp left margin that lines up with the column's 22dp horizontal padding.
        banner.addView(avatar, FrameLayout.LayoutParams(PulsoUi.dp(c, 76), PulsoUi.dp(c, 76), Gravity.START or Gravity.BOTTOM).apply {
            leftMargin = PulsoUi.dp(c, 22); bottomMargin = PulsoUi.dp(c, 12)
        })
        copy.addView(PulsoUi.mono(c, if (info.channel.verified) "CANAL VERIFICADO / YOUTUBE" else "CANAL / YOUTUBE"))
        copy.addView(PulsoUi.text(c, info.channel.name, 28, PulsoUi.white, true).apply { maxLines = 3; ellipsize = TextUtils.TruncateAt.END })
        // A negative count is treated as unknown and hidden. Counts are grouped with Argentine
        // Spanish separators, so 1234567 shows as "1.234.567 suscriptores".
        if (info.subscribers >= 0) {
            copy.addView(PulsoUi.text(c, "${NumberFormat.getIntegerInstance(Locale("es", "AR")).format(info.subscribers)} suscriptores", 12, PulsoUi.muted))
        }
        if (info.description.isNotBlank()) {
            val description = PulsoUi.text(c, info.description.trim(), 13, PulsoUi.muted).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END; minimumHeight = PulsoUi.dp(c, 44)
                // The spoken description carries the full untrimmed text, so screen readers get
                // all of it even while the view shows two lines.
                contentDescription = "Descripción del canal. Tocar para expandir o contraer. ${info.description}"
                // Tapping toggles between collapsed and expanded description
                setOnClickListener { maxLines = if (maxLines == 2) 20 else 2 }
            }
            copy.addView(description)
        }
        // Without tracks there is nothing to play, so the whole button row is left out.
        if (info.tracks.isNotEmpty()) {
            val row = PulsoUi.row(c).apply { setPadding(0, PulsoUi.dp(c, 12), 0, PulsoUi.dp(c, 18)) }
            row.addView(PulsoUi.playButton(c, "Reproducir videos del canal", action = onPlay))
            // The shuffle button is a fixed 48x48dp square placed 12dp after the play button.
            row.addView(PulsoUi.shuffleButton(c, "Reproducir canal en orden aleatorio", action = onShuffle), LayoutParams(PulsoUi.dp(c, 48), PulsoUi.dp(c, 48)).apply { leftMargin = PulsoUi.dp(c, 12) })
            copy.addView(row)
        }
        copy.addView(PulsoUi.text(c, "Videos del canal", 20, PulsoUi.white, true).apply { setPadding(0, PulsoUi.dp(c, 8), 0, PulsoUi.dp(c, 10)) })
        addView(copy)
    }
}
