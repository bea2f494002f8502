/*
 * Shows a channel's tracks, loading more pages as the user scrolls, and starts playback of a
 * chosen queue in MainActivity. load finds the channel on a single-thread executor and posts the
 * result back through the main-thread handler, which then rebuilds tracks, urls and visitedPages.
 * loadMore adds later pages and records each fetched page's key, so a page key seen again ends
 * paging. The loading and failed flags control both fetches and decide what footerState draws. A
 * retained Snapshot keeps the data across configuration changes, and the scroll position also goes
 * into the saved bundle.
 */
package app.pulso.player

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar

import androidx.activity.ComponentActivity
import androidx.core.view.WindowInsetsCompat

import java.util.concurrent.Executors

import org.schabi.newpipe.extractor.Page

class ChannelActivity : ComponentActivity() {
    companion object {
        /**
         * Returns without starting the screen when neither the channel passes isChannel nor the
         * video passes isYouTube, so the later load has something it can resolve.
         */
        fun open(context: Context, video: String, channel: String = "") {
            if (!YouTubeGateway.isChannel(channel) && !YouTubeGateway.isYouTube(video)) return
            context.startActivity(
                Intent(context, ChannelActivity::class.java)
                    .putExtra("channel", channel)
                    .putExtra("video", video),
            )
        }
    }

    /**
     * Holds what is needed to rebuild the screen without fetching again. It is built only once a
     * catalog exists.
     */
    private data class Snapshot(
        val info: ChannelCatalog,
        val tracks: List<CatalogTrack>,
        val next: Page?,
        val visited: Set<String>,
        val scroll: Parcelable?,
    )

    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val tracks = ArrayList<CatalogTrack>()
    /**
     * Track urls already shown. addTracks keeps this set in step with tracks so no url appears
     * twice.
     */
    private val urls = LinkedHashSet<String>()
    /**
     * Keys of continuation pages that were fetched successfully. They let loadMore spot a page it
     * has already fetched.
     */
    private val visitedPages = LinkedHashSet<String>()
    private lateinit var list: ListView
    private lateinit var header: LinearLayout
    private lateinit var footer: LinearLayout
    private var catalog: ChannelCatalog? = null
    /**
     * The continuation for the next fetch. Null or an invalid page means paging has ended.
     */
    private var next: Page? = null
    /**
     * Set while a fetch is running, so scrolling or button taps never start a second one.
     */
    private var loading = false
    /**
     * Stops automatic paging from the scroll listener until the user taps retry.
     */
    private var failed = false
    /**
     * Scroll state from the bundle. It is applied after the first successful load and then
     * cleared, so later reloads do not jump.
     */
    private var savedScroll: Parcelable? = null

