package app.pulso.player

object RadioCandidates {
    fun select(
        tracks: List<CatalogTrack>,
        seedUrl: String,
        existingKeys: Set<String>,
    ): List<CatalogTrack> {
        // Picks up to eight radio tracks by DiscoveryMix.key. It drops the seed and existing keys,
        // passes the rest through SourceTrust.music and keeps the first track for each key.
        val seedKey = DiscoveryMix.key(seedUrl)
        return SourceTrust.music(
            tracks
                .filter {
                    val key = DiscoveryMix.key(it.url)
                    key != seedKey && key !in existingKeys
                },
        )
            .distinctBy { DiscoveryMix.key(it.url) }
            .take(8)
    }
}
