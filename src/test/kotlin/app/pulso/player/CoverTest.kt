/*
 * Opens the full player on one catalogue track and checks the cover artwork, visuals that follow
 * preferences, a muted video loop with double-tap seeking, the offline loop message, and an
 * options card that follows tilt and a holo preference. It also checks the pure LoopWindow,
 * VideoSeek and VideoCoverGeometry rules. openPlayer leaves every test with a loaded, paused item
 * and the player screen open. Host.advance moves the clock so that animations settle.
 */
package app.pulso.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import app.pulso.device.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoverTest {
    private lateinit var activity: MainActivity
    private val screen get() = activity.playerScreen

    /**
     * Matches on the start of the description, because descriptions may carry more text after the
     * label.
     */
    private fun tap(label: String) = activity.shown().first { it.contentDescription?.startsWith(label) == true }.performClick()

    @Before
    fun openPlayer() {
        Host.bindPlayback()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val id = activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=znPerreoCst", "Perreo en la Costanera", "Los Zorzales del Paraná", 181)).id
        activity.play(listOf(id), id)
        // A known duration shows the media has actually loaded, not only been queued.
        assertTrue(Host.until { activity.controller?.currentMediaItem != null && activity.controller!!.duration > 0 })
        // Paused, so the position stays still and the seek test measures only the seek.
        activity.controller!!.pause()
        Host.advance(300)
        tap("Abrir el reproductor")
        Host.advance(600)
    }

    @Test
    fun coverShowsTheArtworkAndTheVisualsFollowTheSettings() {
        assertTrue(Host.until { activity.shown().filterIsInstance<AlbumArtwork>().single().drawable != null })
        activity.library.prefs.edit().putString("visualStyle", "orbit").apply()
        // The preference is changed directly, so updatePlayback is what makes the screen read it
        // again.
        activity.updatePlayback()
        assertEquals("orbit", screen.visuals.style)
        assertTrue(screen.visuals.renderingActive)
        // A band array shorter than the meter's twenty falls back to mids for the bands it lacks.
        SacredJourney().draw(Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)), 64f, 64f, 1f, .5f, .5f, 0, bands = FloatArray(12) { .5f })
        // Closing the screen, once its animation has run, stops the visuals from rendering.
        screen.close(); Host.advance(600)
        assertFalse(screen.visuals.renderingActive)
    }

    @Test
    fun loopPlaysMutedBehindTheBackdropAndDoubleTapSeeks() {
        tap("Ver el loop")
        assertTrue(Host.until { screen.loop.loopPlayer != null })
        // Volume 0: the loop is muted, so only the controller's audio plays.
        assertEquals(0f, screen.loop.loopPlayer!!.volume)
        activity.updatePlayback()
        // After updatePlayback the loop's player is the one attached to the PlayerView.
        assertSame(screen.loop.loopPlayer, activity.shown().filterIsInstance<androidx.media3.ui.PlayerView>().first().player)
        val before = activity.controller!!.currentPosition
        val layer = screen.loop.parent as android.view.View
        // Gives the layer a size, so that 0.9 of its width falls in its right part.
        layer.layout(0, 0, 400, 400)
        val t = SystemClock.uptimeMillis()
        // Two taps 80 ms apart at 90% of the width count as a double tap on the right, which seeks
        // the controller forward 10 s. The assertion allows 500 ms of slack.
        listOf(0L, 80L).forEach { at ->
            layer.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at, MotionEvent.ACTION_DOWN, layer.width * 0.9f, 50f, 0))
            layer.dispatchTouchEvent(MotionEvent.obtain(t + at, t + at + 20, MotionEvent.ACTION_UP, layer.width * 0.9f, 50f, 0))
        }
        Host.advance(400)
        assertEquals((before + 10_000).toDouble(), activity.controller!!.currentPosition.toDouble(), 500.0)
    }

    @Test
    fun loopSaysWhyItCannotPlayOffline() {
        activity.library.prefs.edit().putBoolean("offline", true).apply()
        tap("Ver el loop")
        Host.advance(300)
        // Offline, with no downloaded video, the loop explains why it cannot play.
        assertTrue("Descargá el videoclip para ver el loop sin conexión." in activity.texts())
    }

    @Test
    fun optionsOpenOnALiquidCardThatFollowsTiltAndPalette() {
        activity.controller!!.play()
        Host.advance(200)
        tap("Opciones del tema")
        Host.advance(400)
        assertNotNull(activity.shown().firstOrNull { (it as? TextView)?.text == "Ver el canal del artista" })
        val card = activity.shown().filterIsInstance<LiquidCardOverlay>().single()
        // The first reading is flat and serves as a baseline. Eight tilted readings 60 ms apart
        // then push the card's tilt past the asserted thresholds.
        Host.tilt(0f, 0f, 9.8f)
        repeat(8) { Host.tilt(2f, 1f, 9.8f); Host.advance(60) }
        assertTrue(card.tiltX > 0.1f && card.tiltY > 0.05f)
        val rims = ArrayList<Int>()
        // Records the alpha of each round rectangle's paint instead of drawing it.
        val canvas = object : Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) { rims += paint.alpha }
        }
        card.draw(canvas)
        activity.library.prefs.edit().putFloat("liquidHolo", 1f).apply()
        card.draw(canvas)
        // The rim is drawn at alpha 40 before liquidHolo is set to 1 and at 72 after, so draw
        // reads the preference on each call.
        assertEquals(listOf(40, 72), rims.takeLast(2))
    }

    @Test
    fun loopWindowSeekAndCoverGeometryRules() {
        // For a 20 000 ms clip the window is 6 000 to 14 000, 8 s centred on 10 000. A 5 000 ms
        // clip is used whole.
        assertEquals(6_000L to 14_000L, LoopWindow.middle(20_000))
        assertEquals(0L to 5_000L, LoopWindow.middle(5_000))
        assertEquals(4_950L, VideoSeek.position(5_000, 5_050, 10_000))
        // A seek that would go below zero stops at 0, and a sum past Long.MAX_VALUE stays at
        // Long.MAX_VALUE.
        assertEquals(0L, VideoSeek.position(3_000, 60_000, -10_000))
        assertEquals(Long.MAX_VALUE, VideoSeek.position(Long.MAX_VALUE - 5, 0, 10))
        // Both sides exceed the 1000×500 box, so the scaled video covers it. A NaN ratio gives the
        // same size as 16:9 here.
        assertEquals(1025 to 577, VideoCoverGeometry.cover(1000, 500, 16f / 9f))
        assertEquals(VideoCoverGeometry.cover(1000, 500, 16f / 9f), VideoCoverGeometry.cover(1000, 500, Float.NaN))
    }
}
