/*
 * Keeps every registered DownloadButton's progress current by polling from one schedule on the
 * main looper. attach and refresh post a single tick; poll collects the ids of visible buttons,
 * reads live downloads, and sends snapshot to one worker thread, whose merged result is posted
 * back to update the buttons and schedule the next tick. enqueue reuses that worker and snapshot
 * to start missing downloads, then refreshes.
 */
package app.pulso.player

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.media3.exoplayer.offline.Download
import java.io.IOException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors

/** Single shared poller that refreshes the download progress of every visible [DownloadButton]. */
internal object DownloadMonitor {
    /**
     * poll and the callbacks it posts read and write queued and busy on this thread; nothing is
     * locked.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Weak keys, so a button collected without detach drops out of the set.
     */
    private val views = Collections.newSetFromMap(WeakHashMap<DownloadButton, Boolean>())
    /**
     * True while a tick is posted or scheduled, so refresh and rescheduling never stack duplicate
     * ticks.
     */
    private var queued = false
    /**
     * Set from the start of a poll until its result is handled, so a tick arriving meanwhile
     * starts no second query.
     */
    private var busy = false

    private val tick = Runnable {
        queued = false
        poll()
    }

    fun attach(view: DownloadButton) {
        views += view
        refresh()
    }

    fun detach(view: DownloadButton) {
        views -= view
        // With no buttons left, the pending tick is cancelled and queued is reset so the next
        // attach can post again; busy is untouched, so an in-flight result still arrives.
        if (views.isEmpty()) {
            handler.removeCallbacks(tick)
            queued = false
        }
    }

    fun refresh() {
        if (!queued) {
            queued = true
            handler.post(tick)
        }
    }

    private fun poll() {
        val visible = views.filter { it.isShown && it.windowVisibility == View.VISIBLE }
        // Returning here posts nothing, so polling stops until attach or refresh runs again.
        if (busy || visible.isEmpty()) return
        busy = true
        val app = visible.first().context.applicationContext
        val ids = visible.flatMap { it.ids }.toSet()
        // Read on the main thread from the manager's current downloads; these entries override the
        // worker's snapshot.
        val immediate = OfflineStore.manager(app).currentDownloads
            .mapNotNull { item ->
                val parent = item.request.id.removeSuffix(":audio")
                // Only requests ending in ':audio' count, keyed without the suffix: 'x:audio' with
                // 'x' requested maps to 'x'; a plain 'x' request is skipped.
                if (item.request.id.endsWith(":audio") && parent in ids) parent to state(item) else null
            }.toMap()
        worker.execute {
            // Map plus lets immediate win over the snapshot, library entries included; if snapshot
            // throws, only the immediate states are shown.
            val indexed = runCatching { snapshot(app, ids) + immediate }.getOrDefault(immediate)
            handler.post {
                busy = false
                for (view in visible) if (view in views && view.isShown) view.update(indexed)
                // Reschedules every 900 ms only while some attached button is visible and no tick
                // is queued.
                if (views.any { it.isShown && it.windowVisibility == View.VISIBLE } && !queued) {
                    queued = true
                    handler.postDelayed(tick, 900L)
                }
            }
        }
    }

    /**
     * STATE_DOWNLOADING at 42.5 percent gives active with fraction 0.425; STATE_STOPPED is both
     * active and waiting; a negative percentage gives fraction 0 and unknown; STATE_COMPLETED
     * forces fraction 1.
     */
    private fun state(item: Download) = DownloadState(
        active = item.state in listOf(Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_RESTARTING, Download.STATE_STOPPED),
        complete = item.state == Download.STATE_COMPLETED,
        failed = item.state == Download.STATE_FAILED,
        fraction = if (item.state == Download.STATE_COMPLETED) 1f else (item.percentDownloaded / 100f).coerceIn(0f, 1f),
        unknown = item.percentDownloaded < 0,
        waiting = item.state in listOf(Download.STATE_QUEUED, Download.STATE_RESTARTING, Download.STATE_STOPPED),
    )

    /**
     * Reads the offline index, the system download manager and the local library files and returns
     * the state for each requested id; library entries take precedence over the offline index.
     */
    @Throws(IOException::class)
    internal fun snapshot(context: Context, ids: Set<String>): Map<String, DownloadState> {
        val states = mutableMapOf<String, DownloadState>()
        OfflineStore.manager(context).downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val item = cursor.download
                val id = item.request.id.removeSuffix(":audio")
                if (item.request.id.endsWith(":audio") && id in ids) states[id] = state(item)
            }
        }
        val system = mutableMapOf<Long, DownloadState>()
        val library = Library(context)
        // Only requested library entries with a blank sourceUrl are checked against the system
        // manager and local files.
        val entries = library.entries().filter { it.id in ids && it.sourceUrl.isBlank() }
        val manager = context.getSystemService(DownloadManager::class.java)!!
        val downloadIds = entries.map { it.audioDownload }.filter { it >= 0L }
        if (downloadIds.isNotEmpty()) {
            manager.query(DownloadManager.Query().setFilterById(*downloadIds.toLongArray()))?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // Example: 30 of 120 bytes gives fraction 0.25; a total of 0 or less gives
                    // fraction 0 and unknown; STATUS_PAUSED is active and waiting.
                    system[id] = DownloadState(
                        active = status in listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED),
                        complete = status == DownloadManager.STATUS_SUCCESSFUL,
                        failed = status == DownloadManager.STATUS_FAILED,
                        fraction = when { status == DownloadManager.STATUS_SUCCESSFUL -> 1f; total > 0 -> (done.toFloat() / total).coerceIn(0f, 1f); else -> 0f },
                        unknown = total <= 0,
                        waiting = status in listOf(DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED),
                    )
                }
            }
        }
        for (item in entries) {
            // Overwrites any offline-index state for the id: a local audio or video file means
            // complete, otherwise the system state or an all-false default.
            states[item.id] = if (library.local(item.audio) != null || library.local(item.video) != null) {
                DownloadState(complete = true, fraction = 1f)
            } else {
                system[item.audioDownload] ?: DownloadState()
            }
        }
        return states
    }

    fun enqueue(view: DownloadButton) {
        val app = view.context.applicationContext
        val ids = view.ids.toSet()
        worker.execute {
            val result = runCatching {
                val library = Library(app)
                val indexed = snapshot(app, ids)
                val entries = library.entries().associateBy { it.id }
                // Counts per-id failures: complete or active ids are skipped, and a missing
                // library entry or a throwing download counts once; only snapshot or entries
                // failing fails the whole result.
                ids.count { id ->
                    val state = indexed[id] ?: DownloadState()
                    !state.complete && !state.active && runCatching {
                        library.download(requireNotNull(entries[id]) { "Tema no disponible" }, true)
                    }.isFailure
                }
            }
            handler.post {
                view.pendingUntil = 0L
                result.onFailure {
                    Toast.makeText(app, "No se pudo iniciar la descarga", Toast.LENGTH_LONG).show()
                }.onSuccess { failures ->
                    if (failures > 0) Toast.makeText(app, "$failures temas no se pudieron descargar. El resto continúa.", Toast.LENGTH_LONG).show()
                }
                refresh()
            }
        }
    }
}
