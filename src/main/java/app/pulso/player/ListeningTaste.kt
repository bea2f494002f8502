/*
 * Keeps per-track listening signals (summed play time, skip count and last-update time) as one
 * JSON object in shared preferences, and turns them, along with likes, playlist membership and
 * recent history, into a score per normalized artist name. record merges one track's signal into
 * the stored object and caps it at 200 entries. artistWeights reads those signals back next to the
 * other stores and sums every weight under the track's artist.
 */
package app.pulso.player

import android.content.Context

import org.json.JSONObject
import kotlin.math.ln

class ListeningTaste(c: Context) {
    private val prefs = Library(c).prefs
    private val prefsContext = c.applicationContext
    private fun read(): JSONObject = runCatching { JSONObject(prefs.getString("taste.v1", "{}")!!) }.getOrElse { JSONObject() }

    @Synchronized fun record(id: String, millis: Long = 0, skip: Boolean = false) {
        if (id.isBlank()) return
        val root = read(); val next = root.optJSONObject(id) ?: JSONObject()
        // Each call adds at most 6000 ms, and negative durations add nothing, so one report cannot
        // dominate a track's total.
        next.put("ms", next.optLong("ms") + millis.coerceIn(0, 6000))
        next.put("skips", next.optInt("skips") + if (skip) 1 else 0)
        next.put("at", System.currentTimeMillis()); root.put(id, next)
        // Evict the least recently updated entries once the store grows past its cap.
        while (root.length() > 200) {
            // Drops the entry with the smallest "at" time; an entry without one counts as 0 and
            // goes first.
            val drop = root.keys().asSequence().minByOrNull { root.optJSONObject(it)?.optLong("at") ?: 0L } ?: break
            root.remove(drop)
        }
        prefs.edit().putString("taste.v1", root.toString()).apply()
    }

    fun artistWeights(): Map<String, Double> {
        val byId = Library(prefsContext).entries().associateBy { it.id }
        val scores = mutableMapOf<String, Double>()
        fun add(id: String, weight: Double) {
            val artist = byId[id]?.artist?.let(TrackTitle::artist)?.let(GenreDiscovery::norm)
                ?: return
            if (artist.isBlank()) return
            scores[artist] = (scores[artist] ?: 0.0) + weight
        }
        val collection = CollectionStore(prefsContext)
        collection.likedIds().forEach { add(it, 8.0) }
        PlaylistStore(prefsContext).all().flatMap { it.tracks }.distinct().forEach { add(it, 1.0) }
        // Recent history decays with position: index 0 adds 3.0 and index 10 adds 3 / 2.2 ≈ 1.36.
        collection.historyIds().take(40).forEachIndexed { index, id -> add(id, 3.0 / (1.0 + index * 0.12)) }
        val signals = read()
        signals.keys().forEach { id ->
            val signal = signals.getJSONObject(id)
            // Play time grows only logarithmically and skips subtract: 90,000 ms with one skip
            // gives ln(4) × 3 − 0.7 ≈ 3.46. A negative result still lowers the sum, but the final
            // clamp keeps each artist between 0 and 40.
            val affinity = ln(1 + signal.optLong("ms") / 30_000.0) * 3.0 - signal.optInt("skips") * 0.7
            add(id, affinity)
        }
        return scores.mapValues { it.value.coerceIn(0.0, 40.0) }
    }
}
