package app.pulso.player

/**
 * Seeded top picks ranking.
 *
 * Tracks are ordered by source trust level first, then by artist weight, evidence, an
 * edition-dependent rotation and an anti-repeat penalty. At most 12 tracks are returned,
 * with at most two per artist.
 */
object TasteRanking {
    /**
     * The rotation term (keyHash + edition * 977) mod 101 is 0..100 because Long.mod is never
     * negative, scaled to 0..3. An avoided track loses 12, which outweighs any rotation.
     */
    fun select(
        pool: List<CatalogTrack>,
        weights: Map<String, Double>,
        evidence: Map<String, Double>,
        edition: Int,
        avoid: Set<String>,
    ): List<CatalogTrack> = SourceTrust.music(pool).sortedWith(
        compareByDescending<CatalogTrack> { SourceTrust.level(it) }
            .thenByDescending { t ->
                (weights[GenreDiscovery.norm(TrackTitle.artist(t.artist))] ?: 0.0) * 2.0 +
                    (evidence[DiscoveryMix.key(t.url)] ?: 0.0) +
                    (DiscoveryMix.key(t.url).hashCode() + edition * 977L).mod(101L).toInt() / 100.0 * 3.0 -
                    (if (DiscoveryMix.key(t.url) in avoid) 12 else 0)
            },
    ).fold(mutableListOf<CatalogTrack>() to mutableMapOf<String, Int>()) { (selected, artistCounts), t ->
        if (selected.size >= 12) return@fold selected to artistCounts
        // The cap uses the same normalised artist key as the weights lookup.
        val artist = GenreDiscovery.norm(TrackTitle.artist(t.artist))
        val seen = artistCounts[artist] ?: 0
        // Extra tracks by an artist are skipped, and later artists still fill the list. After 12
        // picks, the remaining tracks are passed over unchanged.
        if (seen < 2) {
            selected.add(t)
            artistCounts[artist] = seen + 1
        }
        selected to artistCounts
    }.first
}
