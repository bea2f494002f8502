/*
 * Picks home content: preferred keeps likes and then playlists in first-seen order, falling back
 * to history only when none are available, and choose picks randomly while avoiding an immediate
 * repeat.
 */
package app.pulso.player

object HomeSelection {
    fun preferred(
        likes: List<String>,
        playlists: List<String>,
        history: List<String>,
        available: Set<String>
    ): List<String> {
        val curated = (likes + playlists).distinct().filter { it in available }
        return curated.ifEmpty { history.distinct().filter { it in available } }
    }

    fun choose(pool: List<String>, previous: String, randomIndex: (Int) -> Int): String? {
        // previous is excluded unless that empties the pool, so pool ["a"] with previous "a" still
        // returns "a".
        val eligible = pool.filterNot { it == previous }.ifEmpty { pool }
        if (eligible.isEmpty()) return null
        // Out-of-range indices from randomIndex are clamped.
        return eligible[randomIndex(eligible.size).coerceIn(0, eligible.lastIndex)]
    }
}
