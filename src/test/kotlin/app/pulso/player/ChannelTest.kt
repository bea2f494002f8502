/*
 * Opens ChannelActivity for a channel URL, waits for the channel's details to load, and presses
 * play. The activity starts MainActivity with "playQueue" and "playId" extras; feeding that
 * recorded intent to a new MainActivity must load the whole queue into its controller in the same
 * order. The offline test sets the offline preference before the screen is built.
 */
package app.pulso.player

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.pulso.device.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private fun channel() = Robolectric.buildActivity(ChannelActivity::class.java,
        Intent().putExtra("channel", "https://www.youtube.com/@loszorzalesdelparana")).setup().get()

    @Test
    fun channelPlaysItsVideosInMainActivity() {
        Host.bindPlayback()
        val screen = channel()
        // A lambda rather than a value, so every Host.until poll reads the views again.
        val texts = { views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() } }
        assertTrue(Host.until { "412.000 suscriptores" in texts() })
        assertTrue(texts().any { it.startsWith("Cumbia santafesina") })
        views(screen.window.decorView).first { it.contentDescription == "Reproducir videos del canal" }.performClick()
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // returns the recorded intent.
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val queue = started.getStringArrayListExtra("playQueue")!!
        // Playback starts at the head of the queue.
        assertEquals(queue.first(), started.getStringExtra("playId"))
        // Building MainActivity from the recorded intent stands for the launch that the test
        // runner does not perform.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertTrue(Host.until { main.controller?.mediaItemCount == queue.size })
        assertEquals(queue, (0 until queue.size).map { main.controller!!.getMediaItemAt(it).mediaId })
    }

    @Test
    fun offlineModeShowsNoConnection() {
        // Written before channel() builds the screen, so the activity must read the preference as
        // it starts.
        Library(RuntimeEnvironment.getApplication()).prefs.edit().putBoolean("offline", true).apply()
        val screen = channel()
        assertTrue(views(screen.window.decorView).any { (it as? TextView)?.text?.toString() == "Estás sin conexión" })
    }
}
