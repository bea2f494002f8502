// Part of the phone stand-in (stubs/device): what the Android system does for the app and
// Robolectric leaves to its host. Here, binding PlaybackService for a MediaController.
package app.pulso.device

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import app.pulso.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    /** Creates PlaybackService and answers bindService calls for it with its binder. */
    fun bindPlayback(): PlaybackService {
        val app = RuntimeEnvironment.getApplication()
        val name = ComponentName(app, PlaybackService::class.java)
        val service = Robolectric.setupService(PlaybackService::class.java)
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name))
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder)
        return service
    }
}
