/*
 * Smoke tests that MainActivity, AccountActivity and ChannelActivity get through Robolectric
 * setup, and that the dock shows its four destinations. Pressing Buscar switches the page, and a
 * media controller is connected. Host.bindPlayback runs before MainActivity is built, so the
 * controller has a playback service to reach.
 */
package app.pulso.player

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.pulso.device.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun opensWithDockAndPages() {
        Host.bindPlayback()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val labels = views(root).mapNotNull { it.contentDescription?.toString() }
        assertTrue(labels.containsAll(listOf("Inicio", "Buscar", "Biblioteca", "Cuenta")))
        views(root).first { it.contentDescription == "Buscar" }.performClick()
        // Runs the tasks posted on the main looper, so the page switch has happened before page is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("search", activity.page)
        assertNotNull(activity.controller)
    }

    @Test
    fun accountAndChannelScreensOpen() {
        assertNotNull(Robolectric.buildActivity(AccountActivity::class.java).setup().get())
        // ChannelActivity takes the channel URL from the "channel" extra.
        val channel = Intent().putExtra("channel", "https://www.youtube.com/@nadie")
        assertNotNull(Robolectric.buildActivity(ChannelActivity::class.java, channel).setup().get())
    }
}