    private val adapter = object : BaseAdapter() {
        override fun getCount() = tracks.size
        override fun getItem(position: Int) = tracks[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
            // Reuses the recycled view only when it is a TrackRow; otherwise a new row is built.
            val row = recycled as? TrackRow ?: TrackRow(this@ChannelActivity)
            row.bind(tracks[position])
            return row
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedScroll = savedInstanceState?.getParcelable("channelScroll")
        val root = PulsoUi.column(this)
        root.background = PulsoUi.background()
        // Pads the root by the top and bottom system-bar insets and passes the insets on
        // unchanged.
        root.setOnApplyWindowInsetsListener { view, source ->
            val bars = WindowInsetsCompat.toWindowInsetsCompat(source)
                .getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, bars.top, 0, bars.bottom)
            source
        }
        root.addView(PulsoUi.row(this).apply {
            setPadding(dp(12), dp(4), dp(16), dp(4))
            addView(PulsoUi.icon(this@ChannelActivity, "back", "Volver") { finish() })
            addView(PulsoUi.mono(this@ChannelActivity, "ARTISTAS / CHETUKIFY"))
        })
        header = PulsoUi.column(this)
        footer = PulsoUi.column(this).apply { setPadding(dp(22), dp(8), dp(22), dp(24)) }
        list = ListView(this).apply {
            dividerHeight = 0
            divider = null
            cacheColorHint = 0
            clipToPadding = false
            // The header and footer are added as non-selectable, but they still count in the
            // positions the list reports.
            addHeaderView(header, null, false)
            addFooterView(footer, null, false)
            adapter = this@ChannelActivity.adapter
            // Positions include the header, so the header count is subtracted. getOrNull ignores a
            // click on the footer.
            setOnItemClickListener { _, _, position, _ ->
                tracks.getOrNull(position - headerViewsCount)?.let { play(it, false) }
            }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
                // total includes the header and footer. Example: with total 30, first 20 and
                // visible 6, 26 >= 26, so the next page loads four rows before the end.
                override fun onScroll(
                    view: AbsListView,
                    first: Int,
                    visible: Int,
                    total: Int,
                ) {
                    // Fetch the next page when the end of the list is near
                    if (
                        visible > 0 &&
                            first + visible >= total - 4 &&
                            !failed &&
                            !loading &&
                            catalog != null &&
                            Page.isValid(next)
                    ) loadMore()
                }
            })
        }
        // Width -1 matches the parent, and a height of 0 with weight 1 makes the list fill the
        // space below the top bar.
        root.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Present after a configuration change. In that case the retained data is shown and the
        // network fetch is skipped.
        val saved = lastCustomNonConfigurationInstance as? Snapshot
        if (saved != null) {
            catalog = saved.info
            next = saved.next
            addTracks(saved.tracks)
            visitedPages.addAll(saved.visited)
            renderHeader(saved.info)
            adapter.notifyDataSetChanged()
            footerState()
            // Scroll is restored after the adapter is notified, so the rows it refers to exist.
            saved.scroll?.let(list::onRestoreInstanceState)
        } else {
            load()
        }
    }

    private fun load() {
        if (loading) return
        // With the offline preference set, a message is shown without a retry button and nothing
        // is fetched.
        if (Library(this).prefs.getBoolean("offline", false)) {
            message(
                "Estás sin conexión",
                "Desactivá Solo descargas para explorar el canal.",
                retry = false,
            )
            return
        }
        loading = true
        failed = false
        message("Buscando el canal…", "Su música, en un solo lugar.", retry = false, progress = true)
        worker.execute {
            // Uses the channel extra when it passes isChannel, and otherwise asks for the uploader
            // of the video extra. Any exception becomes a failed result.
            val result = runCatching {
                val channel = intent.getStringExtra("channel").orEmpty()
                    .takeIf(YouTubeGateway::isChannel)
                    ?: YouTubeGateway.uploaderChannel(intent.getStringExtra("video").orEmpty())
                YouTubeGateway.channel(channel)
            }
            handler.post {
                // The result is dropped if the activity is going away, because its views should no
                // longer be touched.
                if (isDestroyed || isFinishing) return@post
                loading = false
                result.onSuccess {
                    catalog = it
                    next = it.next
                    // A retry replaces everything, so old tracks, urls and page keys are cleared
                    // before the new ones are added.
                    tracks.clear()
                    urls.clear()
                    visitedPages.clear()
                    addTracks(it.tracks)
                    renderHeader(it)
                    adapter.notifyDataSetChanged()
                    footerState()
                    savedScroll?.let(list::onRestoreInstanceState)
                    savedScroll = null
                }
                result.onFailure {
                    failed = true
                    message(
                        "No pudimos abrir el canal",
                        "Revisá la conexión y probá otra vez.",
                        retry = true,
                    )
                }
            }
        }
    }

    /**
     * Play and shuffle both pass the first track. Shuffle then ignores it and starts from the
     * shuffled order.
     */
    private fun renderHeader(info: ChannelCatalog) {
        header.removeAllViews()
        header.addView(
            ChannelHeader(
                this,
                info,
                onPlay = { play(tracks.firstOrNull(), false) },
                onShuffle = { play(tracks.firstOrNull(), true) },
            ),
        )
    }

    /**
     * Replaces the content of both the header and the footer, so any earlier footer state
     * disappears.
     */
    private fun message(
        title: String,
        detail: String,
        retry: Boolean,
        progress: Boolean = false,
    ) {
        header.removeAllViews()
        footer.removeAllViews()
        header.addView(PulsoUi.column(this).apply {
            setPadding(dp(24), dp(48), dp(24), dp(32))
            addView(PulsoUi.text(this@ChannelActivity, title, 24, PulsoUi.white, true))
            addView(PulsoUi.text(this@ChannelActivity, detail, 14, PulsoUi.muted))
            if (progress) addView(ProgressBar(this@ChannelActivity).apply {
                indeterminateTintList = ColorStateList.valueOf(PulsoUi.orange)
            }, LinearLayout.LayoutParams(dp(28), dp(28)))
            if (retry) addView(PulsoUi.button(this@ChannelActivity, "Reintentar", false) { load() })
        })
    }

    private fun addTracks(items: List<CatalogTrack>) {
        // Example: urls already holds b and items are a, b, a. Only the first a is appended.
        items.forEach { if (urls.add(it.url)) tracks += it }
    }

    // Identifies a page so the same continuation is never fetched twice
    private fun pageKey(page: Page) =
        "${page.url.orEmpty()}|${page.id.orEmpty()}|${page.ids}|${page.body?.contentHashCode()}"

    private fun loadMore() {
        val page = next ?: return
        val source = catalog ?: return
        val tab = source.tab ?: return
        if (loading || !Page.isValid(page)) return
        val key = pageKey(page)
        // A continuation that was already fetched means the source is looping. Paging ends instead
        // of adding the same tracks again.
        if (key in visitedPages) {
            next = null
            footerState()
            return
        }
        // The footer is redrawn right away so the spinner shows while the worker runs.
        loading = true
        failed = false
        footerState()
        worker.execute {
            val result = runCatching { YouTubeGateway.moreChannel(tab, page) }
            handler.post {
                if (isDestroyed || isFinishing) return@post
                loading = false
                result.onSuccess {
                    val (more, following) = it
                    // The key is recorded only on success, so a failed page can be tried again.
                    visitedPages += key
                    addTracks(more)
                    // A following page whose key was already fetched is dropped, which ends
                    // paging.
                    next = following?.takeIf { value -> pageKey(value) !in visitedPages }
                    adapter.notifyDataSetChanged()
                }
                // On failure next is kept, so the retry button fetches the same page again.
                if (result.isFailure) failed = true
                footerState()
            }
        }
    }

    /**
     * Priority: spinner, then retry, then the empty-channel text, then the more button. With no
     * valid next and some tracks, the footer stays empty.
     */
    private fun footerState() {
        footer.removeAllViews()
        if (loading) {
            footer.addView(ProgressBar(this).apply {
                indeterminateTintList = ColorStateList.valueOf(PulsoUi.orange)
            }, LinearLayout.LayoutParams(dp(26), dp(26)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        } else if (failed) {
            footer.addView(
                PulsoUi.button(this, "No se pudo cargar · Reintentar", false) { loadMore() },
            )
        } else if (tracks.isEmpty()) {
            footer.addView(
                PulsoUi.text(
                    this,
                    "Este canal todavía no tiene videos disponibles.",
                    14,
                    PulsoUi.muted,
                ),
            )
        } else if (Page.isValid(next)) {
            footer.addView(PulsoUi.button(this, "Más videos", false) { loadMore() })
        }
    }

    private fun play(selected: CatalogTrack?, shuffle: Boolean) {
        selected ?: return
        // Both branches copy tracks, so the queue does not change if the list grows later.
        val ordered = if (shuffle) tracks.shuffled() else tracks.toList()
        val library = Library(this)
        val queue = ordered.map(library::fromCatalog)
        // When shuffling, the queue starts at the first shuffled item. Otherwise it starts at the
        // entry whose url matches the chosen track.
        val first = if (shuffle) {
            queue.first()
        } else {
            queue[ordered.indexOfFirst { value -> value.url == selected.url }]
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front with the new
        // extras instead of stacking another one.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("playId", first.id)
                .putStringArrayListExtra("playQueue", ArrayList(queue.map { it.id })),
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The list's scroll state is saved for recreation, which load applies after a fresh fetch.
        outState.putParcelable("channelScroll", list.onSaveInstanceState())
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns null while no catalog has loaded, so a rotation during the first fetch simply
     * fetches again.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? =
        catalog?.let {
            Snapshot(
                it,
                tracks.toList(),
                next,
                visitedPages.toSet(),
                list.onSaveInstanceState(),
            )
        }

    private fun dp(value: Int) = PulsoUi.dp(this, value)

    override fun onDestroy() {
        // Stops the worker and removes pending posts, so no result reaches a destroyed activity.
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private class TrackRow(context: Context) : LinearLayout(context) {
        private val art = Artwork.view(context, "", 60)
        private val title = PulsoUi.text(context, "", 15, PulsoUi.white, true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
        private val detail = PulsoUi.text(context, "", 11, PulsoUi.muted).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(PulsoUi.dp(context, 22), PulsoUi.dp(context, 10), PulsoUi.dp(context, 22), PulsoUi.dp(context, 10))
            addView(art)
            addView(PulsoUi.column(context).apply {
                setPadding(PulsoUi.dp(context, 14), 0, PulsoUi.dp(context, 8), 0)
                addView(title)
                addView(detail)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The play icon is decoration only. It cannot be clicked and is hidden from
            // accessibility, since the row's description already covers it.
            addView(PulsoUi.icon(context, "play", "", 36) {}.apply {
                isClickable = false
                isFocusable = false
                tint = PulsoUi.muted
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }

        fun bind(track: CatalogTrack) {
            title.text = track.title
            // Example: a duration of 125 formats as 2:05. Zero or below shows Video.
            val time = if (track.duration > 0) {
                "${track.duration / 60}:${(track.duration % 60).toString().padStart(2, '0')}"
            } else {
                "Video"
            }
            detail.text = "${track.artist} · $time"
            Artwork.load(art, track.url)
            // Gives screen readers the title, artist and time as one phrase for the whole row.
            contentDescription = "Reproducir ${track.title}, ${track.artist}, $time"
        }
    }
}
