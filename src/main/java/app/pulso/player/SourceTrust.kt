package app.pulso.player

/** Small, explicit catalogue ranking: verified tracks first, then VEVO, then
 *  catalogue or Topic uploads, then everything else. */
internal object SourceTrust {
    fun level(t: CatalogTrack): Int = when {
        t.verified -> 4
        t.artist.endsWith("VEVO", ignoreCase = true) -> 3
        // Level 0 only for uploads outside the music catalogue whose artist doesn't end in " -
        // Topic"; verified and VEVO already matched above.
        !t.musicCatalog && !t.artist.endsWith(" - Topic", ignoreCase = true) -> 0
        else -> 2
    }

    /**
     * distinctBy keeps the first track per DiscoveryMix key, and the stable sort preserves input
     * order within a level.
     */
    fun ordered(tracks: List<CatalogTrack>): List<CatalogTrack> =
        tracks.distinctBy { DiscoveryMix.key(it.url) }.sortedByDescending(::level)

    /** Keeps genre-eligible tracks, preferring those with a trust level above
     *  zero; falls back to all eligible tracks when none qualify. */
    fun music(tracks: List<CatalogTrack>): List<CatalogTrack> =
        tracks.filter(GenreDiscovery::eligible).let { all ->
            val official = all.filter { level(it) > 0 }
            ordered(official.ifEmpty { all })
        }
}
