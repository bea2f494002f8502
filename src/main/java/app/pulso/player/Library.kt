/*
 * Keeps the track library as a JSON array in shared preferences and works out where each track can
 * be played or downloaded from. entries() parses and caches that array, and save() rewrites it
 * under a shared lock; the other methods build on both. Tracks with a sourceUrl use OfflineStore
 * for offline media, while other tracks hand direct HTTPS links to the system DownloadManager and
 * store its download ids on the entry, with -1 meaning no download. The status, storage and
 * removal methods query DownloadManager by those ids, and removal writes the cleared ids back
 * through save().
 */
package app.pulso.player

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Library(private val context: Context) {
    /**
     * Holds the "library" JSON string and the "wifiDownloads" flag, which defaults to true
     * wherever it is read.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("pulso", Context.MODE_PRIVATE)
    private val downloads = context.getSystemService(DownloadManager::class.java)!!
    fun entries(): List<LibraryEntry> {
        val raw = prefs.getString("library", "[]") ?: "[]"
        // The cache is shared by every instance and is valid only while the stored string is
        // identical, so any save() that changes the string forces a reparse.
        parsed?.takeIf { it.first == raw }?.let { return it.second }
        // Any malformed item, such as one missing "id", turns the whole result into an empty list,
        // and that empty list is cached for this string too.
        val entries = runCatching {
            val items = JSONArray(raw)
            (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                val id = item.getString("id")
                val sourceUrl = item.optString("sourceUrl")
                // Entries with a sourceUrl get their title rebuilt on every parse from rawTitle
                // (or the stored title if rawTitle is blank) and artist; other entries keep the
                // stored title as is.
                val title = if (sourceUrl.isBlank()) item.getString("title") else
                    TrackTitle.clean(item.optString("rawTitle").ifBlank { item.getString("title") }, item.optString("artist"))
                LibraryEntry(id, title, item.optString("audio"), item.optString("video"),
                    item.optLong("audioDownload", -1L), item.optLong("videoDownload", -1L), sourceUrl,
                    item.optString("artist"), item.optString("rawTitle"), item.optInt("sourceTrust"), item.optString("channelUrl"))
            }
        }.getOrDefault(emptyList())
        parsed = raw to entries
        return entries
    }
    /**
     * The read-modify-write runs under the companion lock, so two concurrent saves cannot each
     * drop the other's change.
     */
    fun save(entry: LibraryEntry) = synchronized(writeLock) {
        val items = entries().toMutableList()
        val index = items.indexOfFirst { it.id == entry.id }
        // A new id goes to the front of the list, while an existing id is replaced in place and
        // keeps its position.
        if (index < 0) items.add(0, entry) else items[index] = entry
        val array = JSONArray()
        items.forEach { array.put(JSONObject().put("id", it.id).put("title", it.title)
            .put("audio", it.audio).put("video", it.video).put("sourceUrl", it.sourceUrl)
            .put("artist", it.artist).put("rawTitle", it.rawTitle)
            .put("sourceTrust", it.sourceTrust).put("channelUrl", it.channelUrl)
            .put("audioDownload", it.audioDownload).put("videoDownload", it.videoDownload)) }
        // apply() updates the in-memory preferences at once, so the next entries() call already
        // sees this string and reparses it.
        prefs.edit().putString("library", array.toString()).apply()
    }
    fun local(uri: String): String? = when (Uri.parse(uri).scheme) {
        ContentResolver.SCHEME_FILE -> uri.takeIf { File(Uri.parse(it).path.orEmpty()).isFile }
        ContentResolver.SCHEME_CONTENT -> uri.takeIf {
            runCatching { context.contentResolver.openAssetFileDescriptor(Uri.parse(it), "r")?.use { true } ?: false }
                .getOrDefault(false)
        }
        else -> null
    }
    fun completed(id: Long): String? {
        // Negative ids, normally the -1 default, never reach DownloadManager.
        if (id < 0) return null
        return runCatching {
            // Gives a URI only when the download finished successfully and local() can still reach
            // its file, so a deleted file yields null even if the status is successful.
            downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
                if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) !=
                    DownloadManager.STATUS_SUCCESSFUL) null else
                    downloads.getUriForDownloadedFile(id)?.toString()?.let(::local)
            }
        }.getOrNull()
    }
    fun sources(entry: LibraryEntry): SourceOptions {
        // For tracks with a sourceUrl, the stream URIs always come from OfflineStore, and the
        // local slots are filled only for completed media.
        if (entry.sourceUrl.isNotBlank()) {
            val audio = OfflineStore.uri(entry, "audio")
            val video = OfflineStore.uri(entry, "video")
            // Offline video is only offered when the audio track is complete as well
            return SourceOptions(audio, video, audio.takeIf { OfflineStore.completed(context, entry.id, "audio") },
                video.takeIf { OfflineStore.completed(context, entry.id, "audio") && OfflineStore.completed(context, entry.id, "video") })
        }
        // Remote slots accept only https links; each local slot prefers a finished DownloadManager
        // file and otherwise falls back to the stored link itself if it is a reachable file or
        // content URI.
        return SourceOptions(
            entry.audio.takeIf { it.startsWith("https://") }, entry.video.takeIf { it.startsWith("https://") },
            completed(entry.audioDownload) ?: local(entry.audio), completed(entry.videoDownload) ?: local(entry.video))
    }
    fun downloadedEntries(): List<LibraryEntry> {
        val completed = OfflineStore.completedKeys(context)
        return entries().filter { entry ->
            if (entry.sourceUrl.isNotBlank()) "${entry.id}:audio" in completed
            else sources(entry).let { it.localAudio != null || it.localVideo != null }
        }
    }
    fun fromCatalog(track: CatalogTrack, persist: Boolean = true): LibraryEntry {
        // Stable id: first 10 bytes of the SHA-256 of the track URL, hex-encoded
        val id = "yt-" + MessageDigest.getInstance("SHA-256").digest(track.url.toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }
        val existing = entries().firstOrNull { it.id == id }
        val rawTitle = track.rawTitle.ifBlank { track.title }
        // Merging an existing entry keeps its sourceUrl and download ids, keeps the old artist and
        // channelUrl when the track has blank ones, and never lowers sourceTrust.
        val entry = existing?.copy(title = TrackTitle.clean(rawTitle, track.artist), artist = track.artist.ifBlank { existing.artist },
            rawTitle = rawTitle, sourceTrust = maxOf(existing.sourceTrust, SourceTrust.level(track)),
            channelUrl = track.channelUrl.ifBlank { existing.channelUrl }) ?: LibraryEntry(id,
            TrackTitle.clean(rawTitle, track.artist), sourceUrl = track.url, artist = track.artist,
            rawTitle = rawTitle, sourceTrust = SourceTrust.level(track), channelUrl = track.channelUrl)
        // With persist false, the caller gets the merged entry and the stored library is left
        // unchanged.
        if (persist) save(entry)
        return entry
    }
    /**
     * Returns an empty string for ids below zero and "No disponible" when the query fails, gives
     * no cursor or finds no row.
     */
    fun downloadStatus(id: Long) = if (id < 0) "" else runCatching {
        downloads.query(DownloadManager.Query().setFilterById(id))?.use { cursor -> when {
            !cursor.moveToFirst() -> "No disponible"
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PENDING -> "En cola"
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED -> "En espera de red / reintento"
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL -> if (completed(id) != null) "Disponible offline" else "Archivo no disponible"
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED -> "Error de descarga"
            else -> {
                // The else branch covers the states not listed above, such as a running download;
                // for example, 1_000_000 of 4_000_000 bytes gives "Descargando 25%", and an
                // unknown total gives plain "Descargando".
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                if (total > 0) "Descargando ${soFar * 100 / total}%" else "Descargando"
            }
        } } ?: "No disponible"
    }.getOrDefault("No disponible")
    fun download(entry: LibraryEntry, audioOnly: Boolean): String {
        // sourceUrl tracks skip every check below and are queued through OfflineStore.
        if (entry.sourceUrl.isNotBlank()) {
            OfflineStore.enqueue(context, entry, audioOnly)
            return "Descarga añadida a la cola."
        }
        val source = if (audioOnly) entry.audio else entry.video
        // Each require throws IllegalArgumentException carrying the quoted message, before
        // anything is queued.
        require(source.startsWith("https://")) { "Añade un enlace HTTPS directo para esta variante." }
        val uri = Uri.parse(source)
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        require(host != "youtu.be" && host != "youtube.com" && !host.endsWith(".youtube.com")) {
            "Este enlace es una página YouTube, no un archivo descargable."
        }
        val path = uri.path.orEmpty()
        // The ending check ignores case, so ".M3U8" is refused too.
        require(!path.endsWith(".m3u8", true) && !path.endsWith(".mpd", true)) {
            "Esta primera versión descarga archivos directos; las descargas HLS/DASH necesitan selección de pistas."
        }
        val existing = if (audioOnly) entry.audioDownload else entry.videoDownload
        // A queued, waiting, running or finished download is kept and reported; only a failed or
        // vanished one is removed from DownloadManager and queued again.
        if (existing >= 0 && downloadStatus(existing) !in setOf("Error de descarga", "No disponible", "Archivo no disponible")) {
            return "La descarga ya existe: ${downloadStatus(existing)}"
        } else if (existing >= 0) downloads.remove(existing)
        // Takes the text after the last dot of the last segment when it is 2 to 5 letters or
        // digits: "song.MP3" keeps "MP3", while a segment without a dot or with "abcdef" falls
        // back to m4a or mp4.
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.matches(Regex("[A-Za-z0-9]{2,5}")) }
            ?: (if (audioOnly) "m4a" else "mp4")
        // The file lands in the app's external Downloads directory as "<id>-audio.<ext>" or
        // "<id>-video.<ext>", the directory removeSystemDownloads limits its file checks to.
        val request = DownloadManager.Request(uri).setTitle(entry.title + if (audioOnly) " · Audio" else " · Video")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverRoaming(false).setAllowedOverMetered(!prefs.getBoolean("wifiDownloads", true))
            .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS,
                "${entry.id}-${if (audioOnly) "audio" else "video"}.$extension")
        // With the flag on, the request is limited to Wi-Fi and metered networks are refused; with
        // it off, only roaming is refused.
        if (prefs.getBoolean("wifiDownloads", true)) request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        val id = downloads.enqueue(request)
        // The new id is saved on the entry so that later status, source and removal calls can find
        // this download. The entry is read again under the lock, so the other kind's id that an
        // earlier call saved is kept even when the caller still holds the entry from before it.
        synchronized(writeLock) {
            val current = entries().firstOrNull { it.id == entry.id } ?: entry
            save(if (audioOnly) current.copy(audioDownload = id) else current.copy(videoDownload = id))
        }
        return "Descarga añadida" + if (prefs.getBoolean("wifiDownloads", true)) "; esperará Wi-Fi." else "."
    }
    /**
     * Throws IOException only when there are download ids to look up and the DownloadManager query
     * gives no cursor; a library without such ids skips the query.
     */
    @Throws(IOException::class)
    fun storageSnapshot(): StorageSnapshot {
        val entries = entries()
        val (media, mediaBytes) = OfflineStore.storage(context)
        val system = mutableMapOf<Long, StoredDownload>()
        val playable = mutableMapOf<Long, String>()
        val ids = entries.flatMap { listOf(it.audioDownload, it.videoDownload) }.filter { it >= 0 }.distinct()
        if (ids.isNotEmpty()) downloads.query(DownloadManager.Query().setFilterById(*ids.toLongArray()))?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                val progress = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    .coerceAtLeast(0)
                val uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                    ?.let(Uri::parse)
                // Prefer the real file size for file:// downloads, otherwise the reported progress
                val bytes = if (uri?.scheme == ContentResolver.SCHEME_FILE) File(uri?.path.orEmpty()).length()
                    else progress
                val uriValue = if (status == DownloadManager.STATUS_SUCCESSFUL)
                    downloads.getUriForDownloadedFile(id)?.toString()?.let(::local) else null
                uriValue?.let { playable[id] = it }
                // The state string is the status and reason joined by a colon, and playable is
                // true only for a successful download whose file local() can still reach.
                system[id] = StoredDownload(bytes, "$status:$reason", uriValue != null)
            }
        } ?: throw IOException("No se pudo consultar el almacenamiento de descargas.")
        // The id set holds entries with playable media: complete OfflineStore audio for sourceUrl
        // tracks, or a playable DownloadManager file or reachable stored link for the rest.
        return StorageSnapshot(media, system,
            entries.filter { entry -> (if (entry.sourceUrl.isNotBlank()) media["${entry.id}:audio"]?.complete == true
                else playable[entry.audioDownload] != null || playable[entry.videoDownload] != null ||
                    local(entry.audio) != null || local(entry.video) != null) }.map { it.id }.toSet(), mediaBytes)
    }
    private fun removeSystemDownloads(entry: LibraryEntry) {
        val ids = listOf(entry.audioDownload, entry.videoDownload).filter { it >= 0 }.distinct()
        if (ids.isEmpty()) return
        val files = mutableListOf<File>()
        // Canonical paths resolve links and ".." parts, so the startsWith check compares real
        // locations.
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.canonicalFile
        downloads.query(DownloadManager.Query().setFilterById(*ids.toLongArray()))?.use { cursor ->
            while (cursor.moveToNext()) {
                // Only track files that live inside the app's own downloads directory
                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                    ?.let(Uri::parse)?.takeIf { it.scheme == ContentResolver.SCHEME_FILE }?.let { uri ->
                    root?.let { File(uri.path.orEmpty()).canonicalFile.takeIf { file -> file.toPath().startsWith(it.toPath()) }?.let(files::add) }
                }
            }
        } ?: throw IOException("No se pudo consultar la descarga antes de eliminarla.")
        // Files and ids are gathered before removal because the query cannot find them afterwards.
        downloads.remove(*ids.toLongArray())
        // Still present while the manager lists any of the ids or a tracked file exists
        DownloadRemoval.awaitAbsent(10_000L, {
            // A null cursor during the wait is thrown as IOException rather than counted as
            // removed.
            val remaining = downloads.query(DownloadManager.Query().setFilterById(*ids.toLongArray()))?.use { it.count }
                ?: throw IOException("No se pudo comprobar la eliminación de descargas.")
            remaining > 0 || files.any { it.exists() }
        })
        // The entry is read again under the lock because it may have changed during the wait, and
        // only the removed ids are reset to -1, so a download queued meanwhile under a new id is
        // kept.
        synchronized(writeLock) {
            // An entry no longer in the library is not saved back.
            entries().firstOrNull { it.id == entry.id }?.let {
                save(it.copy(audioDownload = if (it.audioDownload in ids) -1L else it.audioDownload,
                    videoDownload = if (it.videoDownload in ids) -1L else it.videoDownload))
            }
        }
    }
    @Throws(IOException::class, InterruptedException::class)
    fun removeDownloads(entry: LibraryEntry) = DownloadRemoval.attemptAll(listOf(
        { OfflineStore.removeAndWait(context, entry) },
        { removeSystemDownloads(entry) }))
    @Throws(IOException::class, InterruptedException::class)
    fun removeAllDownloads() = DownloadRemoval.attemptAll(buildList {
        add { OfflineStore.removeAll(context) }
        // One removal action is built per entry from the library as it stands when the list is
        // built.
        entries().forEach { add { removeSystemDownloads(it) } }
    })

    companion object {
        @Volatile
        private var parsed: Pair<String, List<LibraryEntry>>? = null
        // Shared by all instances; save() takes it while already held by removeSystemDownloads,
        // which works because JVM monitors are reentrant.
        private val writeLock = Any()
    }
}
