/*
 * Tracks one retry episode after a remote item fails while meant to be playing: failed() opens or
 * re-arms it, takeRetry() grants a due retry on a validated network, nextWake() gives the next
 * check time, and progress() or a change of item ends it. Episodes last 120 s with at most three
 * retries.
 */
package app.pulso.player

internal class PlaybackRecovery {

    /**
     * Two targets match when every field but positionMs is equal; position is checked on its own.
     */
    data class Target(
        val id: String,
        val fingerprint: String,
        val index: Int,
        val positionMs: Long,
        val playWhenReady: Boolean,
        val remote: Boolean
    )

    /**
     * waiting stays true from a failure until takeRetry grants the retry, then false until the
     * next failure.
     */
    private data class Episode(
        var target: Target,
        val expires: Long,
        var attempts: Int = 0,
        var due: Long,
        var waiting: Boolean = true
    )

    private val delays = longArrayOf(1_000, 3_000, 8_000)
    private var episode: Episode? = null

    val active: Boolean
        get() = episode != null

    fun rebaseFingerprint(previous: String, next: String) {
        val active = episode
        if (active != null && active.target.fingerprint == previous) {
            active.target = active.target.copy(fingerprint = next)
        }
    }

    fun cancel() {
        episode = null
    }

    fun failed(target: Target, recoverable: Boolean, now: Long) {
        if (!recoverable || !target.remote || !target.playWhenReady) {
            cancel()
            return
        }
        val active = episode
        // No episode or another item starts afresh, due in 1 s; a failure after a granted retry
        // re-arms with the next delay, e.g. failure at 5 000 after the first retry makes due 8
        // 000.
        if (active == null ||
            active.target != target.copy(positionMs = active.target.positionMs)
        ) {
            episode = Episode(target, now + 120_000, due = now + delays[0])
        } else if (!active.waiting && active.attempts < delays.size &&
            now < active.expires
        ) {
            active.target = target
            active.waiting = true
            active.due = now + delays[active.attempts]
        }
    }

    fun takeRetry(
        current: Target,
        validatedNetwork: Boolean,
        now: Long
    ): Boolean {
        val active = episode ?: return false
        // While a retry is pending, a changed position also ends the episode.
        if (current.copy(positionMs = active.target.positionMs) != active.target ||
            active.waiting && current.positionMs != active.target.positionMs
        ) {
            cancel()
            return false
        }
        if (!active.waiting || active.attempts >= delays.size ||
            now >= active.expires || !validatedNetwork || now < active.due
        ) {
            return false
        }
        active.waiting = false
        active.attempts++
        return true
    }

    fun nextWake(now: Long, validatedNetwork: Boolean): Long? {
        val active = episode ?: return null
        if (now >= active.expires || active.attempts >= delays.size) return null
        return if (active.waiting && validatedNetwork) {
            minOf(active.due, active.expires)
        } else {
            active.expires
        }
    }

    fun progress(id: String, positionMs: Long, playing: Boolean) {
        val active = episode ?: return
        // Ten seconds played past the failed position counts as recovered.
        if (playing && id == active.target.id &&
            positionMs >= active.target.positionMs + 10_000
        ) {
            cancel()
        }
    }
}
