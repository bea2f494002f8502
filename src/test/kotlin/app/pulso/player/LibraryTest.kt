/*
 * Drives the library page of MainActivity: reordering liked tracks by drag and by menu, making,
 * editing and playing playlists, listing and clearing history, and a download that waits on its
 * network requirement. It also checks the pure CollectionOrder, OrderEdits and PlaylistEdits rules
 * and the history repeat rule. Stores are built fresh on the app and share its storage with the
 * activity, so writes before open() shape the page, and reads after a click see its edits. open()
 * shows the activity and switches to Biblioteca; close() stops playback and destroys it after each
 * test.
 */
package app.pulso.player

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import app.pulso.device.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The library page: liked tracks, playlists, history and downloads, against the internet stand-in. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val lancha = track("znLanchaMed", "Lancha de Medianoche", 236)
    private val faro = track("mnFaroPolon", "Faro de Cabo Polonio", 267)
    private val perreo = track("znPerreoCst", "Perreo en la Costanera", 181)

    private fun track(id: String, title: String, duration: Long) =
        CatalogTrack("https://www.youtube.com/watch?v=$id", title, "Los Zorzales del Paraná", duration)

    /**
     * Saves the track to the library and returns the entry id that rows and stores use.
     */
    private fun id(track: CatalogTrack) = Library(app).fromCatalog(track).id

    @Before
    fun start() {
        Host.bindPlayback()
    }

    private fun open() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Attaching the activity gives views real screen positions, which drag relies on.
        Host.show(activity)
        activity.shown().first { it.contentDescription == "Biblioteca" }.performClick()
        Host.advance(600)
    }

    /**
     * Playback left running would post to the next test's looper, and buttons that linger would keep
     * DownloadMonitor's one schedule.
     */
    @After
    fun close() {
        // Tests that never opened the page have nothing to tear down.
        if (!::screen.isInitialized) return
        activity.controller?.stop()
        Host.advance(300)
        screen.pause().stop().destroy()
        Host.advance(300)
    }

    /**
     * Rows keep their on-screen order, which is what the order assertions compare.
     */
    private fun rows(tokens: Collection<String>) = activity.shown().filterIsInstance<SongGestures>().filter { it.token in tokens }
    private fun click(label: String) = activity.shown().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()

    /** Holds a row's grip and moves it [rows] row heights, as a finger would. */
    private fun drag(row: SongGestures, rows: Float) {
        Host.advance(100)
        val grip = row.handle!!
        val at = IntArray(2).also(grip::getLocationOnScreen)
        val x = at[0] + grip.width / 2f
        val y = at[1] + grip.height / 2f
        val time = SystemClock.uptimeMillis()
        // Down, a half move, a full move, then up. Offsets are in row heights, so -1.5 lifts a row
        // past the one above it. Each event is recycled once dispatched.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to rows / 2, MotionEvent.ACTION_MOVE to rows, MotionEvent.ACTION_UP to rows).forEach { (action, by) ->
            MotionEvent.obtain(time, time, action, x, y + by * row.height, 0).also { grip.dispatchTouchEvent(it); it.recycle() }
        }
        Host.advance(100)
    }

    @Test
    fun likedTracksMoveByDragAndByTheirChoicesAndARefusedMoveRedraws() {
        val (a, b, c) = listOf(lancha, faro, perreo).map(::id)
        val store = CollectionStore(app)
        // Liking c, then b, then a shows a first: the newest like leads.
        listOf(c, b, a).forEach(store::toggleLike)
        open()
        assertEquals(listOf(a, b, c), rows(store.likedIds()).map { it.token })
        // Lifting c by one and a half rows lands it between a and b.
        drag(rows(listOf(c)).single(), -1.5f)
        assertEquals(listOf(a, c, b), store.likedIds())
        // A tap on the grip opens the row's menu, where Subir moves it up one place.
        rows(listOf(c)).single().handle!!.performClick()
        Host.advance(300)
        click("Subir")
        assertEquals(listOf(c, a, b), store.likedIds())
        assertEquals(listOf(c, a, b), rows(store.likedIds()).map { it.token })
        // Moved elsewhere meanwhile: the page's order is stale, so the drag is refused and redrawn.
        store.moveLiked(listOf(c, a, b), b, c)
        drag(rows(listOf(b)).single(), -1.5f)
        assertEquals(listOf(b, c, a), store.likedIds())
        assertEquals(listOf(b, c, a), rows(store.likedIds()).map { it.token })
    }

    @Test
    fun playlistsAreMadeEditedAndPlayed() {
        val store = PlaylistStore(app)
        // Imported tracks get one occurrence token per position, which the rows below use.
        val imported = store.import(CatalogPlaylist("https://www.youtube.com/playlist?list=PLpulsoVeranoCostero", "Verano en la costa", listOf(lancha, faro, perreo)))
        CollectionStore(app).toggleLike(imported.tracks[0])
        open()
        assertTrue("3 temas · importada" in activity.texts())
        click("Crear")
        // Crear appends a playlist titled "Mi estación".
        val made = store.all().last()
        assertEquals("Mi estación", made.title)
        activity.described("Opciones de Mi estación").single().performClick()
        Host.advance(300)
        val rename = activity.shown().filterIsInstance<EditText>().single { it.hint == "Nuevo nombre" }
        // A blank name is ignored, and the old title stays.
        rename.setText("  ")
        click("Renombrar")
        assertEquals("Mi estación", store.all().last().title)
        rename.setText("Para correr")
        click("Renombrar")
        assertEquals("Para correr", store.all().last().title)
        // The liked row's menu offers the new playlist as a target.
        rows(CollectionStore(app).likedIds()).single().handle!!.performClick()
        Host.advance(300)
        click("Agregar a Para correr")
        assertEquals(listOf(imported.tracks[0]), store.all().last().tracks)

        activity.described("Opciones de Verano en la costa").single().performClick()
        Host.advance(300)
        // Dragging the third occurrence up by one and a half rows gives the order 0, 2, 1.
        drag(rows(listOf(imported.occurrences[2])).single(), -1.5f)
        assertEquals(listOf(0, 2, 1).map(imported.tracks::get), store.all().first().tracks)
        // The row's only button removes that track; Deshacer puts it back in place.
        views(rows(listOf(imported.occurrences[0])).single()).filterIsInstance<Button>().single().performClick()
        assertEquals(listOf(2, 1).map(imported.tracks::get), store.all().first().tracks)
        click("Deshacer")
        assertEquals(listOf(0, 2, 1).map(imported.tracks::get), store.all().first().tracks)
        click("Duplicar")
        // The copy gets " · copia" and keeps the edited order.
        assertEquals(listOf(0, 2, 1).map(imported.tracks::get), store.all().single { it.title == "Verano en la costa · copia" }.tracks)
        activity.described("Opciones de Verano en la costa · copia").single().performClick()
        Host.advance(300)
        click("Eliminar")
        assertEquals(listOf("Verano en la costa", "Para correr"), store.all().map { it.title })
        assertFalse("Verano en la costa · copia" in activity.texts())

        activity.described("Reproducir Verano en la costa").single().performClick()
        assertTrue(Host.until { activity.controller?.currentMediaItem != null })
        assertEquals(imported.tracks[0], activity.controller!!.currentMediaItem!!.mediaId)
        // The playlist plays from its first track with all three queued.
        assertEquals(3, activity.controller!!.mediaItemCount)
    }

    @Test
    fun historyIsListedNewestFirstAndCleared() {
        val (a, b) = listOf(lancha, faro).map(::id)
        val store = CollectionStore(app)
        store.recordPlayed(a)
        store.recordPlayed(b)
        open()
        val shown = activity.described("Reproducir ").map { it.contentDescription.toString() }
        // History is listed newest first.
        assertEquals(listOf("Reproducir Faro de Cabo Polonio", "Reproducir Lancha de Medianoche"), shown)
        click("Borrar historial")
        assertEquals(emptyList<String>(), store.historyIds())
        assertTrue(activity.described("Reproducir ").isEmpty())
    }

    @Test
    fun aDownloadWaitsForWifiUnlessAllowedThenItsRingFills() {
        // Requirements are reapplied after each change, so the queued download sees the current
        // network and the wifiDownloads preference.
        Host.online()
        OfflineStore.updateRequirements(app)
        val long = id(track("mnHorizSal1", "Horizonte de Sal", 598))
        CollectionStore(app).toggleLike(long)
        open()
        val ring = { activity.described("Descargar Horizonte de Sal").single().contentDescription.toString() }
        activity.described("Descargar Horizonte de Sal").single().performClick()
        assertTrue(Host.until { "En cola / esperando red" in ring() })
        Library(app).prefs.edit().putBoolean("wifiDownloads", false).apply()
        OfflineStore.updateRequirements(app)
        val seen = mutableSetOf<String>()
        // Every ring description seen while polling is kept, to show that the ring passed through
        // Descargando.
        assertTrue(Host.until(60_000) { seen += ring(); "Disponible sin conexión" in ring() })
        assertTrue(seen.any { "Descargando" in it })
        val entry = Library(app).entries().single()
        // Once downloaded, the entry's audio source is the local file.
        assertEquals(OfflineStore.uri(entry, "audio"), Library(app).sources(entry).localAudio)
    }

    @Test
    fun aDirectLinkKeepsItsAudioDownloadWhenItsVideoIsQueuedFromTheSameEntry() {
        val library = Library(app)
        val entry = LibraryEntry("directo", "Directo", "https://media.pulso.test/directo.m4a", "https://media.pulso.test/directo.mp4")
        library.save(entry)
        // Audio and then video are queued from the same entry. The saved entry keeps two distinct,
        // non-negative download ids, so the second did not overwrite the first.
        library.download(entry, true)
        library.download(entry, false)
        val saved = library.entries().single()
        assertTrue(saved.audioDownload >= 0 && saved.videoDownload >= 0 && saved.audioDownload != saved.videoDownload)
    }

    @Test
    fun collectionMovesHoldOnlyWhenBothOrdersAgree() {
        val list = listOf("a", "b", "c")
        // Moves a before c, giving b, a, c. A null target moves it to the end.
        assertEquals(listOf("b", "a", "c"), CollectionOrder.move(list, list, "a", "c"))
        assertEquals(listOf("b", "c", "a"), CollectionOrder.move(list, list, "a", null))
        // Another item liked meanwhile is fine; the shared items reordered elsewhere are not.
        assertEquals(listOf("d", "c", "a", "b"), CollectionOrder.move(listOf("d") + list, list, "c", "a"))
        assertNull(CollectionOrder.move(listOf("b", "a", "c"), list, "c", "a"))
        assertNull(CollectionOrder.move(list, list, "a", "a"))
        assertNull(CollectionOrder.move(list, list, "x", "a"))
        assertNull(CollectionOrder.move(list + "a", list, "b", "c"))
        // The first item cannot move up and the last cannot move down. b's up target is a. a's
        // down target is c, the item it will stand before. b's down target is null, because it
        // would go to the end.
        assertEquals(listOf(false, true), listOf("a", "b").map { CollectionOrder.canMoveUp(list, it) })
        assertEquals(listOf(true, false), listOf("b", "c").map { CollectionOrder.canMoveDown(list, it) })
        assertEquals("a", CollectionOrder.moveUpTarget(list, "b"))
        assertEquals("c", CollectionOrder.moveDownTarget(list, "a"))
        assertNull(CollectionOrder.moveDownTarget(list, "b"))
    }

    @Test
    fun orderEditsNeedTheExpectedOrderAndUndoNeedsTheOldNeighbours() {
        val keys = listOf("a", "b", "c")
        assertEquals(listOf("c", "a", "b"), OrderEdits.move(keys, keys, "c", "a"))
        // When the two orders differ the move is refused with null.
        assertNull(OrderEdits.move(keys, listOf("b", "a", "c"), "c", "a"))
        // remove returns the new order and a record of the removal. Undo puts b back between a and
        // c, but gives null once those neighbours have changed order.
        val (order, removed) = OrderEdits.remove(keys, keys, "b")!!
        assertEquals(listOf("a", "c"), order)
        assertEquals(keys, OrderEdits.undo(order, removed))
        assertNull(OrderEdits.undo(listOf("c", "a"), removed))
        assertNull(OrderEdits.remove(keys, listOf("a", "b"), "b"))
    }

    @Test
    fun aPlaylistUndoIsRefusedOnceThePlaylistChanged() {
        var lists = listOf(SavedPlaylist("p", "Mía", "", listOf("t1", "t2", "t3")))
        // The edits read and write the local list through these two lambdas.
        val edits = PlaylistEdits({ lists }, { lists = it })
        val tokens = { lists.single().occurrences }
        val undo = edits.removeTrack("p", tokens(), tokens()[1])!!
        assertTrue(edits.undo(undo))
        assertEquals(listOf("t1", "t2", "t3"), lists.single().tracks)
        // A move against reversed tokens does not match the playlist and is refused.
        assertFalse(edits.move("p", tokens().reversed(), tokens()[0], null))
        val again = edits.removeTrack("p", tokens(), tokens()[1])!!
        // Removing t2 and then moving t3 before t1 gives t3, t1, so the undo of the removal is
        // refused.
        assertTrue(edits.move("p", tokens(), tokens()[1], tokens()[0]))
        assertFalse(edits.undo(again))
        val third = edits.removeTrack("p", tokens(), tokens()[0])!!
        // Removing t3 leaves t1. A changed generation then refuses that undo too, so only t1
        // remains.
        lists = lists.map { it.copy(generation = "re-imported") }
        assertFalse(edits.undo(third))
        assertEquals(listOf("t1"), lists.single().tracks)
    }

    @Test
    fun historyKeepsOneEntryForARepeatWithinTenSeconds() {
        val store = CollectionStore(app)
        val prefs = Library(app).prefs
        // The time of the newest history entry.
        val at = { JSONArray(prefs.getString("playHistory", "[]")).getJSONObject(0).getLong("at") }
        val played = { ago: Long -> prefs.edit().putString("playHistory", JSONArray().put(JSONObject().put("id", "a").put("at", System.currentTimeMillis() - ago)).toString()).apply() }
        // A play of a 5 s earlier than now keeps its time; one 11 s earlier gets a new time on
        // repeat.
        played(5_000)
        val first = at()
        store.recordPlayed("a")
        assertEquals(first, at())
        played(11_000)
        store.recordPlayed("a")
        assertTrue(at() > first)
        store.recordPlayed("b")
        store.recordPlayed("a")
        store.recordPlayed("")
        // After b, then a, then an empty id, each id appears once, newest first, and the empty id
        // adds nothing.
        assertEquals(listOf("a", "b"), store.historyIds())
    }
}
