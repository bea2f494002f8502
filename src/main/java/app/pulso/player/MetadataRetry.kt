/*
 * Runs a blocking request up to three times on the calling thread, retrying GET and HEAD only
 * after transient network errors or temporary statuses. execute drives the loop, delay turns a
 * Retry-After header into a wait, and pause sleeps while turning thread interruption into
 * InterruptedIOException. Sleep and clock are injected so both can be replaced.
 */
package app.pulso.player

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLException

/**
 * Synchronous retry policy for short, cancelable metadata HTTP calls.
 *
 * Only GET and HEAD requests are retried, for at most three attempts. Transient
 * network failures and temporary HTTP statuses wait 300 ms, then 900 ms; a
 * Retry-After longer than three seconds stops retrying and returns the response.
 */
internal class MetadataRetry(
    private val sleep: (Long) -> Unit = { milliseconds -> Thread.sleep(milliseconds) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val delaysMs = longArrayOf(300, 900)

    @Throws(IOException::class)
    fun <T> execute(
        method: String,
        status: (T) -> Int,
        retryAfter: (T) -> String?,
        request: () -> T,
    ): T {
        val idempotent = method.equals("GET", ignoreCase = true) ||
            method.equals("HEAD", ignoreCase = true)
        repeat(3) { attempt ->
            checkInterrupted()
            val response = try {
                request()
            } catch (error: IOException) {
                // Non-idempotent methods, the last attempt and non-transient errors rethrow at
                // once, so delaysMs is only indexed with 0 or 1.
                if (!idempotent || attempt == 2 || !isTransient(error)) throw error
                pause(delaysMs[attempt])
                return@repeat
            }
            // A final attempt or a non-temporary status such as 200 or 404 returns the response
            // unchanged.
            if (!idempotent || attempt == 2 || status(response) !in temporaryStatuses) return response

            // A null delay means the server asked for more than three seconds, so the temporary
            // response is returned instead of waiting.
            val delay = delay(
                header = retryAfter(response),
                fallbackMs = delaysMs[attempt],
            ) ?: return response
            pause(delay)
        }
        // Attempt 2 always returns or throws above, so the loop never completes normally.
        error("Unreachable retry state")
    }

    private fun isTransient(error: IOException): Boolean {
        if (error is SSLException) return false
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is NoRouteToHostException ||
            error is UnknownHostException ||
            error is SocketException ||
            error is EOFException
    }

    private fun delay(header: String?, fallbackMs: Long): Long? {
        val value = header?.trim().orEmpty()
        // Numeric seconds outside 0..3 stop retrying: "1" with fallback 300 gives 1000 ms, while
        // "5" returns null.
        val requested = value.toLongOrNull()?.let { seconds ->
            if (seconds !in 0..3) return null
            seconds * 1_000
        } ?: runCatching {
            // Otherwise an HTTP date becomes milliseconds from now, clamped to zero if already
            // past; a missing or unparsable header uses the fixed delay.
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant()
                .toEpochMilli() - now()
        }.getOrNull()?.coerceAtLeast(0L)
        ?: fallbackMs
        if (requested > 3_000L) return null
        // The fixed backoff is a floor, so "0" on the second attempt still waits 900 ms.
        return maxOf(fallbackMs, requested)
    }

    private fun pause(milliseconds: Long) {
        checkInterrupted()
        try {
            sleep(milliseconds)
        } catch (error: InterruptedException) {
            // Restores the interrupt flag so callers further up still see the cancellation.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("Consulta cancelada").apply { initCause(error) }
        }
        checkInterrupted()
    }

    private fun checkInterrupted() {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Consulta cancelada")
    }

    private companion object {
        val temporaryStatuses = setOf(408, 429, 500, 502, 503, 504)
    }
}
