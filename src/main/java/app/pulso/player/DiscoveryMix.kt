/*
 * Builds a discovery list from a catalogue pool. It filters out titles that look like talk,
 * removes duplicate videos by their extracted id, and rotates the start point by edition number.
 * Avoided keys are pushed to the end, and at most two tracks per artist are kept, up to the limit.
 */
package app.pulso.player

import java.net.URI
import java.text.Normalizer

/**
 * Rules for the discovery mix: drops talk-style results, de-duplicates by
 * track key, rotates by edition and limits tracks per artist.
 */
internal object DiscoveryMix {
    private val spoken = Regex("\\b(tutorial|documental|entrevista|podcast|reaccion(?:ando)?|guia completa|que es la musica|como tocar|how to|reaction|explained)\\b")

    fun isMusic(track: CatalogTrack): Boolean {
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed, so "Reacción" becomes "reaccion" and matches the pattern.
        val title = Regex("\\p{M}").replace(Normalizer.normalize(track.title, Normalizer.Form.NFD), "").lowercase()
        return spoken.containsMatchIn(title).not()
    }

    fun key(url: String): String = runCatching {
        URI(url).let { addressed -> if (addressed.host == "youtu.be") addressed.path.trim('/') else addressed.rawQuery?.split('&')?.firstOrNull { it.startsWith("v=") }?.substring(2) ?: url }
    }.getOrDefault(url)

    fun select(pool: List<CatalogTrack>, edition: Int, limit: Int = 12, avoid: Set<String> = emptySet()): List<CatalogTrack> {
        val music = pool.filter { isMusic(it) }.distinctBy { key(it.url) }
        if (music.isEmpty()) return emptyList()
        // With 10 tracks and edition 3, the offset is 21 mod 10 = 1, so the list starts at its
        // second track. floorMod keeps negative editions in range too.
        val offset = Math.floorMod(edition * 7, music.size)
        val rotated = (music.drop(offset) + music.take(offset)).let(SourceTrust::ordered)
        // Tracks to avoid are moved to the end rather than dropped.
        val ordered = rotated.filterNot { key(it.url) in avoid } + rotated.filter { key(it.url) in avoid }
        val artistCounts = linkedMapOf<String, Int>()
        val selected = mutableListOf<CatalogTrack>()
        for (track in ordered) {
            // "Name - Topic" channels count as the same artist as "Name". A third track by one
            // artist is skipped, and fewer than limit come back when the pool runs short.
            val artist = track.artist.lowercase().removeSuffix(" - topic").trim()
            val count = artistCounts[artist] ?: 0
            if (count >= 2) continue
            selected += track
            artistCounts[artist] = count + 1
            if (selected.size == limit) break
        }
        return selected
    }
}
