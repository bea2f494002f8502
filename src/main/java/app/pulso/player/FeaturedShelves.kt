/*
 * Builds two shelves of up to twelve tracks each and stores them in preferences with a timestamp.
 * load returns the stored list when offline or when it is younger than six hours. Otherwise, the
 * argentina shelf takes genre-discovery results capped at three per artist, and any other id pools
 * several year-stamped searches with the trending chart and ranks them with partyRank. A fetch
 * that yields nothing leaves the stored list in place and returns it.
 */
package app.pulso.player

import android.content.Context
import java.util.Calendar
import kotlin.math.ln

/**
 * Featured shelves: an Argentina shelf drawn from genre discovery and a party shelf ranked from
 * several searches and the trending chart. Results are cached in preferences for six hours.
 */
internal object FeaturedShelves {
    fun query(id: String): String =
        if (id == "argentina") "artistas argentinos éxitos canciones" else "perreo rkt turreo éxitos mix"

    private val styles = Regex(
        "\\b(perreo|reggaeton|regueton|rkt|turreo|cachengue|dj tao|dj alex|alan gomez|" +
            "l gante|el noba|kaleb di masi|la joaqui|callejero fino|salastkbron|gusty dj|" +
            "bad bunny|feid|jowell|randy|nengo flow|cris mj|floyymenor)\\b"
    )
    private val excluded = Regex(
        "\\b(karaoke|tutorial|reaccion|reaction|entrevista|podcast|documental|cover)\\b"
    )

    fun eligibleParty(t: CatalogTrack): Boolean {
        // Duration must fall within 70..7200 inclusive and the source trust level must be
        // positive.
        if (t.duration !in 70..7200 || SourceTrust.level(t) <= 0) return false
        val title = GenreDiscovery.norm(t.rawTitle.ifBlank { t.title })
        if (excluded.containsMatchIn(title)) return false
        val identity = GenreDiscovery.norm("${t.artist} ${t.rawTitle.ifBlank { t.title }}")
        // Exclusions look only at the title, while the style match also sees the artist, so an
        // artist named in the pattern qualifies a track whose title names no style.
        return styles.containsMatchIn(identity)
    }

    /**
     * Ranks eligible party tracks by chart position, view velocity and recency, keeping at most
     * three tracks per artist and twelve overall.
     */
    fun partyRank(
        pool: List<CatalogTrack>,
        chart: List<CatalogTrack>,
        now: Long = System.currentTimeMillis(),
    ): List<CatalogTrack> {
        val chartRank = chart.mapIndexed { index, track -> DiscoveryMix.key(track.url) to index }.toMap()
        val artistCounts = linkedMapOf<String, Int>()
        // distinctBy keeps the first copy, and load appends the chart after the searches, so the
        // search copy of a duplicate survives.
        return pool.asSequence()
            .filter(::eligibleParty)
            .distinctBy { DiscoveryMix.key(it.url) }
            .sortedByDescending { track ->
                val ageDays = if (track.uploadedAt > 0L) {
                    ((now - track.uploadedAt).coerceAtLeast(0L) / 86_400_000.0).coerceAtLeast(7.0)
                } else 180.0
                // A charted track starts at 10,000 minus 30 per position, which outweighs the view
                // term. An uncharted track with 700,000 views and an age floored at 7 days scores
                // ln(100,001)×10 ≈ 115, plus 12 for being under 180 days old. An unknown upload
                // date counts as 180 days.
                val rank = chartRank[DiscoveryMix.key(track.url)]
                (rank?.let { 10_000 - it * 30 } ?: 0) +
                    ln(1.0 + track.views.coerceAtLeast(0L) / ageDays) * 10 +
                    if (ageDays < 180.0) 12 else 0
            }
            .filter { track ->
                val artist = GenreDiscovery.norm(TrackTitle.artist(track.artist))
                // The per-artist tally runs after sorting, so each artist keeps its three
                // highest-scoring tracks.
                val used = artistCounts[artist] ?: 0
                artistCounts[artist] = used + 1
                used < 3
            }
            .take(12)
            .toList()
    }

    fun load(c: Context, id: String, force: Boolean = false): List<CatalogTrack> {
        val prefs = Library(c).prefs
        val cacheKey = "featured.v20.$id"
        val cached = CatalogCodec.read(prefs.getString(cacheKey, "[]")!!)
        if (prefs.getBoolean("offline", false)) return cached
        val maxAgeMs = 6L * 60 * 60 * 1000
        val stamp = prefs.getLong("$cacheKey.at", 0L)
        // force skips only the age check, and offline mode returns the stored list even when it is
        // empty.
        if (!force && cached.isNotEmpty() && System.currentTimeMillis() - stamp < maxAgeMs) return cached

        val fresh = if (id == "argentina") {
            val artistCounts = linkedMapOf<String, Int>()
            runCatching {
                GenreDiscovery.load(c, GenreDiscovery.argentinaGenre, force).tracks
            }.getOrElse { emptyList() }.filter { track ->
                val artist = GenreDiscovery.norm(TrackTitle.artist(track.artist))
                val used = artistCounts[artist] ?: 0
                artistCounts[artist] = used + 1
                used < 3
            }.take(12)
        } else {
            val year = Calendar.getInstance().get(Calendar.YEAR)
            val searches = listOf(
                "RKT perreo turreo éxitos $year",
                "DJ TAO DJ ALEX RKT mix enganchado $year",
                "reggaeton perreo hits $year",
                "DJ TAO Callejero Fino La Joaqui RKT official",
                "Bad Bunny Feid perreo official",
            )
            // A failed search contributes an empty list instead of aborting the shelf.
            val pool = searches.flatMap { query -> runCatching { YouTubeGateway.search(query) }.getOrDefault(emptyList()) }
            val chart = runCatching { YouTubeGateway.trendingMusic() }.getOrDefault(emptyList())
            partyRank(
                pool = pool + chart,
                chart = chart,
            )
        }
        // Empty results are never stored, so after a failed refresh the older list keeps being
        // served with its old timestamp.
        if (fresh.isNotEmpty()) {
            prefs.edit().putString(cacheKey, CatalogCodec.write(fresh))
                .putLong("$cacheKey.at", System.currentTimeMillis()).apply()
        }
        return fresh.ifEmpty { cached }
    }
}
