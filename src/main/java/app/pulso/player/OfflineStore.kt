/*
 * Keeps downloaded media for offline use in one lazily built DownloadManager and SimpleCache under
 * filesDir, which both downloads and playback read. Each entry is stored as separate "id:role"
 * downloads for audio and video, and that same string is the custom cache key. The source URL
 * carries a pulso_role query marker. When a request opens, the upstream factory removes that
 * marker and, for YouTube links, swaps in a stream URL chosen by role and requested height.
 * Methods that read cache call manager first, because cache stays null until it runs.
 */
package app.pulso.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MimeTypes
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Executors

object OfflineStore {
    /**
     * This pool is handed to DownloadManager for its download work, and its size matches
     * maxParallelDownloads.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * This is assigned only inside manager, so callers run manager before checkNotNull(cache).
     */
    private var cache: SimpleCache? = null
    private var manager: DownloadManager? = null

    fun uri(entry: LibraryEntry, role: String) =
        entry.sourceUrl + (if (entry.sourceUrl.contains('?')) "&" else "?") + "pulso_role=$role"

    /**
     * A URL without a marker resolves to the audio track.
     */
    private fun role(uri: Uri) = uri.getQueryParameter("pulso_role") ?: "audio"

    /**
     * The query is rebuilt without pulso_role and pulso_quality, keeping repeated parameters in
     * order, so "?v=1&pulso_role=audio" becomes "?v=1" before it reaches YouTubeGateway.
     */
    private fun original(uri: Uri) = uri.buildUpon().clearQuery().also { builder ->
        uri.queryParameterNames.filterNot { it == "pulso_role" || it == "pulso_quality" }
            .forEach { name -> uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) } }
    }.build().toString()

    /**
     * Synchronized so concurrent first calls build a single SimpleCache, since a second instance
     * on the same folder is rejected.
     */
    @Synchronized
    fun manager(context: Context): DownloadManager {
        manager?.let { return it }
        val app = context.applicationContext
        val database = StandaloneDatabaseProvider(app)
        // NoOpCacheEvictor never evicts anything, so space comes back only through removal.
        val local = SimpleCache(File(app.filesDir, "offline-media"), NoOpCacheEvictor(), database).also { cache = it }
        // Downloads pass enforceOffline as false, so the offline preference never blocks them.
        manager = DownloadManager(
            app,
            database,
            local,
            upstream(app, false),
            executor
        ).apply {
            maxParallelDownloads = 2
            // A missing preference counts as Wi-Fi only, which means an unmetered network is
            // required. updateRequirements applies the same rule later.
            val wifiOnly = Library(app).prefs.getBoolean("wifiDownloads", true)
            requirements = Requirements(
                if (wifiOnly) Requirements.NETWORK_UNMETERED else Requirements.NETWORK
            )
            resumeDownloads()
        }
        return manager!!
    }

    fun upstream(context: Context, enforceOffline: Boolean): DataSource.Factory {
        val source = DefaultDataSource.Factory(context) { ChunkedHttpDataSource() }
        // YouTube page URLs are resolved to direct stream URLs when the request is opened.
        return ResolvingDataSource.Factory(source) { spec ->
            if (spec.uri.scheme !in listOf("http", "https")) {
                // Non-http URIs such as local files pass through unchanged, even in offline mode.
                spec
            } else {
                // Only playbackFactory passes true here, so playback from the network fails while
                // offline mode is set.
                if (enforceOffline && Library(context).prefs.getBoolean("offline", false)) {
                    throw IOException("El modo offline no permite acceder a la red.")
                }
                val uri = spec.uri.toString()
                if (YouTubeGateway.isYouTube(uri)) {
                    val resolved = YouTubeGateway.resolve(original(spec.uri))
                    // A missing or non-numeric pulso_quality becomes 0. When no quality has
                    // exactly that height, the default resolved.video is used.
                    val requestedHeight = spec.uri.getQueryParameter("pulso_quality")?.toIntOrNull() ?: 0
                    val resolvedUrl = if (role(spec.uri) == "video") {
                        resolved.qualities.firstOrNull { it.height == requestedHeight }?.url ?: resolved.video
                    } else {
                        resolved.audio
                    }
                    // An IOException here makes the open fail instead of handing the player an
                    // empty URI.
                    if (resolvedUrl.isBlank()) {
                        throw IOException("Este contenido no ofrece una pista de video compatible.")
                    }
                    spec.withUri(Uri.parse(resolvedUrl))
                } else {
                    spec
                }
            }
        }
    }

    /**
     * With a null write sink, playback never adds data to the download cache. With cacheOnly, the
     * upstream is null, so uncached ranges fail instead of reaching the network.
     */
    fun playbackFactory(context: Context, cacheOnly: Boolean): DataSource.Factory {
        manager(context)
        return CacheDataSource.Factory()
            .setCache(checkNotNull(cache))
            .setCacheWriteDataSinkFactory(null)
            .setUpstreamDataSourceFactory(if (cacheOnly) null else upstream(context, true))
    }

    /**
     * The set holds request ids such as "42:audio", not entry ids. Any error yields an empty set.
     */
    fun completedKeys(context: Context): Set<String> = runCatching {
        manager(context).downloadIndex.getDownloads(Download.STATE_COMPLETED).use { cursor ->
            buildSet { while (cursor.moveToNext()) add(cursor.download.request.id) }
        }
    }.getOrDefault(emptySet())

    fun completed(context: Context, id: String, role: String) = runCatching {
        manager(context).downloadIndex.getDownload("$id:$role")?.state == Download.STATE_COMPLETED
    }.getOrDefault(false)

    /**
     * An empty string means either that no download exists or that the lookup failed.
     */
    fun status(context: Context, id: String, role: String): String = runCatching {
        val download = manager(context).downloadIndex.getDownload("$id:$role") ?: return@runCatching ""
        when (download.state) {
            Download.STATE_COMPLETED -> "Disponible offline"
            // percentDownloaded can be negative when the size is unknown, so it is clamped and
            // shown as 0%.
            Download.STATE_DOWNLOADING -> "Descargando ${download.percentDownloaded.coerceAtLeast(0f).toInt()}%"
            Download.STATE_FAILED -> "Descarga fallida; puedes reintentar"
            Download.STATE_REMOVING -> "Eliminando"
            else -> "En cola / esperando red sin límite"
        }
    }.getOrDefault("")

    /**
     * Audio is always queued, and video too unless audioOnly is set. The title bytes travel as
     * request data.
     */
    fun enqueue(context: Context, entry: LibraryEntry, audioOnly: Boolean) {
        require(entry.sourceUrl.isNotBlank())
        manager(context)
        listOf("audio").let { if (audioOnly) it else it + "video" }.forEach { role ->
            val request = DownloadRequest.Builder("${entry.id}:$role", Uri.parse(uri(entry, role)))
                .setMimeType(if (role == "audio") MimeTypes.AUDIO_MP4 else MimeTypes.VIDEO_MP4)
                .setCustomCacheKey("${entry.id}:$role")
                .setData(entry.title.toByteArray())
                .build()
            DownloadService.sendAddDownload(context, PulsoDownloadService::class.java, request, false)
        }
    }

    /**
     * Removal is sent for both roles whether or not they exist, and this returns without waiting.
     */
    fun remove(context: Context, entry: LibraryEntry) = listOf("audio", "video").forEach { role ->
        DownloadService.sendRemoveDownload(context, PulsoDownloadService::class.java, "${entry.id}:$role", false)
    }

    fun removeAndWait(context: Context, entry: LibraryEntry) =
        removeAndWait(context, listOf("${entry.id}:audio", "${entry.id}:video"))

    /**
     * For example, 1_572_864 bytes gives "1.5 MB", 500 gives "1 KB" through the clamp, and
     * 2_147_483_648 gives "2.0 GB".
     */
    fun formatBytes(bytes: Long): String = when {
        bytes <= 0L -> "0 MB"
        bytes / 1_048_576f >= 1024f -> "%.1f GB".format(Locale.ROOT, bytes / 1_048_576f / 1024f)
        bytes / 1_048_576f >= 1f -> "%.1f MB".format(Locale.ROOT, bytes / 1_048_576f)
        else -> "%.0f KB".format(Locale.ROOT, (bytes / 1024f).coerceAtLeast(1f))
    }

    @Throws(IOException::class)
    fun storage(context: Context): Pair<Map<String, StoredDownload>, Long> {
        val downloadManager = manager(context)
        val records = mutableMapOf<String, StoredDownload>()
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                // Without a custom key, the URI string serves as the cache key.
                val cacheKey = download.request.customCacheKey ?: download.request.uri.toString()
                val cachedBytes = checkNotNull(cache).getCachedSpans(cacheKey).sumOf { it.length }
                records[download.request.id] = StoredDownload(
                    bytes = cachedBytes,
                    state = "${download.state}:${download.failureReason}",
                    complete = download.state == Download.STATE_COMPLETED
                )
            }
        }
        return records to checkNotNull(cache).cacheSpace
    }

    /**
     * Only ids present in the index are targeted. All removals are sent before waiting.
     */
    private fun removeAndWait(context: Context, ids: List<String>) {
        val downloadManager = manager(context)
        val targets = ids.mapNotNull { id ->
            downloadManager.downloadIndex.getDownload(id)?.let { download ->
                id to (download.request.customCacheKey ?: download.request.uri.toString())
            }
        }
        targets.forEach { (id, _) ->
            DownloadService.sendRemoveDownload(context, PulsoDownloadService::class.java, id, false)
        }
        // The wait continues while any target still has an index entry or cached spans, with a
        // 30-second limit.
        DownloadRemoval.awaitAbsent(
            timeoutMs = 30_000L,
            pending = {
                targets.any { (id, cacheKey) ->
                    downloadManager.downloadIndex.getDownload(id) != null ||
                        checkNotNull(cache).getCachedSpans(cacheKey).isNotEmpty()
                }
            }
        )
    }

    fun removeAll(context: Context) {
        val ids = mutableListOf<String>()
        // Ids are collected and the cursor is closed before any removal starts.
        manager(context).downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.download.request.id)
        }
        removeAndWait(context, ids)
    }

    /**
     * The new requirements go through the service, so the running manager picks them up.
     */
    fun updateRequirements(context: Context) {
        val wifiOnly = Library(context).prefs.getBoolean("wifiDownloads", true)
        DownloadService.sendSetRequirements(
            context,
            PulsoDownloadService::class.java,
            Requirements(
                if (wifiOnly) Requirements.NETWORK_UNMETERED else Requirements.NETWORK
            ),
            false
        )
    }
}
