/*
 * Drives the search page of a real MainActivity under Robolectric against the catalogue the HTTPS
 * server in stubs/internet answers with. Each test first runs openSearch, which binds
 * PlaybackService so the activity can get a MediaController, builds the activity and taps the view
 * described "Buscar". Queries go in through the page's only shown EditText. Results are read back
 * from content descriptions and from the activity's searchResults, searchChannels, library and
 * controller. Host.advance and Host.until move the main looper's clock in small steps and pause
 * briefly each step, so worker threads can answer between them.
 */
package app.pulso.player

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.pulso.device.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The search page against the internet stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var activity: MainActivity

    /**
     * single() fails when the page shows no EditText or more than one, so a second shown field on
     * the search page breaks every test here.
     */
    private fun field() = activity.shown().filterIsInstance<EditText>().single()

    @Before
    fun openSearch() {
        // This has to run before the activity is built: it resets what an earlier test left in the
        // shared singletons and registers PlaybackService's binder for bindService, so the
        // activity's controller can connect.
        Host.bindPlayback()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.shown().first { it.contentDescription == "Buscar" }.performClick()
        Host.advance(100)
    }

    @Test
    fun tracksAndArtistsComeBackAndATappedTrackPlays() {
        field().setText("cumbia")
        // Host.until allows up to its default 20 seconds of clock; results have arrived once any
        // shown view has a description starting with "Reproducir ".
        assertTrue(Host.until { activity.described("Reproducir ").isNotEmpty() })
        assertTrue(activity.searchResults.all { "Zorzales" in it.artist })
        // take(1) limits the check to the first channel, and comparing with listOf(true) also
        // fails when no channel came back, because an empty list is not equal to it.
        assertEquals(listOf(true), activity.searchChannels.map { it.verified }.take(1))
        assertTrue(activity.described("Abrir el canal de Los Zorzales").isNotEmpty())
        activity.described("Reproducir Perreo").single().performClick()
        assertTrue(Host.until { activity.controller?.currentMediaItem != null })
        // single() requires the tapped track to be the library's only entry, and that entry's id
        // must be the controller's current mediaId.
        val entry = activity.library.entries().single()
        assertEquals("Perreo en la Costanera", entry.title)
        assertEquals(entry.id, activity.controller!!.currentMediaItem!!.mediaId)
    }

    @Test
    fun shortQueryHintsAndSuggestsFromTheLibrary() {
        // The track goes into the library first, so a two-letter query has a library title to
        // suggest.
        activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=znPerreoCst", "Perreo en la Costanera", "Los Zorzales del Paraná", 181))
        field().setText("pe")
        // "pe" has 2 letters, one fewer than the hint asks for, so after 500 ms the hint must be
        // shown and no play button may appear.
        Host.advance(500)
        assertTrue("Escribí al menos 3 letras para buscar." in activity.texts())
        assertTrue(activity.described("Reproducir ").isEmpty())
        // The suggestion is found by its exact text, and tapping it must copy that title into the
        // field.
        activity.shown().filterIsInstance<TextView>().first { it.text.toString() == "Perreo en la Costanera" }.performClick()
        assertEquals("Perreo en la Costanera", field().text.toString())
    }

    @Test
    fun anAnswerToAnOlderQueryIsDropped() {
        // The worker is held until the lookup is queued behind it, so the newer edit always comes first.
        val hold = java.util.concurrent.CountDownLatch(1)
        activity.worker.execute { hold.await() }
        field().setText("cumbia")
        Host.advance(400)
        // The lookup for "cumbia" is still queued behind the blocked task when searchOperation is
        // bumped, so its answer belongs to an older operation and must leave searchResults empty.
        activity.searchOperation++
        hold.countDown()
        // Four seconds of clock give the released lookup time to answer and be discarded.
        Host.advance(4000)
        assertTrue(activity.searchResults.isEmpty())
        assertTrue(activity.described("Reproducir ").isEmpty())
    }

    @Test
    fun playlistLinksAreImported() {
        // A playlist link typed into the search field is imported as a stored playlist and is not
        // searched.
        field().setText("https://www.youtube.com/playlist?list=PLpulsoVeranoCostero")
        assertTrue(Host.until { PlaylistStore(activity).all().isNotEmpty() })
        assertEquals(7, PlaylistStore(activity).all().single { it.title == "Verano en la costa" }.tracks.size)
        field().setText("https://open.spotify.com/playlist/5pulsoPreviaSabado0001")
        assertTrue(Host.until { PlaylistStore(activity).all().size == 2 })
        val spotify = PlaylistStore(activity).all().single { it.title == "Previa del sábado" }
        // An imported playlist holds library entry ids, so each id is mapped back to its entry's
        // title, and an id with no entry fails single().
        val titles = spotify.tracks.map { id -> activity.library.entries().single { it.id == id }.title }
        assertEquals(5, titles.size)
        assertTrue(titles.none { "Tormenta" in it })
        // A single-video link is not a playlist, so the page must show the hint text and import
        // nothing.
        field().setText("https://www.youtube.com/watch?v=znLanchaMed")
        assertTrue(Host.until { "Añade un enlace de playlist de YouTube." in activity.texts() })
    }
}
