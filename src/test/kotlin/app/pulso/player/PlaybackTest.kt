/*
 * Checks the playback service from outside: MainActivity queues tracks through its
 * MediaController, while assertions read the player of the bound PlaybackService's single session.
 * Setup binds the service, builds the activity and waits for its controller. play waits until the
 * service player is playing the chosen item. Tests move the clock with Host.advance and
 * Host.until, seek close to an item's end to make it finish, and listen on the service player for
 * volume, seek and error events. Club and level flags are shared state, so reset puts them back
 * after every test.
 */
package app.pulso.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.pulso.device.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** PlaybackService as the app builds it: MainActivity plays through its controller, the service's player is watched. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /** Clock allowed for a stream to load: the stand-in answers in real time while the clock runs ahead. */
    private val LOAD = 60_000L
    private lateinit var activity: MainActivity
    private lateinit var service: PlaybackService
    /**
     * single throws unless the service holds exactly one session.
     */
    private val player get() = service.sessions.single().player
    private val controller get() = activity.controller!!

    @Before
    fun open() {
        service = Host.bindPlayback()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Every test needs a connected controller, so setup waits for one within LOAD.
        assertTrue(Host.until(LOAD) { activity.controller != null })
    }

    @After
    fun reset() {
        // These flags sit on objects that outlive this test instance, so each test's changes are
        // undone here.
        ClubAudioState.bolicheFilterEnabled = false
        ClubAudioState.previaModeEnabled = false
        AudioLevels.visible = false
    }

    private fun track(id: String, title: String, seconds: Long) =
        activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=$id", title, "Los Zorzales del Paraná", seconds))

    private fun queue() = listOf(track("znPerreoCst", "Perreo en la Costanera", 181), track("znCamalote1", "Corazón de Camalote", 198),
        track("znLanchaMed", "Lancha de Medianoche", 236)).map { it.id }

    private fun play(ids: List<String>, start: String = ids.first()) {
        activity.play(ids, start)
        // Waits on the service player rather than the controller, so the item has started inside
        // the service.
        assertTrue(Host.until(LOAD) { player.isPlaying && player.currentMediaItem?.mediaId == start })
    }

    /**
     * Snapshot of the service player's queue in order.
     */
    private fun items() = (0 until player.mediaItemCount).map(player::getMediaItemAt)

    private fun MediaItem.extra(key: String) = mediaMetadata.extras?.getString(key)

    /** Moves the controller near the end of the current item, as a drag of the timeline would. */
    private fun nearEnd(ms: Long) {
        assertTrue(Host.until(LOAD) { player.duration > 0 })
        // Seeks through the controller to duration minus ms, for example 1 500 ms before the end,
        // so the item finishes during the following waits.
        controller.seekTo(player.duration - ms)
        Host.advance(50)
    }

    /**
     * Playback path of an item, taken from the pulso_role query parameter of its URI; null when
     * the item has no local configuration.
     */
    private fun role(item: MediaItem?) = item?.localConfiguration?.uri?.getQueryParameter("pulso_role")

    @Test
    fun aQueuePlaysWithEntryIdsPolicyUrisAndQueueExtras() {
        // AUDIO mode puts all three items on the audio path.
        activity.library.prefs.edit().putString("listeningMode", "AUDIO").apply()
        val ids = queue()
        play(ids, ids[1])
        assertEquals(ids, items().map { it.mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals(List(3) { "audio" }, items().map(::role))
        assertEquals(List(3) { QueueOrigin.EXPLICIT }, items().map { it.extra(QueueOrigin.KEY) })
        // Each item carries its own order-edit key: three items give three distinct keys.
        assertEquals(3, items().mapNotNull { it.extra(OrderEdits.KEY) }.distinct().size)
    }

    @Test
    fun listeningModeNetworkAndOfflineDecideWhatReachesThePlayer() {
        val id = queue().first()
        // Robolectric's network is a metered mobile one: AUTO takes the audio path there.
        play(listOf(id))
        assertEquals("audio", role(player.currentMediaItem))
        activity.library.prefs.edit().putString("listeningMode", "VIDEO").apply()
        // Playing the same id again after switching to VIDEO replaces the item with one on the
        // video path.
        activity.play(listOf(id), id)
        assertTrue(Host.until(LOAD) { role(player.currentMediaItem) == "video" })
        activity.library.prefs.edit().putString("listeningMode", "AUTO").putBoolean("offline", true).apply()
        // The queue is emptied first, so the item count below reflects only the offline attempt.
        controller.stop()
        controller.clearMediaItems()
        Host.advance(100)
        activity.play(listOf(id), id)
        Host.advance(300)
        // With offline on and no download for the track, a toast explains why and nothing reaches
        // the player.
        assertEquals("No hay una descarga disponible para escuchar sin conexión.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, player.mediaItemCount)
    }

    @Test
    fun nextPreviousAndAnEndedTrackMoveOn() {
        val ids = queue()
        play(ids)
        // Paused, so the skips move between items without any of them running to its end.
        controller.pause()
        controller.seekToNext()
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 })
        controller.seekToPrevious()
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 0 })
        controller.play()
        // After playback resumes, seeking to 1.5 s before the end lets the first item end by
        // itself and advance to index 1.
        nearEnd(1_500)
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 })
    }

    @Test
    fun radioAppendsRelatedTracksWhenTheQueueHasEnded() {
        val id = queue().first()
        play(listOf(id))
        nearEnd(1_500)
        // Once the one-track queue ends, radio appends at most eight items. All are tagged RADIO,
        // none is the seed track and none repeats, and playback carries on into the first of them.
        assertTrue(Host.until(LOAD) { player.mediaItemCount > 1 })
        val radio = items().drop(1)
        assertTrue(radio.size <= 8)
        assertEquals(List(radio.size) { QueueOrigin.RADIO }, radio.map { it.extra(QueueOrigin.KEY) })
        assertFalse(id in radio.map { it.mediaId })
        assertEquals(radio.size, radio.map { it.mediaId }.distinct().size)
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 && player.isPlaying })
    }

    @Test
    fun radioWaitsWhileANextItemExists() {
        val ids = queue().take(2)
        play(ids)
        nearEnd(1_500)
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 })
        // After moving onto the second item, 3 000 ms more leave the queue exactly as the two ids
        // given.
        Host.advance(3_000)
        assertEquals(ids, items().map { it.mediaId })
    }

    @Test
    fun levelsArePublishedFromTheMeterOnlyWhileShown() {
        play(queue())
        val hidden = AudioFrame(FloatArray(20), 0.5f)
        // The frame is tracked by identity: while AudioLevels.visible is false, a second of
        // playback leaves the same object in place.
        AudioLevels.frame = hidden
        Host.advance(1_000)
        assertTrue(AudioLevels.frame === hidden)
        AudioLevels.visible = true
        // Once visible, a new frame replaces it, with positive energy and a positive timestamp.
        assertTrue(Host.until(LOAD) { AudioLevels.frame !== hidden && AudioLevels.frame.energy > 0f && AudioLevels.frame.timeUs > 0L })
    }

    @Test
    fun bolicheFiltersWhatPlays() {
        play(queue())
        // The mix starts at 0. It reaches at least 1.0 when the filter is enabled and returns to
        // exactly 0.0 when it is disabled; the waits let it move over time.
        assertEquals(0.0, service.clubFilter.currentMix, 0.0)
        ClubAudioState.bolicheFilterEnabled = true
        assertTrue(Host.until(LOAD) { service.clubFilter.currentMix >= 1.0 })
        ClubAudioState.bolicheFilterEnabled = false
        assertTrue(Host.until(LOAD) { service.clubFilter.currentMix == 0.0 })
    }

    @Test
    fun automixFadesTheOutgoingTrackAndFadesInTheNextOne() {
        val volumes = ArrayList<Pair<Int, Float>>()
        play(queue())
        // Records each volume change with the index playing at that moment, which separates the
        // outgoing fade from the incoming one.
        player.addListener(object : Player.Listener {
            override fun onVolumeChanged(volume: Float) { volumes += player.currentMediaItemIndex to volume }
        })
        // Seeks to 9 s before the first item's end, then waits until index 1 plays at full volume.
        nearEnd(9_000)
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 && player.volume == 1f })
        val out = volumes.filter { it.first == 0 }.map { it.second }
        val into = volumes.filter { it.first == 1 }.map { it.second }
        // The outgoing volume only falls and ends below 0.8; the incoming volume starts at silence
        // and only rises.
        assertTrue(out.isNotEmpty() && out.zipWithNext().all { (a, b) -> b < a } && out.last() < 0.8f)
        assertEquals(0f, into.first())
        assertTrue(into.zipWithNext().all { (a, b) -> b > a })
        // A beat-matched fade keeps to half of a short track's sound: 12 s asked of 10 s fades 5 s from 5 s.
        val short = MixProfile(10_000, 0, 10_000, BeatGrid(120f, 0, .9f))
        assertEquals(5_000L to 5_000L, MixPlanner.plan(10_000, 12_000, short, short).let { it.startMs to it.fadeMs })
    }

    @Test
    fun previaJumpsToTheHighlightAndMixesIntoTheNextHighlight() {
        // Enabled before the queue starts, so the first item's jump is among the recorded seeks.
        ClubAudioState.previaModeEnabled = true
        val seeks = ArrayList<Triple<Long, Int, Long>>()
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                // Keeps only seeks, each as old position, new index and new position.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += Triple(old.positionMs, new.mediaItemIndex, new.positionMs)
            }
        })
        play(queue())
        // Window for the first item, 181 000 ms long, with null as the second argument.
        val window = PreviaHighlightPlanner.computeWindow(181_000, null)
        assertTrue(Host.until(LOAD) { seeks.isNotEmpty() })
        // The first seek stays on index 0 and lands on the window's start.
        assertEquals(0 to window.startMs, seeks.first().let { it.second to it.third })
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 })
        // The outgoing track leaves after its highlight, well before its end; the next one starts in its own.
        val (left, _, entered) = seeks.first { it.second == 1 }
        // Index 0 is left between the window end minus the default crossfade and 151 000 ms, which
        // is 30 s before its 181 000 ms end. Index 1 is entered at 49 500 ms or later, a quarter
        // of its 198 s.
        assertTrue(left in window.endMs - PreviaHighlightPlanner.PREVIA_DEFAULT_CROSSFADE_MS..151_000)
        assertTrue(entered >= 198_000 / 4)
    }

    @Test
    fun aTransientFailureIsRetriedAtItsTimesAPermanentOneIsNot() {
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network INTERNET and VALIDATED capabilities, so both failures meet a
        // validated connection.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val errors = ArrayList<Long>()
        player.addListener(object : Player.Listener {
            // Stamps each player error with SystemClock.elapsedRealtime, so the gaps between
            // attempts can be measured.
            override fun onPlayerError(error: PlaybackException) { errors += SystemClock.elapsedRealtime() }
        })
        // Plays a saved entry with a direct audio URL for a minute and returns the gaps between
        // successive errors. n errors give n - 1 gaps, so a single failure with no retry gives an
        // empty list.
        fun fails(title: String, url: String): List<Long> {
            errors.clear()
            val entry = LibraryEntry(title = title, audio = url).also(activity.library::save)
            activity.library.prefs.edit().putString("listeningMode", "AUDIO").apply()
            activity.play(listOf(entry.id), entry.id)
            Host.advance(60_000)
            return errors.zipWithNext { a, b -> b - a }
        }
        // Nothing listens on that port: the connection is refused, a network failure.
        val refused = fails("Sin conexión", "https://rr1---sn-local.googlevideo.com:8443/videoplayback?id=znPerreoCst&itag=1")
        // Three gaps mean four errors, the first attempt and three retries, spaced at least 1 000,
        // 3 000 and 8 000 ms apart in that order.
        assertEquals(3, refused.size)
        assertTrue(refused.zip(listOf(1_000L, 3_000L, 8_000L)).all { (gap, wait) -> gap >= wait })
        // The stand-in answers 404 for a stream it does not have.
        assertEquals(emptyList<Long>(), fails("No existe", "https://rr1---sn-local.googlevideo.com/videoplayback?id=nadaNada123&itag=1"))
        // The missing stream fails once and is not tried again within the minute.
        assertEquals(1, errors.size)
    }

    @Test
    fun playedTracksGoToHistoryAndTasteWithSkips() {
        val ids = queue()
        play(ids)
        Host.advance(300)
        // Skipping 300 ms into the first track counts against it as a skip.
        controller.seekToNext()
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 1 && player.isPlaying })
        nearEnd(1_500)
        assertTrue(Host.until(LOAD) { player.currentMediaItemIndex == 2 })
        // History lists the most recent first, so the three ids come back reversed, including the
        // third one that has only just begun.
        assertEquals(ids.reversed(), CollectionStore(activity).historyIds().take(3))
        val taste = JSONObject(activity.library.prefs.getString("taste.v1", "{}")!!)
        assertEquals(1, taste.getJSONObject(ids[0]).getInt("skips"))
        // The skipped track still has listening time recorded, and the track played to its end has
        // no skips.
        assertNotEquals(0L, taste.getJSONObject(ids[0]).getLong("ms"))
        assertEquals(0, taste.getJSONObject(ids[1]).getInt("skips"))
    }
}
