/*
 * Stores liked track ids and a timestamped play history as JSON arrays in shared preferences, each
 * kept newest first. Every writer reads the stored list, changes it and writes it back while
 * holding one lock. That lock lives in the companion, so all instances share it. Readers take no
 * lock, and any unreadable value reads as an empty list.
 */
package app.pulso.player

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Local, private collections: likes and the listening history. */
class CollectionStore(context: Context) {
    private val prefs = Library(context).prefs
    /**
     * Any parse failure, such as a non-string element, makes the whole list read as empty rather
     * than partly read.
     */
    fun likedIds() = runCatching {
        val a = JSONArray(prefs.getString("likedTracks", "[]"))
        (0 until a.length()).map { a.getString(it) }
    }.getOrDefault(emptyList())
    fun isLiked(id: String) = id in likedIds()
    /**
     * New likes go to the front, so the list stays newest first. Returns true when the id is liked
     * after the call and false when it was removed.
     */
    fun toggleLike(id: String): Boolean = synchronized(lock) {
        val c = likedIds().toMutableList(); val on = id !in c
        if (on) c.add(0, id) else c.remove(id)
        prefs.edit().putString("likedTracks", JSONArray(c).toString()).apply(); on
    }
    /** Moves [id] within the liked list based on the [expected] snapshot;
     *  returns false when [CollectionOrder.move] rejects the move. */
    fun moveLiked(expected: List<String>, id: String, before: String?): Boolean = synchronized(lock) {
        val current = likedIds()
        val next = CollectionOrder.move(current, expected, id, before) ?: return false
        // Skips the write when the move leaves the order unchanged.
        if (next != current) prefs.edit().putString("likedTracks", JSONArray(next).toString()).apply()
        true
    }
    fun historyIds() = runCatching {
        val a = JSONArray(prefs.getString("playHistory", "[]"))
        (0 until a.length()).map { a.getJSONObject(it).getString("id") }
    }.getOrDefault(emptyList())
    fun recordPlayed(id: String) = synchronized(lock) {
        if (id.isBlank()) return@synchronized
        // If the stored history cannot be parsed, it is treated as empty, and the next write
        // replaces it.
        val old = runCatching { JSONArray(prefs.getString("playHistory", "[]")) }.getOrElse { JSONArray() }
        val now = System.currentTimeMillis()
        // Repeat plays of the newest entry within 10 seconds are ignored. For example, the same id
        // recorded at 5,000 ms and again at 12,000 ms keeps only the first entry.
        if (old.length() > 0 && old.getJSONObject(0).optString("id") == id && now - old.getJSONObject(0).optLong("at") < 10_000) return@synchronized
        val next = JSONArray().put(JSONObject().put("id", id).put("at", now))
        // Drops older entries for the same id so each id appears once. Stops copying once the list
        // reaches 200 entries, counting the new one.
        for (i in 0 until old.length()) old.getJSONObject(i).takeIf { it.optString("id") != id && next.length() < 200 }?.let(next::put)
        prefs.edit().putString("playHistory", next.toString()).apply()
    }
    fun clearHistory() = synchronized(lock) { prefs.edit().putString("playHistory", "[]").apply() }
    companion object { private val lock = Any() }
}
