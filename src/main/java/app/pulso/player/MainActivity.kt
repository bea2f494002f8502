/*
 * Runs the main screen: three pages (home, search, library) swap inside a host frame under a glass
 * dock, with the mini and full player layered on top, and playback goes through a MediaController
 * that connects to PlaybackService asynchronously. A play request made before the controller
 * connects is kept in pendingPlay and replayed once it connects. Search text reaches
 * startSearchLookup, which works on the single worker thread and posts its reply back through
 * handler. A reply is drawn only while searchOperation still holds the value it started with. The
 * page and the query survive recreation through the saved instance state.
 */
package app.pulso.player

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * This order sets which pages are swipe neighbours and which way the tab change animates.
         */
        private val pages = listOf("home", "search", "library")

        /** Moves [entry] before [id] in the liked list, then redraws the page. */
        fun renderCollectionMove(store: CollectionStore, expectedIds: List<String>, entry: LibraryEntry, activity: MainActivity, id: String) {
            // The whole current page is rebuilt afterwards, so any page showing the liked list
            // reflects the store.
            store.moveLiked(expectedIds, entry.id, id)
            activity.renderPage()
        }
    }

    /**
     * Debounce runnables and worker replies are posted here, and onDestroy clears every message on
     * it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so lookups, imports and Spotify matching run one at a time in the order
     * submitted.
     */
    internal val worker = Executors.newSingleThreadExecutor()
    lateinit var library: Library
    /**
     * Null until connect's future delivers a controller, and again after onDestroy; play defers
     * itself while it is null.
     */
    var controller: Player? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Holds only the latest request, so a second play before the connection replaces the first.
     */
    private var pendingPlay: (() -> Unit)? = null
    internal var mechanical: MechanicalTransport? = null
    var vinylBraking = false
    var page = "home"
    var searchQuery = ""
    /**
     * startSearchLookup captures this value and compares it when the reply arrives.
     */
    var searchOperation = 0
    var searchDebounce: Runnable? = null
    var searchResults: List<CatalogTrack> = emptyList()
    var searchChannels: List<CatalogChannel> = emptyList()
    internal val home = HomeState()
    private lateinit var host: FrameLayout
    private lateinit var tabs: LiquidTabs
    private lateinit var dock: GlassDock
    private val dockIcons = HashMap<String, PulsoUi.Glyph>()
    internal lateinit var playerScreen: PlayerScreen

    private val playerListener = object : Player.Listener {
        // Any batch of player events redraws the player screen.
        override fun onEvents(player: Player, events: Player.Events) = updatePlayback()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        library = Library(this)
        page = savedInstanceState?.getString("page") ?: page
        searchQuery = savedInstanceState?.getString("searchQuery").orEmpty()
        host = FrameLayout(this)
        tabs = LiquidTabs(host)
        // Swipes are allowed only while no tab animation runs, and direction is ±1. From "search"
        // (index 1), -1 gives index 0, "home". From "home", -1 gives index -1, and getOrNull
        // returns null, so nothing happens.
        val root = NavigationRoot(this, { !tabs.running }) { direction ->
            pages.getOrNull(pages.indexOf(page) + direction)?.let(::showPage)
        }
        root.background = PulsoUi.background()
        root.addView(host, FrameLayout.LayoutParams(-1, -1))
        // Added second, after host, so it is child 1; the getChildAt(1) below depends on this
        // order.
        root.addView(View(this).apply {
            background = FooterShade()
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, FrameLayout.LayoutParams(-1, dp(150), Gravity.BOTTOM))
        dock = GlassDock(this, host)
        dock.addView(PulsoUi.row(this).apply {
            gravity = Gravity.CENTER
            // Only these three icons go into dockIcons for tinting; the account icon is never
            // tinted.
            listOf("home" to "Inicio", "search" to "Buscar", "library" to "Biblioteca").forEach { (name, label) ->
                addView(PulsoUi.icon(this@MainActivity, name, label) { showPage(name) }.also { dockIcons[name] = it },
                    LinearLayout.LayoutParams(0, dp(52), 1f))
            }
            addView(PulsoUi.icon(this@MainActivity, "user", "Cuenta") {
                startActivity(Intent(this@MainActivity, AccountActivity::class.java))
            }, LinearLayout.LayoutParams(0, dp(52), 1f))
        }, FrameLayout.LayoutParams(-1, -1))
        root.addView(dock, FrameLayout.LayoutParams(-1, dp(64), Gravity.BOTTOM).apply {
            setMargins(dp(16), 0, dp(16), dp(14))
        })
        root.navigation = dock
        // Child 0 is host and child 1 is the footer shade, so this relies on the add order above.
        val shade = root.getChildAt(1)
        // While the full player covers the screen, the views beneath are made invisible but keep
        // their layout.
        playerScreen = PlayerScreen(this, root) { covered ->
            listOf(host, shade, dock).forEach { it.visibility = if (covered) View.INVISIBLE else View.VISIBLE }
        }
        root.addView(playerScreen.mini, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            setMargins(dp(16), 0, dp(16), dp(86))
        })
        root.addView(playerScreen.full, FrameLayout.LayoutParams(-1, -1))
        // The queue overlay is raised above the full player, which was added just before it.
        playerScreen.queue.overlay.bringToFront()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the innermost layer first: the queue, then the full player, then the
                // default handling.
                when {
                    playerScreen.queue.isOpen -> playerScreen.queue.close()
                    playerScreen.isOpen -> playerScreen.close()
                    else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                }
            }
        })
        // Pads the root by the system bars and returns the insets unconsumed.
        root.setOnApplyWindowInsetsListener { view, source ->
            val bars = WindowInsetsCompat.toWindowInsetsCompat(source).getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, bars.top, 0, bars.bottom)
            source
        }
        setContentView(root)
        // Runs before connect, so a play intent handled next usually finds no controller and waits
        // in pendingPlay.
        renderPage()
        connect()
        handlePlayIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent on the newest intent, so a recreated activity sees it.
        setIntent(intent)
        handlePlayIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("page", page)
        outState.putString("searchQuery", searchQuery)
        super.onSaveInstanceState(outState)
    }

    private fun connect() {
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        future.addListener({
            // A failed or cancelled connection yields null; the activity then stays without a
            // controller and pendingPlay never runs.
            val connected = runCatching { future.get() }.getOrNull() ?: return@addListener
            // If the activity was destroyed while connecting, the new controller is released at
            // once and not kept.
            if (isDestroyed) return@addListener connected.release()
            connected.addListener(playerListener)
            controller = connected
            pendingPlay?.invoke()
            pendingPlay = null
            updatePlayback()
        }, ContextCompat.getMainExecutor(this))
    }

    /** ChannelActivity and others hand a queue of library ids and the one to start with. */
    private fun handlePlayIntent(intent: Intent?) {
        val id = intent?.getStringExtra("playId") ?: return
        // The queue is used only if it contains the start id; playId "b" with playQueue ["a","c"]
        // plays just ["b"].
        val queue = intent.getStringArrayListExtra("playQueue")?.takeIf { id in it } ?: arrayListOf(id)
        // The extra is removed so a later pass over this same Intent object plays nothing again.
        intent.removeExtra("playId")
        play(queue, id)
    }

    /**
     * Plays library ids from [startId]. Ids whose entry cannot be played under the current mode
     * are left out; when the chosen one is among them its reason is shown instead.
     */
    fun play(ids: List<String>, startId: String, origin: String = QueueOrigin.EXPLICIT) {
        // While disconnected, stores a closure that repeats this call with the same arguments.
        val player = controller ?: run { pendingPlay = { play(ids, startId, origin) }; return }
        val entries = library.entries().associateBy { it.id }
        // Ids missing from the library are dropped here without notice.
        val resolved = ids.mapNotNull { id ->
            entries[id]?.let { entry ->
                id to PlaybackService.item(this, entry, Bundle().apply {
                    // Each occurrence gets a fresh token, so one id listed twice makes two
                    // distinct queue items.
                    putString(OrderEdits.KEY, UUID.randomUUID().toString())
                    putString(QueueOrigin.KEY, origin)
                })
            }
        }
        (resolved.firstOrNull { it.first == startId }?.second as? PlaybackService.Refused)?.let {
            Toast.makeText(this, it.reason, Toast.LENGTH_LONG).show()
            return
        }
        val playable = resolved.filter { it.second is PlaybackService.Playable }
        // The index is taken in the filtered list. With ids [a,b,c], a refused and start c,
        // playable is [b,c] and start is 1. A start id that is absent gives -1, which is raised to
        // 0.
        val start = playable.indexOfFirst { it.first == startId }.coerceAtLeast(0)
        if (playable.isEmpty()) return
        // Replaces the whole queue and starts the chosen item at its beginning.
        player.setMediaItems(playable.map { (it.second as PlaybackService.Playable).item }, start, 0L)
        player.prepare()
        player.play()
    }

    /** Redraws what follows the player: the mini and full player, transport and queue. */
    fun updatePlayback() {
        playerScreen.update()
    }

    fun togglePlay() = playerScreen.toggle()

    private fun showPage(name: String) {
        // Skips a page that is already shown; onCreate draws the first page itself, so host is not
        // empty afterwards.
        if (name == page && host.childCount > 0) return
        // Moving to the same or a later index animates forward (1), and moving to an earlier one
        // animates back (-1).
        val direction = if (pages.indexOf(name) >= pages.indexOf(page)) 1 else -1
        page = name
        tabs.change(direction, ::renderPage) { dock.refreshBackdrop() }
    }

    fun renderPage() {
        // Pages are rebuilt from scratch, so scroll position and unsaved field state are not kept.
        host.removeAllViews()
        dockIcons.forEach { (name, icon) -> icon.tint = if (name == page) PulsoUi.orange else PulsoUi.white; icon.invalidate() }
        // Any unknown page name falls back to home.
        host.addView(when (page) {
            "search" -> pageScroll(::renderSearchPage)
            "library" -> libraryPage()
            else -> homePage()
        }, FrameLayout.LayoutParams(-1, -1))
    }

    /** A page's scrolling column under its title row; the dock leaves room at the bottom. */
    internal fun pageScroll(fill: (LinearLayout) -> Unit): ScrollView {
        // The 110dp bottom padding keeps the last rows clear of the 64dp dock and its 14dp margin.
        val content = PulsoUi.column(this).apply { setPadding(dp(20), dp(16), dp(20), dp(110)) }
        fill(content)
        return ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        }
    }

    /** The page's title with the settings icon beside it. */
    internal fun pageTitle(content: LinearLayout, title: String) {
        content.addView(PulsoUi.row(this).apply {
            addView(PulsoUi.text(this@MainActivity, title, 28, PulsoUi.white, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(PulsoUi.icon(this@MainActivity, "more", "Ajustes") { openSettings() })
        })
    }

    private fun renderSearchPage(content: LinearLayout) {
        pageTitle(content, "Buscar")
        val query = EditText(this).apply {
            hint = "Canciones, artistas o un enlace"
            setHintTextColor(PulsoUi.muted)
            setTextColor(PulsoUi.white)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            background = PulsoUi.surface(PulsoUi.panel, dp(14))
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        val message = PulsoUi.text(this, "", 13, PulsoUi.muted)
        val suggestions = PulsoUi.column(this)
        val results = PulsoUi.column(this)
        content.addView(query, LinearLayout.LayoutParams(-1, -2))
        content.addView(message)
        content.addView(suggestions)
        content.addView(results)
        val restored = searchQuery
        // The text is restored before the watcher is added below, so it does not start a lookup.
        query.setText(restored)
        query.setSelection(restored.length)
        // Shows the results kept on the activity, so returning to the tab needs no new lookup.
        renderSearchResults(results, this, searchResults)
        query.addTextChangedListener(SearchTextWatcher(this, message, suggestions, query, results))
    }

    internal fun dp(value: Int) = PulsoUi.dp(this, value)

    override fun onDestroy() {
        // Cancels a pending debounced lookup so it cannot run after destruction.
        searchDebounce?.let(handler::removeCallbacks)
        controller?.removeListener(playerListener)
        // Releases the controller whether or not the connection had completed.
        controllerFuture?.let(MediaController::releaseFuture)
        controller = null
        // Interrupts a running lookup; its reply is also blocked by the isDestroyed check and by
        // clearing handler.
        worker.shutdownNow()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}

/** Up to five library matches as chips; tapping one fills the field with it. */
fun renderSearchSuggest(suggestions: LinearLayout, activity: MainActivity, query: EditText, matches: List<String>) {
    suggestions.removeAllViews()
    // distinct keeps the first occurrence of each text, in the given order.
    matches.distinct().forEach { match ->
        suggestions.addView(PulsoUi.text(activity, match, 14, PulsoUi.white).apply {
            // The tag lets startSearchLookup read back which suggestions are already shown.
            tag = match
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8))
            setOnClickListener {
                query.setText(match)
                query.setSelection(match.length)
            }
        })
    }
}

/** Channel rows (activity.searchChannels) above the track rows. */
fun renderSearchResults(results: LinearLayout, activity: MainActivity, tracks: List<CatalogTrack>) {
    results.removeAllViews()
    // A section header appears only when that section has rows.
    if (activity.searchChannels.isNotEmpty()) results.addView(PulsoUi.mono(activity, "ARTISTAS"))
    activity.searchChannels.forEach { channel ->
        results.addView(PulsoUi.row(activity).apply {
            setPadding(0, activity.dp(8), 0, activity.dp(8))
            addView(ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                clipToOutline = true
                background = PulsoUi.surface(PulsoUi.panel, activity.dp(26))
                ChannelArtwork.load(this, channel.avatar)
            }, LinearLayout.LayoutParams(activity.dp(52), activity.dp(52)))
            addView(PulsoUi.text(activity, channel.name + if (channel.verified) "  ✓" else "", 16, PulsoUi.white, true).apply {
                setPadding(activity.dp(14), 0, 0, 0)
            })
            contentDescription = "Abrir el canal de ${channel.name}"
            // Opens the channel by its url, with an empty first argument.
            setOnClickListener { ChannelActivity.open(activity, "", channel.url) }
        })
    }
    if (tracks.isNotEmpty()) results.addView(PulsoUi.mono(activity, "CANCIONES"))
    tracks.forEach { track ->
        val time = if (track.duration > 0) "${track.duration / 60}:${(track.duration % 60).toString().padStart(2, '0')}" else "Video"
        results.addView(PulsoUi.row(activity).apply {
            setPadding(0, activity.dp(8), 0, activity.dp(8))
            addView(Artwork.view(activity, track.url, 56))
            addView(PulsoUi.column(activity).apply {
                setPadding(activity.dp(14), 0, 0, 0)
                addView(PulsoUi.text(activity, track.title, 15, PulsoUi.white, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
                addView(PulsoUi.text(activity, "${track.artist} · $time", 12, PulsoUi.muted).apply { maxLines = 1 })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            contentDescription = "Reproducir ${track.title}, ${track.artist}, $time"
            setOnClickListener {
                // The catalog track becomes a library entry first, because play resolves ids
                // through the library.
                val entry = activity.library.fromCatalog(track)
                activity.play(listOf(entry.id), entry.id)
            }
        })
    }
}

/**
 * Looks the field up off the main thread: a playlist or Spotify link is imported, anything else
 * searches tracks, channels and suggestions. A reply is dropped once another edit has started a
 * newer operation or the page has changed.
 */
fun startSearchLookup(query: EditText, activity: MainActivity, message: TextView, results: LinearLayout, suggestions: LinearLayout) {
    // Reads the stored query rather than the field.
    val value = activity.searchQuery.trim()
    // Captured now and compared when the reply comes back.
    val operation = activity.searchOperation
    // Only these lowercase prefixes count as a link; anything else is searched as text.
    val link = value.startsWith("https://") || value.startsWith("http://")
    message.text = if (link) "Importando…" else "Buscando…"
    activity.worker.execute {
        val result = runCatching {
            when {
                // Spotify playlists are tested first; every other link is imported as a YouTube
                // playlist.
                link && SpotifyImport.isPlaylist(value) -> importSpotify(activity, value)
                link -> PlaylistStore(activity).import(YouTubeGateway.playlist(value)).let { "Playlist “${it.title}” guardada en tu biblioteca." }
                else -> {
                    // A failing track search fails the whole lookup, but failing channel or
                    // suggestion lookups just give empty lists.
                    val tracks = YouTubeGateway.search(value)
                    val channels = runCatching { YouTubeGateway.searchChannels(value) }.getOrDefault(emptyList())
                    val offered = runCatching { YouTubeGateway.suggestions(value) }.getOrDefault(emptyList())
                    SearchFound(tracks, channels, offered)
                }
            }
        }
        activity.handler.post {
            // The reply is dropped if the activity is gone, a newer operation has started, or the
            // user left the search page.
            if (activity.isDestroyed || operation != activity.searchOperation || activity.page != "search") return@post
            // For links, the exception's own message is shown, such as importSpotify's error;
            // searches, and link errors without a message, show the generic text.
            result.onFailure { message.text = it.message?.takeIf { link } ?: "No pudimos buscar. Revisá tu conexión." }
            result.onSuccess { found ->
                if (found is SearchFound) {
                    activity.searchResults = found.tracks
                    activity.searchChannels = found.channels
                    // Collects the chips already shown, so new suggestions are appended after
                    // them.
                    val shown = (0 until suggestions.childCount).mapNotNull { suggestions.getChildAt(it).tag as? String }
                    // Suggestions equal to the query, ignoring case, are left out, and
                    // renderSearchSuggest removes repeats.
                    renderSearchSuggest(suggestions, activity, query, shown + found.offered.filterNot { it.equals(value, true) })
                    message.text = if (activity.searchResults.isEmpty() && activity.searchChannels.isEmpty()) "Sin resultados para “$value”." else ""
                    renderSearchResults(results, activity, activity.searchResults)
                } else message.text = found.toString()
            }
        }
    }
}

/** What one lookup found: tracks, channels and YouTube's suggestions. */
private class SearchFound(val tracks: List<CatalogTrack>, val channels: List<CatalogChannel>, val offered: List<String>)

/** Each Spotify song takes its best-scoring search result; the matches are saved as a playlist. */
private fun importSpotify(activity: MainActivity, link: String): String {
    val preview = SpotifyImport.load(link)
    /**
     * Each song is searched as "title artist"; a failed search counts as no results, and songs
     * whose best score is below 0.5 are skipped.
     */
    val matched = preview.songs.mapNotNull { song ->
        runCatching { YouTubeGateway.search("${song.title} ${song.artist}") }.getOrDefault(emptyList())
            .maxByOrNull { SpotifyImport.score(song, it) }
            ?.takeIf { SpotifyImport.score(song, it) >= 0.5 }
    }
    /**
     * Throws IllegalStateException; startSearchLookup's runCatching catches it and shows this text
     * because the query was a link.
     */
    if (matched.isEmpty()) error("No encontramos ninguna canción de esta playlist.")
    val saved = PlaylistStore(activity).import(CatalogPlaylist(preview.url, preview.title, matched))
    /**
     * Reports matched songs out of all songs, such as "12 de 20".
     */
    return "Playlist “${saved.title}” guardada: ${matched.size} de ${preview.songs.size} canciones."
}
