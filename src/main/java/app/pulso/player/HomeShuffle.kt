/*
 * Filters ids to those available and, when an offline set is given, also present in it, then
 * shuffles with the supplied Random.
 */
package app.pulso.player

import kotlin.random.Random

object HomeShuffle {
    fun queue(
        ids: List<String>,
        available: Set<String>,
        offline: Set<String>? = null,
        random: Random = Random.Default
    ): List<String> = ids
        .filter { it in available && (offline == null || it in offline) }
        .shuffled(random)
}
