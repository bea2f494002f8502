/*
 * Exercises the full player UI against a three-track queue that waits paused on its first track.
 * Setup adds three catalog tracks sharing a channel URL, plays them from the first, pauses and
 * turns the vinyl brake off; brakeBack turns it on again after each test. Tests find controls by
 * content-description prefix through tap. They open the player with "Abrir el reproductor" and
 * advance the clock past each transition. Then they assert on the controller, on CollectionStore
 * or on the activities started.
 */
package app.pulso.player

import androidx.media3.common.PlaybackParameters
import app.pulso.device.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: MainActivity
    private lateinit var ids: List<String>
    /**
     * Read on each use; throws if the activity has no controller.
     */
    private val player get() = activity.controller!!

    private fun tap(label: String) = activity.shown().first { it.contentDescription?.startsWith(label) == true }.performClick()

    @Before
    fun playQueue() {
        Host.bindPlayback()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ids = listOf("znPerreoCst" to "Perreo en la Costanera", "znLanchaMed" to "Lancha de Medianoche", "znCamalote1" to "Corazón de Camalote").map { (id, title) ->
            activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=$id", title, "Los Zorzales del Paraná", 200,
                channelUrl = "https://www.youtube.com/channel/UCzorzalesParana_cumbia1")).id
        }
        activity.play(ids, ids[0])
        assertTrue(Host.until { activity.controller?.currentMediaItem?.mediaId == ids[0] })
        // Robolectric's audio output drains at once, so tracks would race to their end: the queue
        // waits paused on its first track.
        activity.controller!!.pause()
        Host.advance(300)
        ClubAudioState.vinylBrakeEnabled = false
    }

    @After
    fun brakeBack() { ClubAudioState.vinylBrakeEnabled = true }

    @Test
    fun miniPlayerOpensTheFullPlayerAndBackClosesIt() {
        // The mini player shows the current title before the full player is opened.
        assertTrue("Perreo en la Costanera" in activity.texts())
        tap("Abrir el reproductor")
        Host.advance(600)
        assertTrue(activity.playerScreen.isOpen)
        activity.onBackPressedDispatcher.onBackPressed()
        Host.advance(600)
        assertFalse(activity.playerScreen.isOpen)
    }

    @Test
    fun transportTogglesAndSkips() {
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Siguiente"); Host.advance(300)
        assertEquals(1, player.currentMediaItemIndex)
        tap("Anterior"); Host.advance(300)
        assertEquals(0, player.currentMediaItemIndex)
        // Each press of the centre button flips playWhenReady: the first starts play from paused,
        // the second pauses again.
        activity.mechanical!!.centerButton.performClick(); Host.advance(300)
        assertTrue(player.playWhenReady)
        activity.mechanical!!.centerButton.performClick(); Host.advance(300)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun vinylBrakeEndsPausedOnSpinDownAndPlayingOnSpinUp() {
        ClubAudioState.vinylBrakeEnabled = true
        // Playing first, so togglePlay pauses, and with the brake on it runs a spin-down first.
        player.play()
        activity.togglePlay()
        assertTrue(activity.vinylBraking)
        Host.advance(VinylBrakeEngine.BRAKE_DURATION_MS + 200)
        assertFalse(activity.vinylBraking)
        // After the brake, playback is paused and speed and pitch are both back at 1.
        assertFalse(player.playWhenReady)
        assertEquals(PlaybackParameters(1f, 1f), player.playbackParameters)
        activity.togglePlay()
        // Toggling again spins up. Once that finishes, playback runs at normal parameters and full
        // volume, and the spin progress is back at 0.
        Host.advance(VinylBrakeEngine.SPIN_UP_DURATION_MS + 200)
        assertTrue(player.playWhenReady)
        assertEquals(PlaybackParameters(1f, 1f), player.playbackParameters)
        assertEquals(1f, player.volume)
        assertEquals(0f, ClubAudioState.vinylSpinProgress)
    }

    @Test
    fun timelineShowsProgressAndSeeks() {
        // Duration is known only once the item is prepared; updatePlayback then hands it to the
        // timeline.
        assertTrue(Host.until { player.duration > 0 })
        activity.updatePlayback()
        val timeline = activity.playerScreen.timeline
        assertEquals(player.duration, timeline.durationMs)
        // The assertion expects about duration / 2, within 2 s, so 500 marks the halfway point.
        timeline.finishSeek(500)
        Host.advance(100)
        assertEquals(player.duration / 2.0, player.currentPosition.toDouble(), 2_000.0)
    }

    @Test
    fun thePlayingTrackDownloads() {
        Host.show(activity)
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Descargar Perreo")
        val ring = { activity.shown().filterIsInstance<DownloadButton>().single().contentDescription.toString() }
        // The download button reports its state in its content description, here "En cola /
        // esperando red".
        assertTrue(Host.until { "En cola / esperando red" in ring() })
    }

    @Test
    fun likeAndArtistChannel() {
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Me gusta")
        assertTrue(CollectionStore(activity).isLiked(ids[0]))
        // The like button's label changes with its state, so the second tap finds the removal
        // label.
        tap("Quitar de Me gusta")
        assertFalse(CollectionStore(activity).isLiked(ids[0]))
        tap("Abrir el canal del artista")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ChannelActivity::class.java.name, started.component!!.className)
        // The channel URL given to fromCatalog reaches ChannelActivity as the "channel" extra.
        assertEquals("https://www.youtube.com/channel/UCzorzalesParana_cumbia1", started.getStringExtra("channel"))
    }

    @Test
    fun queueDrawerRemovesUndoesAndRefusesAStaleEdit() {
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Se viene"); Host.advance(400)
        assertTrue(activity.texts().containsAll(listOf("Lancha de Medianoche", "Corazón de Camalote")))
        // Order-edit key of each item, read from its metadata extras; edits name items by these
        // keys rather than by index.
        val keys = (0 until 3).map { player.getMediaItemAt(it).mediaMetadata.extras!!.getString(OrderEdits.KEY)!! }
        assertTrue(activity.playerScreen.edit("remove", keys[1]))
        assertEquals(listOf(ids[0], ids[2]), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        // Removal offers an undo as a view whose text starts with "Deshacer".
        assertNotNull(activity.shown().firstOrNull { (it as? android.widget.TextView)?.text?.startsWith("Deshacer") == true })
        assertTrue(activity.playerScreen.edit("undo", keys[1]))
        assertEquals(ids, (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        // Removing an item directly through the controller changes the queue behind the drawer, so
        // the next edit naming keys[1] is refused and returns false.
        player.removeMediaItem(2)
        assertFalse(activity.playerScreen.edit("move", keys[1], null))
    }
}
