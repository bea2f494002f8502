/*
 * Builds per-genre track lists from YouTube searches and caches them as JSON in the Library
 * preferences. load returns the cached batch when offline, or when it is under six hours old and
 * not forced. Otherwise it runs every genre query, fetches the trending chart, and passes the
 * candidates to rank. rank keeps official, music-like, non-compilation uploads, scores them by
 * daily views and chart position, and removes duplicates. The argentina genre keeps only
 * candidates that match a fixed artist list, and the chart itself joins its pool.
 */
package app.pulso.player

import android.content.Context
import java.text.Normalizer
import java.util.Calendar
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GenreDiscovery {
    /**
     * Kept apart from genres; load recognises its id to change the search suffix and to filter by
     * artist.
     */
    val argentinaGenre = MusicGenre(
        "argentina",
        "Argentinidad al palo",
        listOf(
            "Duki YSY A Bizarrap exitos canciones",
            "Maria Becerra Tini Emilia Nicki Nicole exitos",
            "Soda Stereo Charly Garcia Fito Paez exitos",
            "Luck Ra La Konga Ke Personajes canciones exitos",
        ),
    )

    val genres = listOf(
        MusicGenre("urban", "Urbano: Hip Hop / Reguetón", listOf("reggaeton latino canciones nuevas", "hip hop trap argentino uruguayo estrenos")),
        MusicGenre("rock", "Rock: Nacional / Alternativo", listOf("rock argentino uruguayo estrenos", "rock alternativo nuevas canciones")),
        MusicGenre("pop", "Pop: Latino / Global", listOf("pop latino canciones nuevas", "pop music new songs")),
        MusicGenre("electronic", "Electrónica: House / Techno", listOf("house techno new official tracks", "electronic melodic house new songs")),
        MusicGenre("latin", "Latino: Cumbia / Salsa", listOf("cumbia argentina canciones nuevas", "salsa bachata canciones nuevas")),
        MusicGenre("jazz", "Jazz & Soul: Jazz / R&B", listOf("jazz soul new official songs", "rnb soul new music")),
    )

    private val marks = Regex("\\p{M}")
    /**
     * Matched against norm output, so every alternative is lowercase and unaccented, and the word
     * boundaries stop matches inside longer words.
     */
    private val compilation = Regex("\\b(enganchad[oa]s?|compilad[oa]s?|compilation|nonstop|non stop|mashup|megamix|mix de|mix 20\\d\\d|exitos 20\\d\\d|playlist|full album|album completo|dj set|session mix|lo mejor de|sped up|slowed|reverb|fanmade|fan made|cover|karaoke|reaction|reaccion|tutorial|documental|entrevista|podcast)\\b")

    /**
     * NFD splits accented letters so the mark regex can drop the accents, so "Reguetón" becomes
     * "regueton". Lowercasing happens before the filter, so capitals survive it. Every other
     * character becomes a space, then runs of spaces collapse to one.
     */
    fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(marks, "")
        .lowercase().replace(Regex("[^a-z0-9 ]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * An uploader counts as official if it carries either flag or its artist name ends in " -
     * Topic" or "VEVO", ignoring case.
     */
    fun official(t: CatalogTrack) =
        t.verified || t.musicCatalog || t.artist.endsWith(" - Topic", true) || t.artist.endsWith("VEVO", true)

    /**
     * The duration must fall within 70..600 inclusive. The compilation check uses rawTitle and
     * falls back to title only when rawTitle is blank.
     */
    fun eligible(t: CatalogTrack) = t.duration in 70..600 && DiscoveryMix.isMusic(t) &&
        !compilation.containsMatchIn(norm(t.rawTitle.ifBlank { t.title }))

    fun rank(pool: List<CatalogTrack>, chart: List<CatalogTrack>, now: Long = System.currentTimeMillis()): List<CatalogTrack> {
        // Maps each chart URL key to its index; if a key repeats, toMap keeps the last index.
        val ranks = chart.mapIndexed { i, t -> DiscoveryMix.key(t.url) to i }.toMap()
        // Views per day of age, boosted by chart position, recency and verification.
        fun score(t: CatalogTrack): Double {
            // Age is in days and never under 7, so a one-day upload is not over-rewarded. A
            // missing upload time (0) counts as 180 days.
            val age = if (t.uploadedAt > 0L) ((now - t.uploadedAt).coerceAtLeast(0L) / 86_400_000.0).coerceAtLeast(7.0) else 180.0
            // Rank 0 earns 10,000 and rank 10 earns 9,700, which dwarfs the view term, so charted
            // tracks sort first.
            val chartBonus = ranks[DiscoveryMix.key(t.url)]?.let { 10_000.0 - it * 30 } ?: 0.0
            // For 1,400,000 views at 14 days the view term is ln(100,001)*10 ≈ 115. Because an
            // unknown age is exactly 180, it still gets the +12 recency bonus.
            return ln(1.0 + t.views.coerceAtLeast(0L) / age) * 10 + chartBonus +
                (if (age <= 180.0) 12 else 0) + (if (t.verified) 3 else 0)
        }
        // Duplicate URLs are removed before sorting. The later distinctBy runs after sorting, so
        // for each artist-and-title pair it keeps the highest-scoring upload. Tags such as
        // "official" or "lyrics" are stripped before comparing, and only the top 30 are kept.
        return pool.filter { eligible(it) && official(it) }.distinctBy { DiscoveryMix.key(it.url) }
            .sortedByDescending(::score)
            .distinctBy { "${norm(it.artist.removeSuffix(" - Topic"))}:${norm(it.title).replace(Regex("\\b(official|audio|video|lyrics|lyric|visualizer|oficial)\\b"), "").trim()}" }
            .take(30)
    }

    private val argentinaArtists = listOf(
        "duki", "ysy a", "bizarrap", "maria becerra", "tini", "emilia", "nicki nicole", "trueno", "wos", "khea", "tiago pzk",
        "milo j", "lit killah", "paulo londra", "cazzu", "bhavi", "lali", "abel pintos", "soda stereo", "gustavo cerati",
        "charly garcia", "fito paez", "andres calamaro", "los redondos", "indio solari", "la renga", "airbag", "divididos",
        "babasonicos", "los piojos", "tan bionica", "ciro", "bersuit", "miranda", "luck ra", "la konga", "ke personajes",
        "rodrigo", "gilda", "los palmeras", "diego torres", "axel", "soledad", "mercedes sosa", "los autenticos decadentes",
        "los fabulosos cadillacs",
    )
    fun argentina(t: CatalogTrack): Boolean {
        // Padding with spaces means a listed name matches only as whole words, so "tini" does not
        // match "martini".
        val words = " ${norm(TrackTitle.artist(t.artist) + " " + t.rawTitle.ifBlank { t.title })} "
        return argentinaArtists.any { words.contains(" $it ") }
    }

    /**
     * Any missing key or malformed JSON makes runCatching yield null, and an absent preference
     * returns null directly. The title is rebuilt with TrackTitle.clean from rawTitle, or from the
     * stored title when rawTitle is blank.
     */
    fun cached(c: Context, id: String): GenreBatch? = runCatching {
        val root = JSONObject(Library(c).prefs.getString("genre.v1.$id", null) ?: return null)
        val a = root.getJSONArray("tracks")
        GenreBatch((0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val raw = o.optString("rawTitle").ifBlank { o.getString("title") }
            CatalogTrack(o.getString("url"), TrackTitle.clean(raw, o.getString("artist")), o.getString("artist"), o.getLong("duration"),
                o.optLong("views"), o.optBoolean("verified"), o.optLong("uploadedAt"), o.optString("rawTitle"), o.optBoolean("musicCatalog"))
        }, root.getLong("at"), true, root.optBoolean("chart"))
    }.getOrNull()

    @Throws(JSONException::class)
    fun load(c: Context, genre: MusicGenre, force: Boolean = false): GenreBatch {
        val old = cached(c, genre.id)
        // Offline mode never goes to the network; with nothing cached it returns an empty batch
        // with fetchedAt 0.
        if (Library(c).prefs.getBoolean("offline", false)) return old ?: GenreBatch(emptyList(), 0, true)
        // 6 * 3,600,000 ms is six hours.
        if (!force && old != null && System.currentTimeMillis() - old.fetchedAt < 6 * 3_600_000L) return old
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // A failed chart fetch becomes an empty list, so ranking goes on without chart bonuses.
        val chart = runCatching { YouTubeGateway.trendingMusic() }.getOrDefault(emptyList())
        val candidates = genre.queries.flatMap { query ->
            val search = if (genre.id == "argentina") "$query official music video" else "$query $year official"
            runCatching { YouTubeGateway.search(search) }.getOrDefault(emptyList())
        }.let { if (genre.id == "argentina") (it + chart).filter(::argentina) else it }
        val tracks = rank(candidates, chart)
        // An empty ranking leaves the stored cache untouched and returns the old batch when there
        // is one.
        if (tracks.isEmpty()) return old ?: GenreBatch(emptyList(), 0)
        val now = System.currentTimeMillis()
        val a = JSONArray()
        // The field names here must match those read back in cached.
        tracks.forEach { a.put(JSONObject().put("url", it.url).put("title", it.title).put("artist", it.artist).put("duration", it.duration).put("views", it.views).put("verified", it.verified).put("uploadedAt", it.uploadedAt).put("rawTitle", it.rawTitle).put("musicCatalog", it.musicCatalog)) }
        Library(c).prefs.edit().putString("genre.v1.${genre.id}", JSONObject().put("at", now).put("chart", chart.isNotEmpty()).put("tracks", a).toString()).apply()
        return GenreBatch(tracks, now, false, chart.isNotEmpty())
    }
}
