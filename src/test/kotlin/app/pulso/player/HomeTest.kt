/*
 * Drives the home page of MainActivity: its tabs, the carousel hero and shuffle, shelves loaded
 * from the network catalogue, the same shelves from cache when offline, genre tiles,
 * pull-to-refresh and the downloads tab. It also checks the pure rules in HomeSelection,
 * HomeShuffle and DiscoveryMix. Tests write preferences and library entries through fresh Library
 * and store objects before calling open(), and the activity reads them as it starts. loaded() is
 * the wait that every shelf check depends on.
 */
package app.pulso.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import app.pulso.device.Host
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The home page against the internet stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new Library on every access. It reads the app's shared storage, so every instance sees the
     * same entries and preferences.
     */
    private val library get() = Library(app)
    private lateinit var activity: MainActivity

    private fun open() {
        // Binding playback before the build lets the controller connect. Advancing 100 ms runs the
        // first posted work.
        Host.bindPlayback()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.advance(100)
    }

    /**
     * Saves a catalogue track to the library and returns the entry. The id is the video id in the
     * URL.
     */
    private fun add(id: String, title: String) = library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=$id", title, "Pulso", 200))

    /**
     * Ready once four home answers are present and nothing is still loading.
     */
    private fun loaded() = Host.until(120_000) { activity.home.answers.size == 4 && activity.home.loading.isEmpty() }

    /** The tracks shown under a shelf's heading, and their titles. */
    private fun shelfTracks(title: String) = views(activity.shown().first { (it as? TextView)?.text?.toString() == title }.parent as View)
        .filter { it.contentDescription?.startsWith("Reproducir ") == true }
    /**
     * A track's description reads "Reproducir <title>, <artist>", so the title is what lies
     * between the prefix and the first comma.
     */
    private fun shelf(title: String) = shelfTracks(title).map { it.contentDescription.toString().removePrefix("Reproducir ").substringBefore(", ") }

    @Test
    fun tabsSwitchBetweenYourMusicAndDownloads() {
        open()
        assertTrue("Mezclar todo" in activity.texts())
        activity.described("Inicio: Descargas").single().performClick()
        // The downloads tab's header counts songs and megabytes, and starts at zero.
        assertTrue(Host.until(120_000) { "0 CANCIONES · 0 MB" in activity.texts() })
        assertFalse("Mezclar todo" in activity.texts())
        assertTrue(activity.described("Inicio: Descargas").single().isSelected)
        activity.described("Inicio: Tu música").single().performClick()
        assertTrue("Mezclar todo" in activity.texts())
    }

    @Test
    fun carouselHeroAndShufflePlayTheLibrary() {
        val lancha = add("znLanchaMed", "Lancha de Medianoche")
        val faro = add("mnFaroPolon", "Faro de Cabo Polonio")
        add("laFuegoLent", "Fuego Lento")
        CollectionStore(app).toggleLike(faro.id)
        open()
        // The liked track is the only curated one, so it is the hero.
        assertEquals(1, activity.described("Reproducir Faro de Cabo Polonio").count { it.contentDescription == "Reproducir Faro de Cabo Polonio" })
        activity.described("Reproducir Lancha de Medianoche, Pulso").first().performClick()
        assertTrue(Host.until { activity.controller?.currentMediaItem?.mediaId == lancha.id })
        // Lancha, added first, sits at index 2 of the carousel queue.
        assertEquals(2, activity.controller!!.currentMediaItemIndex)
        activity.shown().first { (it as? TextView)?.text == "Mezclar todo" }.performClick()
        // The carousel started at the last of three; a shuffled queue starts at its first.
        assertTrue(Host.until { activity.controller!!.currentMediaItemIndex == 0 })
        // Shuffle queues every library entry once; only the membership is checked, not the order.
        assertEquals(library.entries().map { it.id }.toSet(), (0 until 3).map { activity.controller!!.getMediaItemAt(it).mediaId }.toSet())
    }

    @Test
    fun shelvesShowForYouFeaturedAndTrendingAndATrackPlays() {
        open()
        assertTrue(loaded())
        assertTrue("TUS TEMAIKENES + LO QUE ESCUCHÁS" in activity.texts())
        assertTrue(shelf("Para vos").isNotEmpty())
        assertTrue(shelf("Argentinidad al palo").isNotEmpty())
        // The party shelf holds exactly one matching catalogue track.
        assertEquals(listOf("Perreo en la Costanera"), shelf("Perreo, RKT y turreo"))
        assertEquals(YouTubeGateway.trendingMusic().map { it.title }, shelf("Tendencias"))
        activity.described("Reproducir Luces de Neón").first().performClick()
        assertTrue(Host.until { activity.controller?.currentMediaItem != null })
        // Playing a shelf track adds it to the library, which was empty before.
        assertEquals(library.entries().single().id, activity.controller!!.currentMediaItem!!.mediaId)
    }

    @Test
    fun offlineTheShelvesShowTheirCachedAnswers() {
        open()
        assertTrue(loaded())
        val trending = shelf("Tendencias")
        val party = shelf("Perreo, RKT y turreo")
        // Set between two opens, so the second activity starts offline and must fill the shelves
        // from what the first one cached.
        library.prefs.edit().putBoolean("offline", true).apply()
        open()
        assertTrue(loaded())
        assertEquals(trending, shelf("Tendencias"))
        assertEquals(party, shelf("Perreo, RKT y turreo"))
        assertTrue("TUS DESCARGAS, OTRO ORDEN" in activity.texts())
    }

    @Test
    fun aGenreTileOpensItsRankedTracks() {
        open()
        activity.described("Rock: Nacional / Alternativo").single().performClick()
        // The "genre.rock" answer appears once the tile's load finishes. Its cached ranking must
        // match the shelf order.
        assertTrue(Host.until(120_000) { "genre.rock" in activity.home.answers })
        val ranked = GenreDiscovery.cached(app, "rock")!!.tracks.map { it.title }
        assertTrue(ranked.isNotEmpty())
        assertEquals(ranked, shelf("Rock: Nacional / Alternativo"))
        shelfTracks("Rock: Nacional / Alternativo").first().performClick()
        assertTrue(Host.until { activity.controller?.currentMediaItem != null })
    }

    @Test
    fun pullToRefreshBumpsTheEditionAndReloadsWithForce() {
        open()
        assertTrue(loaded())
        // The time the party shelf was last fetched. The 5 ms sleep makes a refetch's time
        // strictly greater.
        val fetched = library.prefs.getLong("featured.v20.party.at", 0L)
        Thread.sleep(5)
        val pull = activity.shown().filterIsInstance<PagePullLayout>().single()
        val start = SystemClock.uptimeMillis()
        // Every event shares the start down-time, as one gesture does.
        fun touch(action: Int, y: Float) = pull.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 40f)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, 40f + it * activity.dp(40)) }
        touch(MotionEvent.ACTION_UP, 40f + activity.dp(400))
        // The pull bumps the edition to 1 at once.
        assertEquals(1, library.prefs.getInt("homeEdition", 0))
        assertTrue(loaded())
        // A forced reload refetches the party shelf even though its cache is fresh.
        assertTrue(library.prefs.getLong("featured.v20.party.at", 0L) > fetched)
    }

    @Test
    fun downloadsListsSizesAndRemovesOneThenAll() {
        // Downloads may use the phone's mobile data; the host hands the download service its intents.
        open()
        library.prefs.edit().putBoolean("wifiDownloads", false).apply()
        OfflineStore.updateRequirements(app)
        val short = add("mnNieblaInt", "Interludio: Niebla")
        listOf(short, add("laMateAmarg", "Mate Amargo")).forEach { library.download(it, true) }
        assertTrue(Host.until(120_000) { library.downloadedEntries().size == 2 })
        activity.described("Inicio: Descargas").single().performClick()
        assertTrue(Host.until(120_000) { activity.described("Quitar la descarga").size == 2 })
        val snapshot = library.storageSnapshot()
        // The header totals the storage snapshot, and each row shows the artist and that entry's
        // size.
        assertTrue("2 CANCIONES · ${OfflineStore.formatBytes(snapshot.totalBytes)}" in activity.texts())
        assertTrue("Pulso · ${OfflineStore.formatBytes(snapshot.bytes(short.id, emptyList()))}" in activity.texts())
        activity.described("Quitar la descarga de Interludio: Niebla").single().performClick()
        assertTrue(Host.until(60_000) { activity.described("Quitar la descarga").size == 1 })
        assertEquals(listOf("Mate Amargo"), library.downloadedEntries().map { it.title })
        activity.shown().first { (it as? TextView)?.text == "Quitar todas las descargas" }.performClick()
        assertTrue(Host.until(60_000) { "Todavía no descargaste canciones." in activity.texts() })
        assertTrue(library.downloadedEntries().isEmpty())
    }

    @Test
    fun heroPrefersCuratedTracksAndAvoidsThePreviousOne() {
        val available = setOf("a", "b", "c", "d")
        // The first two lists are merged in order, without repeats or unavailable ids: a, b, c.
        // The third list is used only when they yield nothing, as in the second case, where "gone"
        // is not available and "d" is kept once.
        assertEquals(listOf("a", "b", "c"), HomeSelection.preferred(listOf("a", "b"), listOf("b", "c", "gone"), listOf("d"), available))
        assertEquals(listOf("d"), HomeSelection.preferred(emptyList(), listOf("gone"), listOf("d", "d", "e"), available))
        // The previous pick is avoided when another exists (a → b), but a lone candidate is still
        // chosen. An index of 99 past the end picks the last, c. An empty list gives null.
        assertEquals("b", HomeSelection.choose(listOf("a", "b"), "a") { 0 })
        assertEquals("a", HomeSelection.choose(listOf("a"), "a") { 0 })
        assertEquals("c", HomeSelection.choose(listOf("a", "b", "c"), "") { 99 })
        assertNull(HomeSelection.choose(emptyList(), "") { 0 })
    }

    @Test
    fun shuffleKeepsOnlyDownloadsOffline() {
        val ids = listOf("a", "b", "c", "gone")
        // With a null third set, every id of the second set is queued. With a set, only ids in
        // both remain, so "a" and "gone" drop out.
        assertEquals(setOf("a", "b", "c"), HomeShuffle.queue(ids, setOf("a", "b", "c"), null, Random(1)).toSet())
        assertEquals(setOf("b", "c"), HomeShuffle.queue(ids, setOf("a", "b", "c"), setOf("b", "c", "gone"), Random(1)).toSet())
    }

    @Test
    fun discoveryMixRotatesByEditionAvoidsShownAndCapsArtists() {
        val pool = (0 until 10).map { CatalogTrack("https://www.youtube.com/watch?v=t$it", "Tema $it", "Artista $it", 200) }
        val titles = { picked: List<CatalogTrack> -> picked.map { it.title.removePrefix("Tema ") } }
        // Edition 0 takes the first three. Edition 1 takes 7, 8 and 9 from the end. Skipping the
        // shown t7 moves on to 8, 9 and wraps to 0.
        assertEquals(listOf("0", "1", "2"), titles(DiscoveryMix.select(pool, 0, 3)))
        assertEquals(listOf("7", "8", "9"), titles(DiscoveryMix.select(pool, 1, 3)))
        assertEquals(listOf("8", "9", "0"), titles(DiscoveryMix.select(pool, 1, 3, setOf("t7"))))
        val same = pool.take(4).map { it.copy(artist = "Uno") } + pool[4].copy(title = "Entrevista completa") + pool[5]
        // Four tracks by one artist give only 0 and 1, and the "Entrevista completa" title is left
        // out, so 5 fills the third place.
        assertEquals(listOf("0", "1", "5"), titles(DiscoveryMix.select(same, 0)))
    }
}
