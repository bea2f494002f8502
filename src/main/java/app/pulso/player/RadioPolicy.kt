/*
 * Gates radio autoplay loads for one context. request hands out a Ticket, and finish applies a
 * result only while that ticket still matches. A new context from sync, or a call to invalidate,
 * bumps the generation, which voids outstanding tickets and resets the retries. close does the
 * same and stays closed for good.
 */
package app.pulso.player

class RadioPolicy {
    enum class State { IDLE, LOADING, READY, ERROR }

    data class Context(
        val seed: String,
        val timeline: List<String>,
        val index: Int,
        val revision: Long,
        val autoplay: Boolean,
        val offline: Boolean,
        val network: Boolean,
        val hasNext: Boolean,
    )

    data class Ticket(val generation: Long, val attempt: Int, val remote: Boolean)

    private var generation = 0L
    private var context: Context? = null
    var state = State.IDLE
        private set
    private var attempts = 0
    private var due = 0L
    private var deadline = 0L
    private var closed = false

    fun invalidate() {
        generation++
        context = null
        state = State.IDLE
        attempts = 0
        due = 0L
        deadline = 0L
    }

    fun close() {
        invalidate()
        closed = true
    }

    fun sync(value: Context) {
        // An equal context keeps the current state, so repeated syncs do not restart a load.
        if (context == value) return
        invalidate()
        context = value
    }

    fun request(now: Long): Ticket? {
        val value = context ?: return null
        if (closed || value.seed.isBlank() || !value.autoplay || value.hasNext) return null
        // A load that outlived its deadline counts as a failure.
        if (state == State.LOADING && now >= deadline) {
            fail(now)
        }
        // Example: a request at 1000 sets the deadline to 26000. If it is still loading at 26000,
        // it fails with due 56000, so attempt 2 comes at 56000 and no further ticket follows until
        // the next invalidate.
        if (state == State.LOADING || state == State.READY || attempts >= 2 || now < due) return null
        attempts++
        state = State.LOADING
        deadline = now + 25_000
        return Ticket(generation, attempts, !value.offline && value.network)
    }

    fun accepts(ticket: Ticket, now: Long): Boolean =
        !closed && ticket.generation == generation && ticket.attempt == attempts &&
            state == State.LOADING && now < deadline

    fun finish(ticket: Ticket, now: Long, hasResults: Boolean): Boolean {
        if (!accepts(ticket, now)) return false
        if (hasResults) {
            state = State.READY
        } else {
            fail(now)
        }
        return true
    }

    private fun fail(now: Long) {
        state = State.ERROR
        due = now + 30_000
    }
}
