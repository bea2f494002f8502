/*
 * Builds the home recommendation list from the user's liked, playlist and history tracks, and
 * caches the results in the library's shared preferences. In offline mode it only reorders
 * downloaded library tracks. Otherwise it reuses a saved selection that is under six hours old. If
 * there is none, it reuses or rebuilds a pool of up to 90 discovered tracks from YouTube related
 * videos and searches, then ranks the pool by artist taste. The ranked selection is stored for
 * later calls. Network failures become empty lists, so a call falls back to the cached pool or to
 * library tracks.
 */
package app.pulso.player

import android.content.Context

object Recommendations {
    fun load(context: Context, force: Boolean = false): RecommendationBatch {
        val library = Library(context)
        val prefs = library.prefs
        val entries = library.entries().associateBy { it.id }
        val collections = CollectionStore(context)
        val likedIds = collections.likedIds()
        val allTracksInPlaylist = PlaylistStore(context).all().flatMap { it.tracks }
        // Ids come from liked, then playlists, then history; distinct keeps the first position of
        // each repeated id.
        val seedIds = (likedIds + allTracksInPlaylist + collections.historyIds()).distinct()
        val edition = prefs.getInt("homeEdition", 0)
        // Ids with no library entry are dropped. The URL falls back from sourceUrl to audio to
        // video, and the duration is fixed at 180. A trust of 4 or more marks a track verified,
        // and exactly 2 marks it as music catalog.
        val libraryTracks = seedIds.mapNotNull(entries::get)
            .filter { !prefs.getBoolean("offline", false) || library.sources(it).let { src -> src.localAudio != null || src.localVideo != null } }
            .map { entry -> CatalogTrack(entry.sourceUrl.ifBlank { entry.audio.ifBlank { entry.video } }, entry.title, entry.artist, 180, verified = entry.sourceTrust >= 4, musicCatalog = entry.sourceTrust == 2) }
        if (prefs.getBoolean("offline", false)) return RecommendationBatch(DiscoveryMix.select(libraryTracks, edition), "TUS DESCARGAS, OTRO ORDEN")
        val cachedSelection = CatalogCodec.read(prefs.getString("discoverySelected.v3", "[]")!!)
        // A missing timestamp reads as 0, so the elapsed time is huge and the cache counts as
        // stale; 6 * 60 * 60_000 is 21,600,000 ms.
        if (!force && cachedSelection.isNotEmpty() && System.currentTimeMillis() - prefs.getLong("discoverySelectedAt.v3", 0L) < 6 * 60 * 60_000L) return RecommendationBatch(cachedSelection, "TUS TEMAIKENES + LO QUE ESCUCHÁS")
        val aff = ListeningTaste(context).artistWeights()
        fun affinity(item: CatalogTrack) = aff[GenreDiscovery.norm(TrackTitle.artist(item.artist))] ?: 0.0
        // Hashes the artist:weight pairs sorted by key, so the signature does not depend on map
        // order; it is saved alongside the pool.
        val tasteSignature = aff.entries.sortedBy { it.key }.joinToString { "${it.key}:${it.value.toInt()}" }.hashCode()
        val cachedPool = CatalogCodec.read(prefs.getString("discoveryPool.v2", "[]")!!)
        val shown = prefs.getStringSet("discoveryShown", emptySet()).orEmpty()
        val weights = LinkedHashMap<String, Double>()
        // When the cached pool is reused, weights stays empty and no network call is made.
        val fresh = if (!force && cachedPool.isNotEmpty() && System.currentTimeMillis() - prefs.getLong("discoveryAt", 0L) <= 6 * 60 * 60_000L) cachedPool else {
            // Picks at most one YouTube library track per normalized artist, the six with the
            // highest affinity. For example, with 4 seeds and edition 5, the three others give 5
            // mod 3 = 2, so the fan seeds are seeds 0 and 3.
            val tasteSeeds = libraryTracks.filter { YouTubeGateway.isYouTube(it.url) }.distinctBy { GenreDiscovery.norm(TrackTitle.artist(it.artist)) }.sortedByDescending(::affinity).take(6)
            // Strongest artist first, plus one of the others rotating with the edition
            val fanSeeds = if (tasteSeeds.isEmpty()) emptyList() else tasteSeeds.take(1) + tasteSeeds.drop(1).getOrNull(edition.mod(tasteSeeds.drop(1).size.coerceAtLeast(1)))?.let(::listOf).orEmpty()
            // Each appearance in a related list adds 8.0, so a video related to both fan seeds
            // gets 16.0.
            val related = fanSeeds.flatMap { seed -> runCatching { YouTubeGateway.related(seed.url) }.getOrDefault(emptyList()).onEach { item -> weights[DiscoveryMix.key(item.url)] = (weights[DiscoveryMix.key(item.url)] ?: 0.0) + 8.0 } }
            val selections = if (fanSeeds.isNotEmpty()) {
                runCatching { YouTubeGateway.search("${TrackTitle.artist(fanSeeds.first().artist)} canciones official music video") }.getOrDefault(emptyList())
            } else {
                // Trending is tried first; if it fails or returns nothing, a fixed search is used.
                runCatching { YouTubeGateway.trendingMusic() }.getOrDefault(emptyList()).ifEmpty { runCatching { YouTubeGateway.search("música argentina uruguay canciones official music video") }.getOrDefault(emptyList()) }
            }
            // distinctBy keeps the first occurrence, so fresh results win over the older cached
            // copies. An empty pool is never saved, which leaves the old cache and timestamp in
            // place.
            val discoveryPool = related + selections + cachedPool
            SourceTrust.music(discoveryPool).distinctBy { DiscoveryMix.key(it.url) }.take(90).also { pool ->
                if (pool.isNotEmpty()) prefs.edit().putString("discoveryPool.v2", CatalogCodec.write(pool)).putInt("discoveryTaste", tasteSignature).putLong("discoveryAt", System.currentTimeMillis()).apply()
            }
        }
        // The shown set is passed only on a forced refresh; otherwise an empty set goes in.
        val rankedSelection = TasteRanking.select((fresh.ifEmpty { libraryTracks }), aff, weights, edition, if (force) shown else emptySet())
        // Replaces the shown set with this selection's keys, so the next forced refresh gets
        // exactly these.
        prefs.edit().putString("discoverySelected.v3", CatalogCodec.write(rankedSelection)).putLong("discoverySelectedAt.v3", System.currentTimeMillis()).putStringSet("discoveryShown", rankedSelection.map { DiscoveryMix.key(it.url) }.toSet()).apply()
        return RecommendationBatch(rankedSelection, "TUS TEMAIKENES + LO QUE ESCUCHÁS")
    }
}
