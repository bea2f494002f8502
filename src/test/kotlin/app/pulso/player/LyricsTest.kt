/*
 * Drives lyrics end to end through a real MainActivity, and separately checks the import and
 * matching rules without Android. LyricsTest's setup plays one catalog track, pauses it and waits
 * until the lyrics screen holds a document. Each test then reads one of three things: that
 * document, the timeline's balloon, or the full-screen view reached by opening the player and
 * tapping "Letra". Files to import go through pick, which answers the document picker with a
 * temporary file. LyricsRulesTest calls LyricsTiming.imported and LyricsRepository.best directly
 * and reads each refusal as the thrown exception's message.
 */
package app.pulso.player

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import app.pulso.device.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    private lateinit var activity: MainActivity
    private lateinit var id: String
    /**
     * Both getters read anew on each use, so they reach whatever the activity holds at that
     * moment; player throws if no controller is bound.
     */
    private val screen get() = activity.playerScreen.lyrics
    private val player get() = activity.controller!!

    /**
     * Clicks the first shown view whose content description starts with label; first throws when
     * nothing matches, which fails the test.
     */
    private fun tap(label: String) = activity.shown().first { it.contentDescription?.startsWith(label) == true }.performClick()

    private fun play(video: String, title: String, artist: String, seconds: Long): String {
        // Adds the catalog track to the library and plays a one-item queue of it; the returned
        // library id is also the media id the controller reports, as the wait below checks.
        val played = activity.library.fromCatalog(CatalogTrack("https://www.youtube.com/watch?v=$video", title, artist, seconds)).id
        activity.play(listOf(played), played)
        assertTrue(Host.until { activity.controller?.currentMediaItem?.mediaId == played })
        // Robolectric's audio drains at once: the track waits paused so positions hold still.
        player.pause()
        return played
    }

    @Before
    fun playLancha() {
        // One test draws with native graphics, which must start on this thread, before the player's workers.
        Host.warmGraphics()
        Host.bindPlayback()
        // Android gives the shown window focus; CinematicLyrics follows time only with it.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        id = play("znLanchaMed", "Lancha de Medianoche (Video Oficial)", "Los Zorzales del Paraná", 236)
        // Tests start only after lyrics were found for the track, so each can use
        // screen.document!! without waiting again.
        assertTrue(Host.until { screen.document != null })
    }

    @Test
    fun findsTheTracksLyricsAndCachesThem() {
        assertEquals(8, screen.document!!.lines.size)
        assertEquals("Sale la lancha cuando se apaga el puerto", screen.document!!.lines[0].text)
        // The found lyrics are saved on the activity's worker after they are shown.
        assertTrue(Host.until { LyricsRepository.cached(activity, id) != null })
        assertEquals(8, LyricsRepository.cached(activity, id)!!.lines.size)
    }

    @Test
    fun lineTimedLyricsGetEstimatedWords() {
        val doc = screen.document!!
        assertTrue(doc.estimated)
        // Joining each line's words gives back its text exactly, so the estimated split neither
        // drops nor adds a character, spaces included.
        assertTrue(doc.lines.all { line -> line.words.joinToString("") { it.text } == line.text })
    }

    @Test
    fun timelineBalloonShowsTheActiveLine() {
        // At 10 000 ms the active line is index 1, the second line; at 1 000 ms no line has begun,
        // so the index is -1.
        assertEquals(1 to "y el río lleva mi nombre hasta tu orilla", activity.playerScreen.timeline.lyric(10_000))
        assertEquals(-1, activity.playerScreen.timeline.lyric(1_000).first)
    }

    @Test
    fun fullScreenLyricsFollowThePositionSeekOnTapAndCloseOnBack() {
        tap("Abrir el reproductor"); Host.advance(600)
        player.seekTo(10_000); Host.advance(300)
        tap("Letra"); Host.advance(100)
        assertTrue(screen.isOpen)
        // The content description is a fixed prefix followed by the active line, so it shows which
        // line the view follows; the wait allows up to 3 000 ms.
        assertTrue(Host.until(3_000) { screen.lyrics.contentDescription.startsWith("Coda Lírica. y el río lleva mi nombre hasta tu orilla") })
        player.seekTo(12_000); Host.advance(300)
        screen.lyrics.performClick(); Host.advance(300)
        // After the seek to 12 000, tapping the lyrics moves playback back to 9 500, give or take
        // 100 ms.
        assertEquals(9_500.0, player.currentPosition.toDouble(), 100.0)
        // Back closes only the lyrics layer; the full player stays open beneath it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(screen.isOpen)
        assertTrue(activity.playerScreen.isOpen)
    }

    /** Answers the lyrics' "Importar letra" with a file holding [text], as the phone's picker does. */
    private fun pick(text: String) {
        tap("Importar letra")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        val file = File.createTempFile("letra", ".lrc").apply { writeText(text) }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Returns only after the reading notice is gone, so callers see the import's outcome or
        // its refusal.
        assertTrue(Host.until { "Leyendo el archivo…" !in activity.texts() })
    }

    @Test
    fun importsAPickedFileAndShowsARefusalAsItIs() {
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Letra"); Host.advance(100)
        pick("sin tiempos")
        // A file with no timestamps is refused, and the refusal message itself is shown on screen.
        assertTrue("El archivo no contiene tiempos LRC o Lyricsfile válidos." in activity.texts())
        // Angle-bracket tags time each word; the first word keeps its trailing space, giving "Hola
        // " and "mundo".
        pick("[00:01.00]<00:01.00>Hola <00:01.50>mundo\n[00:03.00]chau")
        val doc = screen.document!!
        assertEquals("Archivo LRC", doc.source)
        assertEquals(listOf("Hola ", "mundo"), doc.lines[0].words.map { it.text })
        // Word times came from the file, so nothing is estimated, and the import replaces what the
        // cache held for the track.
        assertFalse(doc.estimated)
        assertEquals(doc.lines, LyricsRepository.cached(activity, id)!!.lines)
    }

    /** Each timed word is a run of its own: the page is centred on the ink of the whole line, not of one word. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun fullScreenWordTimedLinesAreCentredOnTheirInk() {
        tap("Abrir el reproductor"); Host.advance(600)
        tap("Letra"); Host.advance(100)
        pick("[00:01.00]<00:01.00>y <00:01.20>el <00:01.40>río <00:01.60>lleva <00:01.80>mi <00:02.00>nombre <00:02.20>hasta <00:02.40>tu <00:02.60>orilla\n[00:06.00]fin")
        player.seekTo(2_100); Host.advance(300)
        assertTrue(Host.until(3_000) { screen.lyrics.contentDescription.startsWith("Coda Lírica. y el río lleva mi nombre") })
        val shot = Bitmap.createBitmap(screen.lyrics.width, screen.lyrics.height, Bitmap.Config.ARGB_8888)
        screen.lyrics.draw(Canvas(shot))
        // Collects each column that has a pixel with luminance above 0.3 in the top four fifths of
        // the view. The midpoint of the first and last such column must lie within 3% of the width
        // from the centre, for example 30 px on a 1 000 px view.
        val inked = (0 until shot.width).filter { x -> (0 until shot.height * 4 / 5).any { y -> Color.luminance(shot.getPixel(x, y)) > .3f } }
        assertEquals(shot.width / 2f, (inked.first() + inked.last()) / 2f, shot.width * .03f)
    }
}

class LyricsRulesTest {
    /**
     * Message of whatever imported throws, or null when it accepts the text.
     */
    private fun refusal(raw: String) = runCatching { LyricsTiming.imported(raw) }.exceptionOrNull()?.message

    @Test
    fun importRefusesTooLargeMalformedAndEmptyFiles() {
        // MAX_BYTES characters of text go past the size limit in both the LRC and the Lyricsfile
        // form.
        assertEquals("La letra supera 256 KiB.", refusal("[00:01.00]" + "a".repeat(LyricsTiming.MAX_BYTES)))
        assertEquals("La letra supera 256 KiB.", refusal("version: 1.0\nplain: " + "a".repeat(LyricsTiming.MAX_BYTES)))
        // Without a space after the colon, the header counts as malformed rather than as an
        // unsupported version.
        assertEquals("Formato Lyricsfile inválido.", refusal("version:1.0"))
        // A single line of 2 001 characters is refused even though the whole file is small.
        assertEquals("Hay un renglón demasiado largo.", refusal("[00:01.00]" + "a".repeat(2_001)))
        assertEquals("Versión Lyricsfile no compatible.", refusal("version: 2.0\nlines: []"))
        assertEquals("El archivo no contiene tiempos LRC o Lyricsfile válidos.", refusal(""))
        // A seconds field of 75 gives no valid timestamp, so the file holds none.
        assertEquals("El archivo no contiene tiempos LRC o Lyricsfile válidos.", refusal("[00:75.00] segundos de más"))
        // A supported header with an empty lines list still has no timing.
        assertEquals("El archivo no contiene tiempos LRC o Lyricsfile válidos.", refusal("version: 1.0\nlines: []"))
    }

    @Test
    fun bestWeighsTitleThenArtistThenDuration() {
        fun candidate(id: Long, title: String, artist: String, seconds: Double) =
            LyricCandidate(id, title, artist, seconds, LyricDocument(listOf(LyricLine("x", 0))))
        // The target is "Faro de Cabo Polonio" by "Marea Nocturna", 250 s. A title match beats a
        // candidate matching artist and exact duration. With equal titles, the artist match beats
        // a 250.0 duration. With both equal, 252 beats 320 as nearer. No candidates gives null.
        val pick = { choices: List<LyricCandidate> -> LyricsRepository.best(choices, "Faro de Cabo Polonio", "Marea Nocturna", 250)?.id }
        assertEquals(1L, pick(listOf(candidate(2, "Rambla Gris", "Marea Nocturna", 250.0), candidate(1, "Faro de Cabo Polonio", "Otro", 400.0))))
        assertEquals(1L, pick(listOf(candidate(2, "Faro de Cabo Polonio", "Otro", 250.0), candidate(1, "Faro de Cabo Polonio", "Marea Nocturna", 300.0))))
        assertEquals(1L, pick(listOf(candidate(2, "Faro de Cabo Polonio", "Marea Nocturna", 320.0), candidate(1, "Faro de Cabo Polonio", "Marea Nocturna", 252.0))))
        assertEquals(null, pick(emptyList()))
    }
}
