/*
 * Checks that each control of the settings sheet stores its value under the preference key the app
 * reads, and that the app acts on it where it reads it. PlaybackService.item reflects the
 * listening mode and offline-only setting, the download service's start intent carries the Wi-Fi
 * rule, ClubAudioState holds boliche mode and LiquidPalette holds the card palette. The sheet
 * opens through the first view described "Ajustes". It is then closed and opened again to confirm
 * that it shows the stored state.
 */
package app.pulso.player

import android.widget.TextView
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import app.pulso.device.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings sheet beside each page title. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun theSheetWritesWhatTheAppReadsWhereItReadsIt() {
        Host.bindPlayback()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.advance(100)
        // 300 ms of clock let the sheet open before its views are looked up.
        fun open() { activity.described("Ajustes").first().performClick(); Host.advance(300) }
        // A toggle is found through any TextView inside it whose text equals the label exactly,
        // and single() fails on zero matches or on two.
        fun toggle(label: String) = activity.shown().filterIsInstance<SignalToggle>().single { s ->
            views(s).any { (it as? TextView)?.text == label }
        }
        fun tap(vararg described: String) = described.forEach { activity.described(it).single().performClick() }
        val entry = activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=znPerreoCst", "Perreo en la Costanera", "Los Zorzales del Paraná", 181))
        // Resolves the entry the way PlaybackService does for playback, so each call reflects the
        // settings stored at that moment.
        fun resolved() = PlaybackService.item(activity, entry, null)
        // ClubAudioState's flag is shared across the process, so it is set false here and again at
        // the end, and later tests do not start with it on.
        ClubAudioState.bolicheFilterEnabled = false
        open()
        tap("Modo de escucha: Videoclip")
        assertEquals(false, (resolved() as PlaybackService.Playable).audioOnly)
        tap("Modo de escucha: Solo audio")
        assertEquals(true, (resolved() as PlaybackService.Playable).audioOnly)
        toggle("Solo descargas").performClick()
        // With only downloads allowed, this entry, which was never downloaded, is refused and not
        // played.
        assertTrue(resolved() is PlaybackService.Refused)
        toggle("Descargas solo con Wi-Fi").performClick()
        // No clock moves between the click and here, so Host.startServices has not yet taken the
        // intent; the whole queue is drained, and exactly one intent must name
        // PulsoDownloadService.
        val sent = generateSequence { shadowOf(activity.application).nextStartedService }
            .single { it.component?.className == PulsoDownloadService::class.java.name }
        @Suppress("DEPRECATION")
        assertEquals(Requirements.NETWORK, sent.getParcelableExtra<Requirements>(DownloadService.KEY_REQUIREMENTS)!!.requirements)
        toggle("Modo boliche").performClick()
        assertTrue(ClubAudioState.bolicheFilterEnabled)
        toggle("Brillo con movimiento").performClick()
        // Each description must match exactly one shown view, or single() fails.
        tap("Calidad de video: 480p", "Reflejo de la portada: Intenso", "Color del reflejo: Pulso", "Tarjetas líquidas: Pulso",
            "Brillo de las tarjetas: Apagado", "Visuales: Órbita", "Tipografía de la letra: Serif", "Tamaño de la letra: Grande")
        // Stored types count as well as values: videoQuality must be the Int 480, while Grande
        // must be stored as the Float 1.25f and Apagado as 0f, so the same number stored as
        // another type fails the equality.
        val expected = mapOf("offline" to true, "wifiDownloads" to false, "listeningMode" to "AUDIO", "videoQuality" to 480,
            "motionSheen" to false, "coverHoloAmount" to 1f, "coverHoloPalette" to "brand", "liquidPalette" to "brand",
            "liquidHolo" to 0f, "visualStyle" to "orbit", "lyricFont" to "serif", "lyricSize" to 1.25f)
        // filterKeys ignores other stored preferences, so only these twelve keys are compared.
        assertEquals(expected, activity.library.prefs.all.filterKeys { it in expected })
        assertEquals("brand", LiquidPalette(activity).key)
        // Closed and opened again, the sheet shows what was stored.
        activity.described("Cerrar panel").single().performClick()
        open()
        assertTrue(toggle("Solo descargas").isChecked && !toggle("Descargas solo con Wi-Fi").isChecked)
        assertTrue(activity.described("Visuales: Órbita").single().isSelected)
        ClubAudioState.bolicheFilterEnabled = false
    }
}
