// Part of the phone stand-in (stubs/device): what the Android system does for the app and
// Robolectric leaves to its host. Here, binding PlaybackService for a MediaController.
package app.pulso.device

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.Duration
import androidx.media3.session.MediaSessionService
import app.pulso.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    /** Moves the main clock in 16 ms steps, sleeping a little each step so worker threads can answer. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Advances the clock until [done] holds, for at most [ms]; tells whether it came to hold. */
    fun until(ms: Long = 20_000, done: () -> Boolean): Boolean {
        var left = ms
        while (!done()) {
            if (left <= 0) return false
            advance(50); left -= 50
        }
        return true
    }

    private var running: ServiceController<PlaybackService>? = null

    /**
     * Creates PlaybackService and answers bindService calls for it with its binder. One created
     * before (an earlier run in the same sandbox) is destroyed first, as its session id is taken.
     */
    fun bindPlayback(): PlaybackService {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, PlaybackService::class.java)
        running?.destroy()
        // A phone on a working Wi-Fi network reports it as validated, with internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { running = it }.get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        return service
    }
}
