package app.pulso.player

/**
 * Immutable offline-storage accounting.
 */
data class StorageSnapshot(
    val media: Map<String, StoredDownload> = emptyMap(),
    val system: Map<Long, StoredDownload> = emptyMap(),
    val playable: Set<String> = emptySet(),
    val mediaBytes: Long = 0L,
)
{
    /**
     * Media bytes come from mediaBytes, not from the media map; negative system job sizes are
     * clamped to zero so they cannot shrink the total.
     */
    val totalBytes: Long get() = mediaBytes + system.values.sumOf { it.bytes.coerceAtLeast(0) }
    /**
     * This is true when mediaBytes alone is positive, even if both maps are empty.
     */
    val hasDownloads: Boolean get() = media.isNotEmpty() || system.isNotEmpty() || totalBytes > 0L

    /** Local footprint for one track id (audio and video entries) plus each distinct system job tied to it. */
    fun bytes(id: String, systemIds: List<Long>): Long =
        listOf("$id:audio", "$id:video").sumOf { media[it]?.bytes ?: 0L } +
            systemIds.distinct().sumOf { system[it]?.bytes ?: 0L }
}
