package app.pulso.player

/** A saved playlist: an ordered list of track ids. */
data class SavedPlaylist(
    val id: String,
    val title: String,
    val source: String,
    val tracks: List<String>,
    /** True for a saved radio snapshot. */
    val radioSnapshot: Boolean = false,
    /** Publication key; defaults to [id]. */
    val generation: String = id,
    /** One identity per queue slot, by default built from id, slot and track id. */
    val occurrences: List<String> = tracks.mapIndexed { slot, videoId ->
        "$id:$slot:$videoId"
    },
)
