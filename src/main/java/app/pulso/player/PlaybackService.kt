package app.pulso.player

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

/**
 * Owns the ExoPlayer and its MediaSession. Items carry the library entry id as mediaId; the uri is
 * resolved here from the entry's sources, so a controller may send ids alone.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    private val meter = PcmMeter()
    private val meteredSink = Ref.ObjectRef<MeteredAudioSink>()
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this, MeteredRenderersFactory(this, meter, ClubFilterProcessor(), meteredSink))
            .setMediaSourceFactory(PulsoMediaSources(this))
            .build()
        session = MediaSession.Builder(this, player).setCallback(object : MediaSession.Callback {
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(
                mediaItems.map { item ->
                    if (item.localConfiguration != null) item
                    else Library(this@PlaybackService).entries().firstOrNull { it.id == item.mediaId }
                        ?.let { entry -> (item(this@PlaybackService, entry, item.mediaMetadata.extras) as? Playable)?.item }
                        ?: item
                }.toMutableList(),
            )
        }).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    sealed class Resolved
    class Playable(val item: MediaItem, val audioOnly: Boolean) : Resolved()
    class Refused(val reason: String) : Resolved()

    companion object {
        /**
         * The entry's item under the stored listening mode, network and offline setting. The
         * extras keep the occurrence token (OrderEdits.KEY) and the origin (QueueOrigin.KEY).
         */
        fun item(context: Context, entry: LibraryEntry, extras: Bundle?): Resolved {
            val library = Library(context)
            val mode = runCatching { ListeningMode.valueOf(library.prefs.getString("listeningMode", "AUTO")!!) }
                .getOrDefault(ListeningMode.AUTO)
            val metered = context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered ?: false
            val offline = library.prefs.getBoolean("offline", false)
            return when (val choice = PlaybackPolicy.choose(library.sources(entry), mode, metered, offline)) {
                is PlaybackChoice.Unavailable -> Refused(choice.reason)
                is PlaybackChoice.Ready -> Playable(
                    MediaItem.Builder()
                        .setMediaId(entry.id)
                        .setUri(choice.uri)
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(entry.title)
                                .setArtist(entry.artist)
                                .setExtras(Bundle(extras ?: Bundle()))
                                .build(),
                        )
                        .build(),
                    choice.audioOnly,
                )
            }
        }
    }
}
