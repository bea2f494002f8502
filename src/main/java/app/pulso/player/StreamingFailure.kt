package app.pulso.player

import java.io.EOFException
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object StreamingFailure {
    enum class Kind { NETWORK, TIMEOUT, HTTP, IO, OTHER }

    /** Decides whether a stream failure of the given kind is worth retrying. */
    fun isTransient(kind: Kind, causes: List<Throwable>, status: Int? = null): Boolean {
        // Security, missing-file and SSL failures are never retried.
        if (causes.any { it is SecurityException || it is FileNotFoundException || it is SSLException }) return false
        return when (kind) {
            Kind.NETWORK, Kind.TIMEOUT -> true
            // A null status is not in the set, so an HTTP failure without a status is never
            // retried.
            Kind.HTTP -> status in setOf(408, 429, 500, 502, 503, 504)
            // Plain I/O errors only count when a network-level cause is present.
            Kind.IO -> causes.any {
                // EOFException counts as network-level here, so a stream cut off mid-read is
                // retried.
                it is SocketTimeoutException || it is UnknownHostException ||
                    it is ConnectException || it is NoRouteToHostException || it is SocketException || it is EOFException
            }
            Kind.OTHER -> false
        }
    }
}
