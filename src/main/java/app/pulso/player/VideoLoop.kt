/*
 * Shows a muted, looping video backdrop for the current track. It is stacked from artwork, cropped
 * video, a gradient shade, optional timed lyrics and a status message. update takes the track, the
 * play state and the track duration, and rebuilds the player only when the track or the offline
 * preference changes. It waits for a positive duration because the loop is clipped to
 * LoopWindow.middle of it. Lyrics show only when enabled and the document has lines or plain text
 * and is not instrumental; at passes positions to them. stop releases the player and clears both
 * keys, so the next update starts over.
 */
package app.pulso.player

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ClippingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

@OptIn(UnstableApi::class)
internal class VideoLoop(c: Context) : FrameLayout(c) {
    private val surface: PlayerView
    private val crop: CoverVideoHost
    private val cover: ImageView
    private val message: TextView
    private val shade: View
    private val lyrics: CinematicLyrics
    /**
     * Owned by this view: it is created in update and released and nulled only in stop.
     */
    private var visual: ExoPlayer? = null
    internal val loopPlayer: ExoPlayer? get() = visual
    /**
     * Holds the last pair update attempted, set even when no player is built, so an unavailable
     * video is not retried until the pair changes. requestedKey marks the pair whose artwork was
     * loaded.
     */
    private var key = ""
    private var requestedKey = ""
    private var lyricsEnabled = false
    private var currentDoc: LyricDocument? = null

    fun setLyricsEnabled(enabled: Boolean) {
        lyricsEnabled = enabled
        updateLyricsVisibility()
    }
    fun setLyricDocument(doc: LyricDocument?) {
        // Compares identity, so the same document object is not passed to lyrics twice.
        if (currentDoc === doc) return
        currentDoc = doc
        // Lyrics keep their previous document when the new one is null, empty or instrumental;
        // updateLyricsVisibility then hides them.
        if (doc != null && (doc.lines.isNotEmpty() || doc.plain.isNotBlank()) &&
            !doc.instrumental
        ) {
            lyrics.setDocument(doc)
        }
        updateLyricsVisibility()
    }
    private fun updateLyricsVisibility() {
        val document = currentDoc
        val visible = lyricsEnabled && document != null && !document.instrumental &&
            (document.lines.isNotEmpty() || document.plain.isNotBlank())
        lyrics.visibility = if (visible) View.VISIBLE else View.GONE
    }
    fun at(positionMs: Long) {
        if (lyricsEnabled && lyrics.visibility == View.VISIBLE) lyrics.at(positionMs)
    }
    fun immersive(value: Boolean) {
        shade.animate().cancel()
        // Cancelling first lets a new call take over mid-fade; immersive mode fades the shade out.
        shade.animate().alpha(if (value) 0f else 1f).setDuration(180).start()
    }

    init {
        surface = LayoutInflater.from(c).inflate(R.layout.cinema_video, this, false) as PlayerView
        crop = CoverVideoHost(c, surface)
        cover = Artwork.view(c, "", 300)
        message = PulsoUi.text(c, "", 12).apply { gravity = Gravity.CENTER; setPadding(40, 20, 40, 20) }
        shade = View(c).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xC80A100B.toInt(), 0x180A100B, 0x800A100B.toInt(), 0xF20A100B.toInt())
            )
        }
        lyrics = CinematicLyrics(c).apply {
            interactive = false
            shadowContrast = true
            visibility = View.GONE
            setPadding(
                PulsoUi.dp(c, 24),
                PulsoUi.dp(c, 96),
                PulsoUi.dp(c, 76),
                PulsoUi.dp(c, 116)
            )
        }
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Adding views in this order sets the drawing order, with artwork at the bottom and the
        // message on top. The artwork shows until the first video frame hides it.
        addView(cover, LayoutParams(-1, -1))
        addView(crop, LayoutParams(-1, -1))
        addView(shade, LayoutParams(-1, -1))
        addView(lyrics, LayoutParams(-1, -1))
        addView(message, LayoutParams(-1, -2, Gravity.CENTER))
    }

    fun update(entry: LibraryEntry?, playing: Boolean, durationMs: Long) {
        lyrics.playbackDurationMs = durationMs.coerceAtLeast(0)
        if (entry == null) {
            stop(); cover.setImageDrawable(null); cover.visibility = View.VISIBLE
            message.text = "Elegí un tema para activar el loop."; return
        }
        val offlineMode = Library(context).prefs.getBoolean("offline", false)
        // Including the offline flag makes a preference switch rebuild the player, e.g. "id|false"
        // becomes "id|true".
        val next = entry.id + "|" + offlineMode
        if (requestedKey != next) {
            stop(); requestedKey = next; Artwork.load(cover, entry.sourceUrl); cover.visibility = View.VISIBLE
        }
        // Without a duration the clip window cannot be computed, so only an existing player's play
        // state is updated.
        if (durationMs <= 0L) {
            visual?.playWhenReady = playing
            message.text = "Preparando el fragmento central…"
            return
        }
        if (key != next) {
            key = next
            // Entries with a sourceUrl ask OfflineStore; other entries count as downloaded when
            // Library reports a local video.
            val downloaded = if (entry.sourceUrl.isNotBlank()) {
                OfflineStore.completed(context, entry.id, "video")
            } else Library(context).sources(entry).localVideo != null
            if (offlineMode && !downloaded) {
                message.text = "Descargá el videoclip para ver el loop sin conexión."
                return
            }
            val uri = if (entry.sourceUrl.isNotBlank()) OfflineStore.uri(entry, "video")
                else Library(context).sources(entry).let { it.localVideo ?: it.video }
            if (uri.isNullOrBlank()) { message.text = "Este tema no tiene un videoclip disponible."; return }
            message.text = "Preparando tu loop…"
            val player = ExoPlayer.Builder(context).build()
            // The player is muted and has audio tracks disabled, so only video is decoded, and
            // REPEAT_MODE_ONE replays the clipped window.
            player.volume = 0f
            player.repeatMode = Player.REPEAT_MODE_ONE
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
            player.addListener(object : Player.Listener {
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    crop.videoSize(videoSize)
                }
                override fun onRenderedFirstFrame() { message.text = ""; cover.visibility = View.GONE }
                override fun onPlayerError(error: PlaybackException) {
                    message.text = "No se pudo cargar el loop. La música sigue."
                    cover.visibility = View.VISIBLE
                }
            })
            val item = MediaItem.Builder().setUri(uri)
                .setMediaId(entry.id)
                .setCustomCacheKey(entry.id + ":video")
                .build()
            val upstream = if (entry.sourceUrl.isNotBlank())
                OfflineStore.playbackFactory(context, downloaded)
            else OfflineStore.upstream(context, true)
            // LoopWindow.middle is given milliseconds, while ClippingMediaSource takes
            // microseconds, hence the × 1000.
            val clipWindow = LoopWindow.middle(durationMs)
            val source = ClippingMediaSource(
                ProgressiveMediaSource.Factory(upstream)
                    .createMediaSource(item),
                clipWindow.first * 1_000L, clipWindow.second * 1_000L
            )
            player.setMediaSource(source)
            surface.player = player
            player.prepare()
            visual = player
        }
        // Applied on every call so a reused player follows the music's play and pause.
        visual?.playWhenReady = playing
    }

    fun stop() {
        // Clearing both keys forces a rebuild on the next update. Dropping currentDoc lets
        // setLyricDocument accept the same document again.
        surface.player = null; crop.videoSize(VideoSize.UNKNOWN); visual?.release(); visual = null; key = ""
        requestedKey = ""; currentDoc = null; lyrics.visibility = View.GONE
    }
}
