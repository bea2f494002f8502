/*
 * Drives a compact player strip and a full-screen player view. Both mirror the media controller
 * held by the activity. update() is the central redraw: it matches the current media item to a
 * library entry by mediaId, fills titles, like state and the action row, and schedules a 250 ms
 * ticker that moves the timeline while playing. Opening and closing run through PlayerMorph; once
 * it stops with the full view shown, the pages are reported as covered. The queue drawer lists the
 * items after the current one, and every drag, swipe or undo goes through edit(), which turns a
 * QueueEdits plan into move, add and remove calls on the controller.
 */
package app.pulso.player

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import kotlin.jvm.internal.Ref

/**
 * The mini player above the dock and the full player over the pages, both following
 * activity.controller: transport, timeline, like, download, the artist's channel and the queue.
 */
internal class PlayerScreen(private val activity: MainActivity, private val root: FrameLayout, private val covered: (Boolean) -> Unit) {
    private fun dp(n: Int) = activity.dp(n)
    private val morph = PlayerMorph(root)
    private val collection = CollectionStore(activity)
    /**
     * The running spin-down or spin-up animator. toggle cancels it before starting another, so two
     * ramps never write playback parameters at the same time.
     */
    private var brake: ValueAnimator? = null
    /**
     * Id of the entry whose artwork and action row were last built. update rebuilds them only when
     * the current entry's id differs from this.
     */
    private var shownId = ""
    /**
     * The last item swiped out of the queue, paired with its MediaItem so that undo can insert it
     * again. A later removal replaces it, an undo clears it, and any other edit keeps it.
     */
    private var removed: Pair<QueueEdits.Removed, MediaItem>? = null
    /**
     * Keys the drawer last rendered, from the current item onward. edit hands them to QueueEdits
     * along with the live list.
     */
    private var queueExpected = emptyList<String>()
    /**
     * Last value passed to covered. update reads it so the strip stays INVISIBLE rather than
     * VISIBLE while the full player hides the pages.
     */
    private var pagesCovered = false

