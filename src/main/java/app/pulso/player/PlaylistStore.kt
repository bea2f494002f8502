/*
 * Stores the saved playlists as one JSON array string in preferences. Every change reads the whole
 * list with all(), transforms it, and writes it back with write() while holding the shared lock,
 * so two edits cannot interleave their read and write. Reordering, track removal and undo are
 * handed to PlaylistEdits, which gets the same all, write and lock.
 */
package app.pulso.player

import android.content.Context
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PlaylistStore(context: Context) {
    private val library = Library(context)
    /**
     * Function references are passed instead of a copy of the data, so these edits read and save
     * the same stored list.
     */
    private val edits = PlaylistEdits(::all, ::write, lock)

    /**
     * Any malformed entry or missing required field fails the whole parse, so one bad record
     * yields an empty list, not a partial one.
     */
    fun all(): List<SavedPlaylist> = runCatching {
        val array = JSONArray(library.prefs.getString("playlists", "[]"))
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            val tracks = item.getJSONArray("tracks")
            val id = item.getString("id")
            val title = item.getString("title")
            val source = item.getString("source")
            val trackIds = (0 until tracks.length()).map(tracks::getString)
            val radioSnapshot = item.optBoolean("radioSnapshot", false)
            val generation = item.optString("generation", item.getString("id"))
            // A missing or blank occurrence key is built as id:index:trackId, so it stays the same
            // across reads.
            val occurrences = (0 until tracks.length()).map { i ->
                item.optJSONArray("occurrences")?.optString(i)?.takeIf(String::isNotBlank)
                ?: "${item.getString("id")}:$i:${tracks.getString(i)}"
            }
            SavedPlaylist(id, title, source, trackIds, radioSnapshot, generation, occurrences)
        }
    }.getOrDefault(emptyList())

    fun import(remote: CatalogPlaylist): SavedPlaylist = synchronized(lock) {
        val ids = remote.tracks.map { library.fromCatalog(it).id }
        // The first 10 digest bytes become 20 hex characters, so importing the same URL again
        // gives the same id.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(remote.url.toByteArray())
            .take(10).joinToString("") { "%02x".format(it) }
        val playlist = SavedPlaylist(
            "pl-$hash",
            remote.title,
            remote.url,
            ids,
            remote.radioSnapshot,
            UUID.randomUUID().toString(),
            ids.map { UUID.randomUUID().toString() }
        )
        // Removing any entry with that id before appending makes a re-import replace the older
        // copy with fresh generation and occurrence keys.
        write(all().filterNot { it.id == playlist.id } + playlist)
        playlist
    }

    fun create(title: String, trackId: String? = null): SavedPlaylist = synchronized(lock) {
        val playlist = SavedPlaylist(
            id = "local-${UUID.randomUUID()}",
            title = title.trim().ifBlank { "Mi estación" },
            source = "",
            tracks = listOfNotNull(trackId)
        )
        write(all() + playlist)
        playlist
    }

    fun addTrack(playlistId: String, trackId: String) {
        synchronized(lock) {
            write(all().map {
                // A track that is already present is skipped, and each added track gets a new
                // occurrence key at its matching position.
                if (it.id != playlistId || trackId in it.tracks) it else it.copy(
                    tracks = it.tracks + trackId,
                    occurrences = it.occurrences + UUID.randomUUID().toString()
                )
            })
        }
    }

    fun rename(id: String, title: String) = synchronized(lock) {
        val clean = title.trim()
        // A blank title throws IllegalArgumentException before anything is written.
        require(clean.isNotEmpty())
        write(all().map { if (it.id == id) it.copy(title = clean) else it })
    }

    fun remove(id: String) = synchronized(lock) { write(all().filterNot { it.id == id }) }

    /**
     * Returns null for an unknown id; the copy is a local playlist with no source and new keys,
     * one per track.
     */
    fun duplicate(id: String): SavedPlaylist? = synchronized(lock) {
        val source = all().firstOrNull { it.id == id } ?: return null
        val copy = source.copy(
            id = "local-${UUID.randomUUID()}",
            title = "${source.title} · copia",
            source = "",
            radioSnapshot = false,
            generation = UUID.randomUUID().toString(),
            occurrences = source.tracks.map { UUID.randomUUID().toString() }
        )
        write(all() + copy)
        copy
    }

    internal fun move(
        id: String,
        expected: List<String>,
        token: String,
        before: String?
    ): Boolean = edits.move(id, expected, token, before)

    internal fun removeTrack(
        id: String,
        expected: List<String>,
        token: String
    ): PlaylistEdits.Undo? = edits.removeTrack(id, expected, token)

    internal fun undo(undo: PlaylistEdits.Undo): Boolean = edits.undo(undo)

    /**
     * apply() updates the in-memory preferences at once and saves to disk in the background.
     */
    private fun write(lists: List<SavedPlaylist>) = library.prefs.edit()
        .putString(
            "playlists",
            JSONArray().apply {
                lists.forEach {
                    put(JSONObject().put("id", it.id).put("title", it.title)
                        .put("source", it.source)
                        .put("tracks", JSONArray(it.tracks))
                        .put("radioSnapshot", it.radioSnapshot)
                        .put("occurrences", JSONArray(it.occurrences))
                        .put("generation", it.generation))
                }
            }.toString()
        ).apply()

    companion object {
        /**
         * Shared by all PlaylistStore instances so that their edits are serialized.
         */
        private val lock = Any()
    }
}
