package app.pulso.player

import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The playing track's lyrics: the cached ones, else the best LRCLIB match, or a file the user
 * picks. Line-timed lyrics get estimated word timing. They show full screen in CinematicLyrics and
 * as the timeline's balloon; [documentChanged] hands each document on (VideoLoop takes it).
 */
internal class LyricsScreen(private val activity: MainActivity, root: FrameLayout, timeline: LiquidTimeline) {
    var documentChanged: (LyricDocument?) -> Unit = {}
    var document: LyricDocument? = null
        private set
    private var entry: LibraryEntry? = null
    private var durationMs = 0L
    private var request = 0
    private fun dp(n: Int) = activity.dp(n)

    // Registered while MainActivity is created: PlayerScreen builds this screen in onCreate.
    private val pick = activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(::import) }
    private val status = PulsoUi.text(activity, "", 13, PulsoUi.muted).apply { gravity = Gravity.CENTER }
    val lyrics = CinematicLyrics(activity).apply {
        onSeek = { ms -> activity.controller?.seekTo(ms) }
        setPadding(dp(8), dp(16), dp(8), dp(8))
    }
    val overlay = FrameLayout(activity).apply {
        background = PulsoUi.background()
        visibility = View.GONE
        isClickable = true
        addView(PulsoUi.column(activity).apply {
            setPadding(dp(22), dp(8), dp(22), dp(28))
            addView(PulsoUi.row(activity).apply {
                addView(PulsoUi.icon(activity, "down", "Cerrar letra") { close() })
                addView(PulsoUi.mono(activity, "LETRA").apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(PulsoUi.icon(activity, "plus", "Importar letra") { pick.launch(arrayOf("*/*")) })
            })
            addView(lyrics, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status, LinearLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -1))
    }
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = close()
    }
    private val frame = object : Runnable {
        override fun run() {
            val player = activity.controller ?: return
            lyrics.at(player.currentPosition)
            if (isOpen && player.isPlaying) lyrics.postOnAnimation(this)
        }
    }

    init {
        root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
        timeline.lyric = { ms -> document?.let { doc -> doc.activeAt(ms).let { it to doc.lines.getOrNull(it)?.text.orEmpty() } } ?: (-1 to "") }
    }

    val isOpen get() = overlay.visibility == View.VISIBLE

    fun open() {
        if (entry == null || isOpen) return
        overlay.visibility = View.VISIBLE
        overlay.bringToFront()
        activity.onBackPressedDispatcher.addCallback(back)
        follow()
    }

    fun close() {
        overlay.visibility = View.GONE
        back.remove()
        lyrics.removeCallbacks(frame)
    }

    private fun follow() {
        lyrics.removeCallbacks(frame)
        if (isOpen) frame.run()
    }

    /** Called on every player event: a new track looks its lyrics up; the view follows the position. */
    fun update(current: LibraryEntry?, duration: Long) {
        durationMs = duration.coerceAtLeast(0)
        lyrics.playbackDurationMs = durationMs
        if (current?.id != entry?.id) {
            entry = current
            show(null, if (current == null) "" else "Buscando la letra…")
            if (current == null) close() else find(current)
        }
        follow()
    }

    /**
     * The cache, else LRCLIB searched by the suggested title; the choice is made back on the main
     * thread, where the player's duration is known by then, and saved.
     */
    private fun find(track: LibraryEntry) {
        val asked = ++request
        val title = LyricsRepository.suggestedTitle(track)
        activity.worker.execute {
            val found = runCatching { LyricsRepository.cached(activity, track.id).let { it to if (it == null) LyricsRepository.search(title) else emptyList() } }
            activity.handler.post {
                if (asked != request || activity.isDestroyed) return@post
                found.onFailure { show(null, "No pudimos buscar la letra. Revisá tu conexión.") }
                found.onSuccess { (cached, choices) ->
                    val seconds = durationMs / 1000
                    val chosen = cached ?: (choices.firstOrNull { LyricsRepository.exact(it, title, track.artist, seconds) }
                        ?: LyricsRepository.best(choices, title, track.artist, seconds))?.document?.also { doc -> activity.worker.execute { LyricsRepository.save(activity, track.id, doc) } }
                    show(chosen, "No encontramos la letra de este tema.")
                }
            }
        }
    }

    /** A picked LRC, enhanced LRC or Lyricsfile replaces the track's lyrics; a refusal shows as it is. */
    private fun import(uri: Uri) {
        val track = entry ?: return
        status.text = "Leyendo el archivo…"
        activity.worker.execute {
            val read = runCatching {
                val bytes = ByteArray(LyricsTiming.MAX_BYTES + 1)
                var size = 0
                (activity.contentResolver.openInputStream(uri) ?: error("No pudimos abrir el archivo.")).use { input ->
                    while (size < bytes.size) size += input.read(bytes, size, bytes.size - size).takeIf { it >= 0 } ?: break
                }
                LyricsTiming.imported(String(bytes, 0, size, Charsets.UTF_8)).also { LyricsRepository.save(activity, track.id, it) }
            }
            activity.handler.post {
                if (activity.isDestroyed || entry?.id != track.id) return@post
                read.onSuccess { request++; show(it, "") }
                read.onFailure { status.text = it.message ?: "No pudimos leer el archivo." }
            }
        }
    }

    private fun show(found: LyricDocument?, missing: String) {
        val shown = found?.let { LyricInterpolation.estimate(it, durationMs) }
        document = shown
        lyrics.setDocument(shown ?: LyricDocument(emptyList()))
        status.text = when {
            shown == null -> missing
            shown.instrumental -> "Tema instrumental."
            else -> shown.source + if (shown.estimated) " · palabras estimadas" else ""
        }
        documentChanged(shown)
        follow()
    }
}
