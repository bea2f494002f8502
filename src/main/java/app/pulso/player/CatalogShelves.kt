package app.pulso.player

import android.content.Context
import android.content.SharedPreferences

/** Home shelves built from one catalog search per query, cached on disk. */
object CatalogShelves {
    /** Offline mode serves only the disk copy. Otherwise a disk copy younger than twelve hours is
     *  reused unless [force] is set; a fresh search keeps tracks between 45 and 900 seconds long and
     *  falls back to the disk copy when it is empty or fails. */
    fun load(c: Context, query: String, force: Boolean = false): List<CatalogTrack> {
        val p = Library(c).prefs
        // Different queries with equal hash codes share one cache entry.
        val key = "shelf." + query.hashCode()
        fun cached() = CatalogCodec.read(p.getString("$key.v2", "[]")!!)
        if (p.getBoolean("offline", false)) return cached()
        val stored = cached()
        // 43,200,000 ms is twelve hours, and a missing timestamp of 0 always counts as stale.
        if (!force && stored.isNotEmpty() && System.currentTimeMillis() - p.getLong("$key.at", 0) < 43_200_000L)
            // Only eight tracks are served, picked through the current homeEdition.
            return DiscoveryMix.select(stored, p.getInt("homeEdition", 0), 8)
        return runCatching {
            val loaded = SourceTrust.music(YouTubeGateway.search("$query official music video"))
                .filter { it.duration in 45..900 }.take(24)
            // An empty fetch must never destroy a good disk copy from the last healthy run.
            if (loaded.isNotEmpty()) p.edit()
                .putString("$key.v2", CatalogCodec.write(loaded))
                .putLong("$key.at", System.currentTimeMillis()).apply()
            // An empty fetch still shows the older disk copy, if any.
            DiscoveryMix.select(loaded.ifEmpty { stored }, p.getInt("homeEdition", 0), 8)
        }.getOrElse { stored }
    }
}
