/*
 * Applies move, remove and undo edits to one saved playlist by reading every playlist, letting
 * OrderEdits compute a new token order, and writing the whole list back. Each edit rebuilds
 * `tracks` from that order through a token-to-entry map, so the two lists stay aligned.
 */
package app.pulso.player

/**
 * Ordered-playlist edits. `tracks` and `occurrences` are two projections
 * of one list, so the lock covers the whole read-modify-write, undo snapshots carry
 * the entry and its token, and undo proves the playlist is still the edited one.
 */
class PlaylistEdits(private val all: () -> List<SavedPlaylist>, private val write: (List<SavedPlaylist>) -> Unit, private val lock: Any = Any()) {
    /**
     * Returned by removeTrack. `generation` lets undo check that the playlist is unchanged, and
     * `entry` restores the removed token's track.
     */
    data class Undo(val playlistId: String, val generation: String, val entry: String, val gap: OrderEdits.Removed)

    /**
     * Returns false and writes nothing when the playlist is missing or OrderEdits rejects the
     * move.
     */
    internal fun move(id: String, expected: List<String>, token: String, before: String?): Boolean = synchronized(lock) {
        val current = all()
        val playlist = current.find { it.id == id } ?: return@synchronized false
        val moved = OrderEdits.move(playlist.occurrences, expected, token, before) ?: return@synchronized false
        write(replace(current, playlist, moved, playlist.occurrences.zip(playlist.tracks).toMap()))
        true
    }

    internal fun removeTrack(id: String, expected: List<String>, token: String): Undo? = synchronized(lock) {
        val current = all()
        val playlist = current.find { it.id == id } ?: return@synchronized null
        val (order, removed) = OrderEdits.remove(playlist.occurrences, expected, token) ?: return@synchronized null
        val entries = playlist.occurrences.zip(playlist.tracks).toMap()
        write(replace(current, playlist, order, entries))
        // Uses the map built from the lists before the edit, so the removed token still resolves
        // to its entry.
        Undo(id, playlist.generation, entries.getValue(token), removed)
    }

    internal fun undo(undo: Undo): Boolean = synchronized(lock) {
        val current = all()
        val playlist = current.find { it.id == undo.playlistId } ?: return@synchronized false
        // A generation that differs from the one captured at removal refuses the undo without
        // writing.
        if (playlist.generation != undo.generation) return@synchronized false
        val restored = OrderEdits.undo(playlist.occurrences, undo.gap) ?: return@synchronized false
        // The removed token is absent from the current occurrences, so its saved entry is added to
        // the map for replace to find.
        write(replace(current, playlist, restored, playlist.occurrences.zip(playlist.tracks).toMap() + (undo.gap.token to undo.entry)))
        true
    }

    private fun replace(current: List<SavedPlaylist>, playlist: SavedPlaylist, order: List<String>, entries: Map<String, String>) = current.map {
        // A token missing from entries makes getValue throw NoSuchElementException. Other
        // playlists pass through unchanged.
        if (it.id != playlist.id) it else playlist.copy(tracks = order.map { token -> entries.getValue(token) }, occurrences = order)
    }
}
