/*
 * Builds a vertical card from an AccountAccessUi, with a badge, a heading title, a description, an
 * optional trial progress bar and a muted note, in that order. Everything is set once in init from
 * the model, so showing a new state means building a new card.
 */
package app.pulso.player

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.view.ViewCompat
import app.pulso.player.PulsoUi.dp
import app.pulso.player.PulsoUi.mono
import app.pulso.player.PulsoUi.muted
import app.pulso.player.PulsoUi.orange
import app.pulso.player.PulsoUi.surface
import app.pulso.player.PulsoUi.text
import app.pulso.player.PulsoUi.white

class AccountAccessCard(context: Context, model: AccountAccessUi) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        background = surface(0x66232B23, dp(context, 20))
        val pad = dp(context, 18)
        setPadding(pad, pad, pad, pad)
        // A polite live region lets screen readers announce the card's text when it is replaced
        // without interrupting other speech.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val badge = mono(context, model.badge)
        badge.setTextColor(orange)
        addView(badge)
        val title = text(context, model.title, 25, white, true)
        title.setPadding(0, dp(context, 8), 0, dp(context, 8))
        // Marking the title as a heading lets accessibility services jump straight to it.
        ViewCompat.setAccessibilityHeading(title, true)
        addView(title)
        val description = text(context, model.description, 14, white)
        description.setLineSpacing(dp(context, 2).toFloat(), 1f)
        addView(description)
        // The bar appears only when the model carries a remaining value, which
        // AccountAccessUi.from sets only for an active trial.
        model.remaining?.let { remaining ->
            val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            // The 0–1000 scale matches the value computed in AccountAccessUi.from, so 500 draws a
            // half-full bar.
            progress.max = 1000
            progress.progress = remaining
            progress.progressTintList = ColorStateList.valueOf(orange)
            progress.progressBackgroundTintList = ColorStateList.valueOf(0x22ffffff)
            progress.contentDescription = "Tiempo restante de la prueba"
            // A width of -1 is MATCH_PARENT, so the bar spans the card. The 6 dp height keeps it a
            // thin strip.
            addView(progress, LayoutParams(-1, dp(context, 6)).apply {
                topMargin = dp(context, 14)
                bottomMargin = dp(context, 8)
            })
        }
        val note = text(context, model.note, 12, muted)
        note.setPadding(0, dp(context, 10), 0, 0)
        addView(note)
    }
}