    private val miniArt = Artwork.view(activity, "", 44)
    private val miniTitle = PulsoUi.text(activity, "", 14, PulsoUi.white, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
    private val miniArtist = PulsoUi.text(activity, "", 12, PulsoUi.muted).apply { maxLines = 1 }
    private val miniToggle = PulsoUi.icon(activity, "play", "Reproducir o pausar", 44) { activity.togglePlay() }
    /**
     * Starts GONE and shows once update finds a current item. A tap on the strip opens the full
     * player.
     */
    val mini = PulsoUi.row(activity).apply {
        background = PulsoUi.surface(PulsoUi.panel, dp(18))
        setPadding(dp(10), dp(6), dp(6), dp(6))
        visibility = View.GONE
        addView(miniArt)
        addView(PulsoUi.column(activity).apply {
            setPadding(dp(12), 0, dp(8), 0)
            addView(miniTitle); addView(miniArtist)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(miniToggle)
        isClickable = true
        setOnClickListener { open() }
    }

    private val title = PulsoUi.text(activity, "", 24, PulsoUi.white, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    private val artist = PulsoUi.text(activity, "", 15, PulsoUi.muted).apply {
        isClickable = true
        setOnClickListener { openChannel() }
    }
    private val motion = MotionSheen(activity)
    private val art = AlbumArtwork(activity)
    private val glass = AlbumGlass(activity, art)
    private val atmosphere = CoverAtmosphere(activity)
    private val backdrop = CinematicBackdrop(activity)
    val loop = VideoLoop(activity)
    private var loopOn = false
    /**
     * A tap on the right half seeks +10 s and on the left half −10 s. For example, on a 1080 px
     * wide loop a tap at x = 700 seeks forward. The loop is inserted at index 0, beneath any other
     * children of the layer.
     */
    private val gestures = VideoGestureLayer(activity, { x -> seekBy(if (x > loop.width / 2f) 10_000L else -10_000L) }, { activity.togglePlay() }).apply {
        addView(loop, 0, FrameLayout.LayoutParams(-1, -1))
        visibility = View.GONE
    }
    /**
     * Holds the glass cover and the video layer stacked at full size. showLoop keeps only one of
     * them visible, and swipes skip to the next or previous item.
     */
    private val swipe = LoopSwipeLayout(activity, { activity.controller?.seekToNext() }, { activity.controller?.seekToPrevious() }).apply {
        addView(glass, FrameLayout.LayoutParams(-1, -1))
        addView(gestures, FrameLayout.LayoutParams(-1, -1))
    }
    private val cover = SquareMediaHost(activity, swipe)
    val visuals = MusicVisuals(activity)
    private val loopToggle = PulsoUi.icon(activity, "video", "Ver el loop del videoclip") { showLoop(!loopOn) }
    private val elapsed = PulsoUi.mono(activity, "0:00")
    private val total = PulsoUi.mono(activity, "0:00").apply { gravity = Gravity.END }
    val timeline = LiquidTimeline(activity).apply {
        // The value is in thousandths of the duration, the same scale progress() writes. For
        // example, v = 250 on a 200 000 ms track seeks to 50 000 ms. A null value does nothing,
        // and a negative duration is clamped to 0, which seeks to the start.
        finishSeek = { value -> value?.let { v -> activity.controller?.let { it.seekTo(it.duration.coerceAtLeast(0) * v / 1000L) } } }
    }
    val lyrics = LyricsScreen(activity, root, timeline)
    private val like = PulsoUi.icon(activity, "heart", "Me gusta") { toggleLike() }
    private val actions = PulsoUi.row(activity).apply { gravity = Gravity.CENTER }
    /**
     * Callbacks in order: toggle play, previous, next, relative seek, open queue, close. The
     * relative seek clamps at 0, so at 3 000 ms a delta of −5 000 lands on 0.
     */
    private val transport: MechanicalTransport = MechanicalTransport(activity, { activity.togglePlay() },
        { activity.controller?.seekToPrevious() }, { activity.controller?.seekToNext() },
        { delta -> activity.controller?.let { it.seekTo((it.currentPosition + delta).coerceAtLeast(0)) } },
        { queue.open() }, { close() })
    private val large: LinearLayout = PulsoUi.column(activity).apply {
        setPadding(dp(22), dp(8), dp(22), dp(32))
        addView(PulsoUi.row(activity).apply {
            addView(PulsoUi.icon(activity, "down", "Cerrar reproductor") { close() })
            addView(PulsoUi.mono(activity, "REPRODUCIENDO").apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(PulsoUi.icon(activity, "more", "Opciones del tema") { options() })
            addView(PulsoUi.icon(activity, "lyrics", "Letra") { lyrics.open() })
            addView(PulsoUi.icon(activity, "queue", "Se viene") { queue.open() })
        })
        addView(cover, LinearLayout.LayoutParams(-1, dp(330)).apply { topMargin = dp(8); bottomMargin = dp(8) })
        addView(title)
        addView(artist)
        addView(timeline, LinearLayout.LayoutParams(-1, dp(72)))
        addView(PulsoUi.row(activity).apply {
            addView(elapsed, LinearLayout.LayoutParams(0, -2, 1f)); addView(total, LinearLayout.LayoutParams(0, -2, 1f))
        })
        addView(transport, LinearLayout.LayoutParams(-1, dp(96)))
        addView(actions, LinearLayout.LayoutParams(-1, -2))
        addView(visuals, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(16) })
    }
    private val scroll: PullAwareScrollView = PullAwareScrollView(activity) { full.visibility == View.VISIBLE }.apply {
        isFillViewport = true
        addView(large)
    }
    /**
     * The second callback inverts the pull amount for the morph: a pull of 0.3 gives progress 0.7.
     * On release, the third callback either settles closed and then hides, or settles back open.
     */
    val full: PlayerPullLayout = PlayerPullLayout(activity, { queue.open() }, { morph.progress(1f - it) }, { closing ->
        if (closing) morph.settle(false) { hide() } else morph.settle(true) {}
    }).apply {
        background = PulsoUi.background()
        visibility = View.GONE
        isClickable = true
        addView(atmosphere, FrameLayout.LayoutParams(-1, -1))
        addView(backdrop, FrameLayout.LayoutParams(-1, -1))
        addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }
    /**
     * fillQueue rebuilds the drawer body. The callback shows audio levels only while the full
     * player is visible and the drawer is closed.
     */
    val queue: QueueDrawer = QueueDrawer(root, ::fillQueue) { AudioLevels.visible = full.visibility == View.VISIBLE && !isQueueOpen() }

    private fun isQueueOpen() = queue.isOpen

    /**
     * Re-posts itself every 250 ms while the controller reports playing. After playback stops, the
     * next run refreshes once and does not reschedule.
     */
    private val ticker = object : Runnable {
        override fun run() {
            progress()
            if (activity.controller?.isPlaying == true) activity.handler.postDelayed(this, 250)
        }
    }

    init {
        // Lets the spin end listeners redraw the transport after a ramp finishes.
        activity.mechanical = transport
        motion.observe(glass)
        lyrics.documentChanged = { loop.setLyricDocument(it) }
        loop.setLyricsEnabled(true)
        glass.artworkChanged = { atmosphere.artwork(art.drawable) }
        backdrop.visibility = View.GONE
        // Once the full player stands still over the pages, they are hidden beneath it.
        morph.onRunningChanged = { running -> cover(!running && isOpen) }
    }

    val isOpen get() = full.visibility == View.VISIBLE

    fun open() {
        // Repeat calls are ignored, and nothing opens without a current item.
        if (isOpen || activity.controller?.currentMediaItem == null) return
        // The callback makes the full view visible, turns audio levels on and redraws everything.
        morph.open(mini, miniArt, large, { full.visibility = View.VISIBLE; queue.display(true, 0); AudioLevels.visible = true; update() })
    }

    fun close() {
        if (!isOpen) return
        // The drawer closes first. hide() only runs once the closing settle completes.
        queue.close()
        morph.beginClose(large)
        morph.settle(false) { hide() }
    }

    private fun cover(value: Boolean) {
        pagesCovered = value
        covered(value)
        // GONE without an item. INVISIBLE while covered, so the strip keeps its layout space.
        // VISIBLE otherwise.
        mini.visibility = if (activity.controller?.currentMediaItem == null) View.GONE else if (value) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Stops motion, visual rendering and the video loop, then uncovers the pages.
     */
    private fun hide() {
        full.visibility = View.GONE
        motion.stop()
        visuals.renderingActive = false
        loop.stop()
        cover(false)
        queue.display(false, 0)
        AudioLevels.visible = false
    }

    private fun openChannel() {
        val entry = current() ?: return
        ChannelActivity.open(activity, entry.sourceUrl, entry.channelUrl)
    }

    private fun current(): LibraryEntry? {
        // Returns null with no controller or no item. Otherwise it does a linear search of the
        // library, which is also null for items not in the library.
        val id = activity.controller?.currentMediaItem?.mediaId ?: return null
        return activity.library.entries().firstOrNull { it.id == id }
    }

    private fun toggleLike() {
        val entry = current() ?: return
        collection.toggleLike(entry.id)
        update()
    }

    /** Redraws everything from the controller. */
    fun update() {
        val player = activity.controller
        // Lyrics are updated even with no item; the duration falls back to 0 without a controller.
        lyrics.update(current(), player?.duration ?: 0L)
        val item = player?.currentMediaItem
        mini.visibility = if (item == null) View.GONE else if (pagesCovered) View.INVISIBLE else View.VISIBLE
        // With no item, the full player is hidden and nothing else is drawn.
        if (item == null) { if (isOpen) hide(); return }
        // An active spin-down still counts as playing, so the pause glyph stays until the brake
        // ends.
        val playing = player.playWhenReady || activity.vinylBraking
        val entry = current()
        val meta = item.mediaMetadata
        // Controller metadata wins; the library title is the fallback, then an empty string.
        miniTitle.text = meta.title ?: entry?.title.orEmpty()
        miniArtist.text = meta.artist ?: entry?.artist.orEmpty()
        title.text = miniTitle.text
        artist.text = miniArtist.text
        artist.contentDescription = "Abrir el canal de ${miniArtist.text}"
        mini.contentDescription = "Abrir el reproductor: ${miniTitle.text}"
        miniToggle.glyph = if (playing) "pause" else "play"
        miniToggle.invalidate()
        transport.refresh(playing)
        timeline.playing = player.isPlaying
        val liked = entry != null && collection.isLiked(entry.id)
        like.glyph = if (liked) "heartFilled" else "heart"
        like.tint = if (liked) PulsoUi.orange else PulsoUi.white
        like.contentDescription = if (liked) "Quitar de Me gusta" else "Me gusta"
        like.invalidate()
        // The artwork and action row are rebuilt only when the entry changes. A null entry leaves
        // the previous ones in place.
        if (entry != null && entry.id != shownId) {
            shownId = entry.id
            Artwork.load(miniArt, entry.sourceUrl)
            Artwork.load(art, entry.sourceUrl)
            actions.removeAllViews()
            actions.addView(like)
            actions.addView(DownloadButton(activity, listOf(entry.id), "Descargar ${entry.title}"), LinearLayout.LayoutParams(dp(48), dp(48)))
            actions.addView(PulsoUi.icon(activity, "user", "Abrir el canal del artista") { openChannel() })
            actions.addView(loopToggle)
        }
        visuals(playing, entry)
        progress()
        // Removing the pending ticker before posting keeps a single 250 ms chain.
        activity.handler.removeCallbacks(ticker)
        if (player.isPlaying) activity.handler.postDelayed(ticker, 250)
        queue.contentChanged()
    }

    /** The cover, loop, backdrop and visuals follow the play state while the full player is shown. */
    private fun visuals(playing: Boolean, entry: LibraryEntry?) {
        // The cover animates only while playing, open and not showing the loop.
        glass.update(playing && isOpen && !loopOn)
        if (isOpen && playing && !loopOn) motion.start() else motion.stop()
        // The style is read on every update, so a change in settings applies at the next redraw.
        visuals.style = activity.library.prefs.getString("visualStyle", "spectrum") ?: "spectrum"
        visuals.playing = playing
        visuals.renderingActive = isOpen
        // When closed, the loop and backdrop are left untouched.
        if (!isOpen) return
        if (loopOn) loop.update(entry, playing, activity.controller?.duration?.coerceAtLeast(0) ?: 0L)
        // The backdrop shares the loop's player. It is reassigned only when the instance differs.
        if (backdrop.video.player !== loop.loopPlayer) backdrop.video.player = loop.loopPlayer
        // The backdrop draws video only when the loop is on and already has a player.
        backdrop.update(entry?.sourceUrl.orEmpty(), loopOn && loop.loopPlayer != null, playing)
    }

    private fun showLoop(on: Boolean) {
        loopOn = on
        gestures.visibility = if (on) View.VISIBLE else View.GONE
        // INVISIBLE keeps the cover's size while the video layer takes over.
        glass.visibility = if (on) View.INVISIBLE else View.VISIBLE
        backdrop.visibility = if (on) View.VISIBLE else View.GONE
        atmosphere.visibility = if (on) View.GONE else View.VISIBLE
        loopToggle.tint = if (on) PulsoUi.orange else PulsoUi.white
        loopToggle.contentDescription = if (on) "Ver la portada" else "Ver el loop del videoclip"
        // Turning off stops the loop and detaches the backdrop from its player before redrawing.
        if (!on) { loop.stop(); backdrop.video.player = null }
        update()
    }

    private fun seekBy(delta: Long) {
        val player = activity.controller ?: return
        // The target position comes from VideoSeek.position, given the position, duration and
        // delta.
        player.seekTo(VideoSeek.position(player.currentPosition, player.duration, delta))
    }

    /** The track's options on frosted glass. */
    private fun options() {
        val entry = current() ?: return
        // The sheet shares the player's motion sheen.
        val sheet = GlassSheet(root, entry.title, entry.artist, motion = motion)
        sheet.body.addView(PulsoUi.button(activity, "Ver el canal del artista") { sheet.dismiss(); openChannel() })
        // The label reflects the like state at the moment the sheet opens.
        sheet.body.addView(PulsoUi.button(activity, if (collection.isLiked(entry.id)) "Quitar de Me gusta" else "Agregar a Me gusta") { toggleLike(); sheet.dismiss() })
        val playlists = PlaylistStore(activity)
        // Radio snapshot playlists are not offered as targets.
        playlists.all().filterNot { it.radioSnapshot }.forEach { list ->
            sheet.body.addView(PulsoUi.button(activity, "Agregar a “${list.title}”") { playlists.addTrack(list.id, entry.id); sheet.dismiss() })
        }
        sheet.show()
    }

    private fun progress() {
        val player = activity.controller ?: return
        // Keeps the video loop in step with the audio position.
        if (loopOn) loop.at(player.currentPosition)
        val duration = player.duration.coerceAtLeast(0)
        timeline.durationMs = duration
        // Thousandths of the track, multiplied before dividing to keep precision. For example, 45
        // 000 of 180 000 ms gives 250. A zero duration gives 0 instead of dividing by zero.
        timeline.progress = if (duration > 0) (player.currentPosition * 1000 / duration).toInt() else 0
        elapsed.text = time(player.currentPosition)
        total.text = time(duration)
    }

    /**
     * Drops partial seconds and leaves minutes unbounded. 125 400 ms becomes "2:05", 3 700 000 ms
     * becomes "61:40", and a negative value becomes "0:00".
     */
    private fun time(ms: Long) = (ms.coerceAtLeast(0) / 1000).let { "${it / 60}:${(it % 60).toString().padStart(2, '0')}" }

    /** Pause spins the platter down and resume spins it up when the vinyl brake is on. */
    fun toggle() {
        val player = activity.controller ?: return
        // A tap during a spin-down counts as a resume, because playWhenReady is still true while
        // vinylBraking is set.
        val pausing = player.playWhenReady && !activity.vinylBraking
        // Cancelling the old ramp sets its own cancelled flag, so its end listener skips the reset
        // that the new ramp now owns.
        brake?.cancel()
        brake = null
        // With the brake off or system animations disabled, playback switches at once and
        // vinylBraking is cleared.
        if (!ClubAudioState.vinylBrakeEnabled || !ValueAnimator.areAnimatorsEnabled()) {
            activity.vinylBraking = false
            if (pausing) player.pause() else player.play()
            return activity.updatePlayback()
        }
        val cancelled = Ref.BooleanRef()
        activity.vinylBraking = pausing
        // A spin-up starts playback first and then ramps the speed up. A spin-down keeps playing
        // until its end listener pauses.
        if (!pausing) player.play()
        brake = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = if (pausing) VinylBrakeEngine.BRAKE_DURATION_MS else VinylBrakeEngine.SPIN_UP_DURATION_MS
            addUpdateListener {
                val t = it.animatedValue as Float
                val frame = if (pausing) VinylBrakeEngine.spinDownFrame(t) else VinylBrakeEngine.spinUpFrame(t)
                // Rises from 0 to 1 during a spin-down and falls from 1 to 0 during a spin-up.
                ClubAudioState.vinylSpinProgress = if (pausing) t else 1f - t
                // Every frame writes speed, pitch and volume straight to the controller.
                player.playbackParameters = PlaybackParameters(frame.speed, frame.pitch)
                player.volume = frame.volume
                transport.invalidate()
            }
            addListener(if (pausing) SpinDownEndListener(cancelled, activity) else SpinUpEndListener(cancelled, activity))
            start()
        }
        // Redraws at once so the controls reflect the ramp's start.
        activity.updatePlayback()
    }

    /**
     * One entry per controller item, in order. The key comes from the OrderEdits extra (empty if
     * absent), and the origin defaults to EXPLICIT. Items without extras use an empty Bundle.
     */
    private fun entries(player: Player) = (0 until player.mediaItemCount).map { i ->
        val item = player.getMediaItemAt(i)
        val extras = item.mediaMetadata.extras ?: Bundle()
        QueueEdits.Entry(extras.getString(OrderEdits.KEY).orEmpty(), item.mediaId, extras.getString(QueueOrigin.KEY) ?: QueueOrigin.EXPLICIT)
    }

    /** "Se viene": the items after the current one, to drag, swipe away or bring back. */
    private fun fillQueue() {
        val player = activity.controller ?: return
        val body = queue.body
        body.removeAllViews()
        val all = entries(player)
        // Includes the current item, although only the items after it get rows.
        val visible = all.drop(player.currentMediaItemIndex).map { it.key }
        queueExpected = visible
        // While a removal is pending, an undo button heads the list. Its title falls back to empty
        // when the entry isn't in the library.
        removed?.let { (gone, _) ->
            body.addView(PulsoUi.button(activity, "Deshacer: quitar ${activity.library.entries().firstOrNull { it.id == gone.entry.id }?.title.orEmpty()}") { edit("undo", gone.entry.key) })
        }
        val titles = activity.library.entries().associateBy { it.id }
        all.drop(player.currentMediaItemIndex + 1).forEach { entry ->
            val row = PulsoUi.row(activity).apply {
                setPadding(0, dp(6), 0, dp(6))
                background = PulsoUi.surface(PulsoUi.panel, dp(14))
                addView(PulsoUi.text(activity, titles[entry.id]?.title ?: entry.id, 15, PulsoUi.white, true).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(14), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, -2, 1f))
                if (entry.origin == QueueOrigin.RADIO) addView(PulsoUi.mono(activity, "RADIO"))
            }
            // The remove and move callbacks send this row's key to edit; a move also passes the
            // key it should land before.
            body.addView(SongGestures(row, entry.key, "Quitar", { edit("remove", entry.key) }, { before -> edit("move", entry.key, before) }).apply {
                contentDescription = titles[entry.id]?.title
            })
        }
        // Shown when the current item is the last one.
        if (all.size <= player.currentMediaItemIndex + 1) body.addView(PulsoUi.text(activity, "No hay nada más en la cola.", 14, PulsoUi.muted))
    }

    /** A queue edit checked by QueueEdits against what the drawer showed, then applied to the player. */
    internal fun edit(operation: String, token: String, before: String? = null): Boolean {
        val player = activity.controller ?: return false
        val all = entries(player)
        // Fails when there is no current item to anchor the edit.
        val active = all.getOrNull(player.currentMediaItemIndex)?.key ?: return false
        val visible = all.drop(player.currentMediaItemIndex).map { it.key }
        val plan = QueueEdits.edit(all, visible, active, queueExpected, operation, token, before, removed?.first)
        // A refused plan redraws the drawer from the player and reports false.
        if (plan == null) { fillQueue(); return false }
        // Captures the removed entry's MediaItem before the player changes.
        val lost = plan.removed?.let { gone -> gone to player.getMediaItemAt(all.indexOfFirst { it.key == gone.entry.key }) }
        val target = plan.entries.map { it.key }
        // Each pass re-reads the live list, because moves shift indices. A key already in place is
        // skipped, one found elsewhere is moved, and a missing one is the undone item, added back.
        // For example, with live [a,b,c,d] and target [a,c,b,d], c moves from 2 to 1 and the rest
        // already match.
        target.forEachIndexed { index, key ->
            val at = entries(player).indexOfFirst { it.key == key }
            when {
                at == index -> Unit
                at >= 0 -> player.moveMediaItem(at, index)
                else -> removed?.second?.let { player.addMediaItem(index, it) }
            }
        }
        // The loop leaves the target keys in the first target.size slots, so any leftover at the
        // end is the item being removed. For example, with [a,b,c] and target [a,c], c moves to 1
        // and b is then dropped.
        while (player.mediaItemCount > target.size) player.removeMediaItem(player.mediaItemCount - 1)
        // A new removal replaces the pending one, an undo clears it, and any other edit keeps it.
        removed = lost ?: if (operation == "undo") null else removed
        fillQueue()
        return true
    }
}
