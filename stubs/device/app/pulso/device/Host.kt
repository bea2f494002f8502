// Part of the phone stand-in (stubs/device): what the Android system does for the app and
// Robolectric leaves to its host. Here, binding PlaybackService for a MediaController, starting the
// services the app starts, a working network, a gravity sensor and a shown window.
package app.pulso.device

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import androidx.media3.session.MediaSessionService
import androidx.media3.exoplayer.offline.DownloadService
import app.pulso.player.OfflineStore
import app.pulso.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

object Host {
    /** Moves the main clock in 16 ms steps, sleeping a little each step so worker threads can answer. */
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(16L, left)
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            startServices()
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

    /**
     * Native graphics set up their JNI class references on first use (a decode from a file
     * descriptor); that use must be on this thread, or one on a worker thread aborts the process.
     */
    fun warmGraphics() {
        File.createTempFile("warm", ".png").apply { deleteOnExit() }.also { f ->
            f.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            BitmapFactory.decodeFile(f.path)
        }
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
        newProcess()
        online()
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { running = it }.get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        return service
    }

    /**
     * Starts the app as a new process would, without what an earlier test in this sandbox left in
     * the singletons that hold its Application: the offline store's DownloadManager and cache, the
     * download service's helper for that manager, and DownloadMonitor's schedule.
     */
    fun newProcess() {
        val monitor = Class.forName("app.pulso.player.DownloadMonitor")
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        listOf("manager", "cache").forEach { field(OfflineStore::class.java, it).set(null, null) }
        listOf("queued", "busy").forEach { field(monitor, it).set(null, false) }
        // Buttons of the earlier process would poll, and build a cache in its folder.
        (field(monitor, "views").get(null) as MutableSet<*>).clear()
        (field(DownloadService::class.java, "downloadManagerHelpers").get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Puts the phone on a working network: its mobile data (metered, as Robolectric's default
     * network) or a Wi-Fi. Robolectric's networks have no validated internet, so a download that
     * needs a network would never start.
     */
    fun online(wifi: Boolean = false) {
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
        manager.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        manager.setNetworkCapabilities(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { caps -> shadowOf(caps).apply {
                addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
                listOfNotNull(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED.takeIf { wifi }).forEach { addCapability(it) }
            } })
    }

    /**
     * Tells the activity's views that their window is shown, as the window manager does. Robolectric
     * leaves getWindowVisibility() at GONE, and what works only while shown (DownloadButton's
     * progress polling) would stay idle. Frames are still drawn only on demand.
     */
    fun show(activity: Activity) {
        val decor = activity.window.decorView
        val info = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(decor) ?: return
        val visibility = info.javaClass.getDeclaredField("mWindowVisibility").apply { isAccessible = true }
        if (visibility.getInt(info) == View.VISIBLE) return
        visibility.setInt(info, View.VISIBLE)
        decor.dispatchWindowVisibilityChanged(View.VISIBLE)
    }

    private fun sensors() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))

    /** Holds the phone so that gravity reads [x], [y], [z] (m/s²), as its gravity sensor reports. */
    fun tilt(x: Float, y: Float, z: Float) {
        val sensor = sensors().getSensorList(Sensor.TYPE_GRAVITY).firstOrNull() ?: return
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(x, y, z)).build(), sensor)
    }

    private var started = HashMap<String, ServiceController<out Service>>()
    private var startedFor: Any? = null
    private var startId = 0

    /**
     * Does what Android does for startService / startForegroundService: the service named by each
     * intent is created once (for this application) and gets the intent in onStartCommand.
     * PlaybackService is left to [bindPlayback].
     */
    fun startServices() {
        val app = RuntimeEnvironment.getApplication()
        if (startedFor !== app) { started.values.forEach { runCatching { it.destroy() } }; started = HashMap(); startedFor = app }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            if (name == PlaybackService::class.java.name) continue
            started.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, ++startId)
        }
    }
}
