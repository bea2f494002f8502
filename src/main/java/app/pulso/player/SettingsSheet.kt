/*
 * Builds the settings sheet as a MainActivity extension. Local helpers append headings, switches
 * and button rows to the sheet body, and every control writes its value the moment it changes
 * rather than on close. The rows are added in the order written below, and sheet.show() comes
 * last.
 */
package app.pulso.player

import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The settings sheet. Each toggle or choice writes the preference (in Library.prefs) that its
 * readers look up when they use it, or the ClubAudioState flag that the audio path reads live. The
 * visuals style is kept under "visualStyle" ("spectrum" or "orbit", MusicVisuals.style).
 */
internal fun MainActivity.openSettings() {
    val prefs = library.prefs
    val sheet = GlassSheet(findViewById<FrameLayout>(android.R.id.content)!!, "Ajustes", "Se guardan en este teléfono.", 0.82f)
    val body = sheet.body
    fun heading(label: String) = body.addView(PulsoUi.mono(this, label).apply { setPadding(0, dp(18), 0, dp(2)) })
    fun toggle(label: String, on: Boolean, changed: (Boolean) -> Unit) = body.addView(SignalToggle(this, label, on, changed))
    // Shows the stored value (or its default), saves each change with an asynchronous apply, then
    // runs the extra action.
    fun flag(label: String, key: String, default: Boolean, then: () -> Unit = {}) =
        toggle(label, prefs.getBoolean(key, default)) { prefs.edit().putBoolean(key, it).apply(); then() }
    // A row of buttons, the chosen one lit; a tap saves its value and lights it.
    fun <T> choice(title: String, options: List<Pair<String, T>>, current: T, save: (T) -> Unit) {
        body.addView(PulsoUi.text(this, title, 14).apply { setPadding(0, dp(10), 0, dp(4)) })
        val row = PulsoUi.row(this)
        // Rebuilds the whole row on each pick, so exactly one button is marked selected.
        fun paint(chosen: T) {
            row.removeAllViews()
            options.forEach { (label, value) ->
                row.addView(PulsoUi.button(this, label, value == chosen) { save(value); paint(value) }.apply {
                    contentDescription = "$title: $label"
                    isSelected = value == chosen
                    setPadding(dp(4), 0, dp(4), 0)
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
            }
        }
        paint(current)
        body.addView(row)
    }
    fun named(title: String, key: String, default: String, options: List<Pair<String, String>>) =
        choice(title, options, prefs.getString(key, default) ?: default) { prefs.edit().putString(key, it).apply() }
    fun amount(title: String, key: String, default: Float, options: List<Pair<String, Float>>) =
        choice(title, options, prefs.getFloat(key, default)) { prefs.edit().putFloat(key, it).apply() }
    // Shared by both amount rows.
    val strength = listOf("Apagado" to 0f, "Suave" to .55f, "Intenso" to 1f)
    val palettes = listOf("Holográfico" to "holo", "Pulso" to "brand")

    heading("ESCUCHA")
    // The pages read it as they draw, so the one shown is drawn again.
    flag("Solo descargas", "offline", false) { renderPage() }
    // After saving, OfflineStore.updateRequirements runs with the new value in prefs.
    flag("Descargas solo con Wi-Fi", "wifiDownloads", true) { OfflineStore.updateRequirements(this) }
    named("Modo de escucha", "listeningMode", ListeningMode.AUTO.name,
        listOf("Automático" to ListeningMode.AUTO.name, "Solo audio" to ListeningMode.AUDIO.name, "Videoclip" to ListeningMode.VIDEO.name))
    // The choice is stored as an Int in place of a string; 0 is shown as "Auto".
    choice("Calidad de video", listOf("Auto" to 0, "480p" to 480, "720p" to 720, "1080p" to 1080), prefs.getInt("videoQuality", 0)) {
        prefs.edit().putInt("videoQuality", it).apply()
    }
    heading("FIESTA")
    // These three write the ClubAudioState flags directly, not prefs.
    toggle("Modo boliche", ClubAudioState.bolicheFilterEnabled) { ClubAudioState.bolicheFilterEnabled = it }
    toggle("Modo previa", ClubAudioState.previaModeEnabled) { ClubAudioState.previaModeEnabled = it }
    toggle("Freno de vinilo", ClubAudioState.vinylBrakeEnabled) { ClubAudioState.vinylBrakeEnabled = it }
    heading("PANTALLA")
    // With no follow-up action, a change takes effect when its readers next look it up.
    flag("Brillo con movimiento", "motionSheen", true)
    amount("Reflejo de la portada", "coverHoloAmount", .55f, strength)
    named("Color del reflejo", "coverHoloPalette", "holo", palettes)
    named("Tarjetas líquidas", "liquidPalette", "holo", palettes)
    amount("Brillo de las tarjetas", "liquidHolo", .55f, strength)
    named("Visuales", "visualStyle", "spectrum", listOf("Espectro" to "spectrum", "Órbita" to "orbit"))
    heading("LETRAS")
    named("Tipografía de la letra", "lyricFont", "sans-serif-black",
        listOf("Compacta" to "sans-serif-black", "Clásica" to "sans-serif", "Serif" to "serif"))
    // Multipliers: 0.85, 1 and 1.25.
    amount("Tamaño de la letra", "lyricSize", 1f, listOf("Chica" to .85f, "Normal" to 1f, "Grande" to 1.25f))
    sheet.show()
}
