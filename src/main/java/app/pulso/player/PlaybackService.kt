package app.pulso.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * Owns the ExoPlayer and its MediaSession. Items carry the library entry id as mediaId; the uri is
 * resolved here from the entry's sources, so a controller may send ids alone. While it plays, the
 * service feeds the screen's audio levels, mixes into the next item, continues with radio when the
 * queue has ended, retries transient stream failures and records what was listened to.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    private val meter = PcmMeter()
    private val meteredSink = Ref.ObjectRef<MeteredAudioSink>()
    internal val clubFilter = ClubFilterProcessor()
    private var session: MediaSession? = null
    private lateinit var player: ExoPlayer
    private lateinit var levels: Handler
    @Volatile private var playing = false
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val mixer = Mixer()
    private val radio = Radio()
    private val recovery = Recovery()
    private val listening = Listening()

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this, MeteredRenderersFactory(this, meter, clubFilter, meteredSink))
            .setMediaSourceFactory(PulsoMediaSources(this))
            .build()
        levels = Handler(player.playbackLooper)
        listOf(listening, mixer, radio, recovery).forEach(player::addListener)
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing = isPlaying
                main.removeCallbacks(tick)
                levels.removeCallbacks(meterFrame)
                if (isPlaying) {
                    main.post(tick)
                    levels.post(meterFrame)
                }
            }
        })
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
        main.removeCallbacksAndMessages(null)
        session?.run {
            listening.flush(false)
            levels.removeCallbacksAndMessages(null)
            player.release()
            release()
        }
        session = null
        mixer.analysis.close()
        radio.policy.close()
        worker.shutdownNow()
        super.onDestroy()
    }

    private val now get() = SystemClock.elapsedRealtime()

    /** Every tick while playing: listened time, the mix and the end of a recovery. */
    private val tick = object : Runnable {
        override fun run() {
            listening.count()
            mixer.step()
            player.currentMediaItem?.let { recovery.episode.progress(it.mediaId, player.currentPosition, player.isPlaying) }
            if (player.isPlaying) main.postDelayed(this, TICK_MS)
        }
    }

    /** On the playback thread, where the sink lives: publishes the frame heard now while the screen shows levels. */
    private val meterFrame = object : Runnable {
        override fun run() {
            if (AudioLevels.visible) meteredSink.element?.let {
                it.syncAudibleTime()
                AudioLevels.frame = meter.audibleFrame()
            }
            if (playing) levels.postDelayed(this, METER_MS)
        }
    }

    private val connectivity get() = getSystemService(ConnectivityManager::class.java)

    /**
     * Automix with the one player: the outgoing track's volume falls over the plan's fade, then the
     * next item starts at the planned offset and speed and its volume rises over the same length.
     * In previa mode each track jumps to its highlight and the mix uses the highlight windows.
     */
    private inner class Mixer : Player.Listener {
        val analysis = MixAnalysis(this@PlaybackService)
        var mixing = false
        private var plan: MixPlan? = null
        private var fadeIn: LongRange? = null
        private var faded = false

        fun step() {
            val current = player.currentMediaItem ?: return
            val next = player.nextMediaItemIndex
            analysis.request(current)
            if (next != C.INDEX_UNSET) analysis.request(player.getMediaItemAt(next))
            val duration = player.duration.takeIf { it != C.TIME_UNSET } ?: return
            val position = player.currentPosition
            fadeIn?.let { range ->
                player.volume = ((position - range.first).toFloat() / (range.last - range.first)).coerceIn(0f, 1f)
                if (position < range.last) return
                fadeIn = null
                player.playbackParameters = PlaybackParameters.DEFAULT
            }
            val profile = analysis.get(current)
            val previa = ClubAudioState.previaModeEnabled
            if (previa) {
                val window = PreviaHighlightPlanner.computeWindow(duration, profile)
                if (PreviaHighlightPlanner.shouldJumpToHighlight(position, window)) return player.seekTo(window.startMs)
            }
            if (next == C.INDEX_UNSET) return
            val incoming = analysis.get(player.getMediaItemAt(next))
            val plan = if (!previa) MixPlanner.plan(duration, CROSSFADE_MS, profile, incoming) else {
                val nextDuration = player.currentTimeline.getWindow(next, Timeline.Window()).durationMs
                MixPlanner.plan(duration, PreviaHighlightPlanner.PREVIA_DEFAULT_CROSSFADE_MS,
                    PreviaHighlightPlanner.adaptOutgoingProfile(duration, profile),
                    PreviaHighlightPlanner.adaptIncomingProfile(nextDuration.takeIf { it != C.TIME_UNSET } ?: 0L, incoming))
            }.also { plan = it }
            if (position < plan.startMs) {
                if (faded) player.volume = 1f
                faded = false
                return
            }
            faded = true
            // The hand-off comes a tick early so the player never reaches the end on its own.
            val left = 1f - (position + TICK_MS - plan.startMs).toFloat() / plan.fadeMs
            if (left > 0f) player.volume = left else enter(next, plan)
        }

        private fun enter(index: Int, plan: MixPlan) {
            mixing = true
            if (index != player.currentMediaItemIndex || plan.incomingMs > 0) player.seekTo(index, plan.incomingMs)
            mixing = false
            faded = false
            player.volume = 0f
            player.playbackParameters = PlaybackParameters(plan.speed)
            fadeIn = plan.incomingMs..plan.incomingMs + plan.fadeMs
        }

        /** A move the listener asked for ends the mix; the player reaching the next item on its own enters it. */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (mixing) return
            val asked = reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED
            val planned = plan
            if (!asked && faded && planned != null) enter(player.currentMediaItemIndex, planned)
            else if (asked && (faded || fadeIn != null)) {
                faded = false
                fadeIn = null
                player.volume = 1f
                player.playbackParameters = PlaybackParameters.DEFAULT
            }
        }
    }

    /**
     * When the queue has ended, appends up to eight tracks related to the last one, marked RADIO,
     * and goes on playing them if the player is still set to play.
     */
    private inner class Radio : Player.Listener {
        val policy = RadioPolicy()
        private var revision = 0L

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) revision++
        }

        override fun onEvents(player: Player, events: Player.Events) = check()

        fun check() {
            val current = player.currentMediaItem ?: return
            val library = Library(this@PlaybackService)
            val entries = library.entries().associateBy { it.id }
            val queue = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }
            val seed = entries[current.mediaId]?.sourceUrl.orEmpty()
            @Suppress("DEPRECATION") val network = connectivity?.activeNetworkInfo?.isConnected == true
            policy.sync(RadioPolicy.Context(seed, queue, player.currentMediaItemIndex, revision, true,
                library.prefs.getBoolean("offline", false), network, player.hasNextMediaItem()))
            if (player.playbackState != Player.STATE_ENDED) return
            val ticket = policy.request(now) ?: return
            val existing = queue.mapNotNull { id -> entries[id]?.sourceUrl?.takeIf { it.isNotBlank() }?.let(DiscoveryMix::key) }.toSet()
            worker.execute {
                val items = if (!ticket.remote) emptyList() else runCatching {
                    RadioCandidates.select(YouTubeGateway.related(seed), seed, existing).mapNotNull { track ->
                        (item(this@PlaybackService, library.fromCatalog(track), extras(QueueOrigin.RADIO)) as? Playable)?.item
                    }
                }.getOrDefault(emptyList())
                main.post {
                    if (!policy.finish(ticket, now, items.isNotEmpty())) return@post
                    // A failed load is tried again once its wait is over.
                    if (items.isEmpty()) return@post run { main.postDelayed(::check, RADIO_RETRY_MS) }
                    val ended = player.playbackState == Player.STATE_ENDED
                    player.addMediaItems(items)
                    if (RadioContinuation.resumeEnded(ended, player.playWhenReady, recovery.episode.active)) {
                        player.seekTo(player.currentMediaItemIndex + 1, 0L)
                    }
                }
            }
        }
    }

    /** Retries a transient failure of a remote stream at PlaybackRecovery's times; a permanent one stays failed. */
    private inner class Recovery : Player.Listener {
        val episode = PlaybackRecovery()
        private val wake = Runnable { retry() }

        override fun onPlayerError(error: PlaybackException) {
            val target = target() ?: return
            val causes = generateSequence<Throwable>(error) { it.cause }.toList()
            val status = causes.firstNotNullOfOrNull { (it as? HttpDataSource.InvalidResponseCodeException)?.responseCode }
            val kind = when (error.errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> StreamingFailure.Kind.NETWORK
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> StreamingFailure.Kind.TIMEOUT
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> StreamingFailure.Kind.HTTP
                in 2000 until 3000 -> StreamingFailure.Kind.IO // the other ERROR_CODE_IO_* codes
                else -> StreamingFailure.Kind.OTHER
            }
            episode.failed(target, StreamingFailure.isTransient(kind, causes, status), now)
            schedule()
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = episode.cancel()

        private fun target(): PlaybackRecovery.Target? {
            val item = player.currentMediaItem ?: return null
            val uri = item.localConfiguration?.uri
            val remote = uri?.scheme in listOf("http", "https") &&
                !Library(this@PlaybackService).prefs.getBoolean("offline", false)
            return PlaybackRecovery.Target(item.mediaId, "${item.mediaMetadata.extras?.getString(OrderEdits.KEY)}|$uri",
                player.currentMediaItemIndex, player.currentPosition, player.playWhenReady, remote)
        }

        private fun validated() = connectivity?.let { it.getNetworkCapabilities(it.activeNetwork) }
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

        private fun schedule() {
            main.removeCallbacks(wake)
            episode.nextWake(now, validated())?.let { main.postDelayed(wake, (it - now).coerceAtLeast(0L)) }
        }

        private fun retry() {
            val target = target() ?: return
            if (episode.takeRetry(target, validated(), now)) player.prepare()
            schedule()
        }
    }

    /** Per played track: the history entry, and listened time and skips for the taste profile. */
    private inner class Listening : Player.Listener {
        private val collection by lazy { CollectionStore(this@PlaybackService) }
        private val taste by lazy { ListeningTaste(this@PlaybackService) }
        private var id: String? = null
        private var heard = 0L
        private var since = 0L

        /** Adds the time played since the last count; hands it on in pieces the taste store accepts. */
        fun count() {
            if (since > 0L) heard += now - since
            since = if (player.isPlaying) now else 0L
            if (heard >= TASTE_PIECE_MS) flush(false)
        }

        fun flush(skip: Boolean) {
            id?.takeIf { heard > 0L || skip }?.let { taste.record(it, heard, skip) }
            heard = 0L
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = count()

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            count()
            flush(reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && !mixer.mixing)
            id = mediaItem?.mediaId
            id?.let(collection::recordPlayed)
        }
    }

    sealed class Resolved
    class Playable(val item: MediaItem, val audioOnly: Boolean) : Resolved()
    class Refused(val reason: String) : Resolved()

    companion object {
        private const val TICK_MS = 100L
        private const val METER_MS = 16L
        /** The crossfade asked of MixPlanner outside previa mode. */
        private const val CROSSFADE_MS = 12_000L
        private const val RADIO_RETRY_MS = 30_000L
        /** ListeningTaste takes at most 6 s a call. */
        private const val TASTE_PIECE_MS = 5_000L

        /** A queue item's extras: a fresh occurrence token and its origin. */
        fun extras(origin: String) = Bundle().apply {
            putString(OrderEdits.KEY, UUID.randomUUID().toString())
            putString(QueueOrigin.KEY, origin)
        }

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
