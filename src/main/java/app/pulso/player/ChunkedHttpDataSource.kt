/*
 * Wraps a DefaultHttpDataSource. URIs on googlevideo.com hosts that carry a numeric clen query
 * value are read as a chain of ranged requests of at most 524288 bytes each. open chooses the mode
 * and works out how many bytes to serve. read opens the next part lazily once the current one is
 * drained. close releases whichever part is open. Every other URI passes straight through to the
 * inner source.
 */
package app.pulso.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.EOFException
import java.io.IOException

class ChunkedHttpDataSource : DataSource {
    private val http = DefaultHttpDataSource.Factory()
        .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36")
        .setConnectTimeoutMs(20_000).setReadTimeoutMs(30_000).createDataSource()
    /**
     * original, offset, remaining and partRemaining track progress across parts. opened records
     * whether the inner source currently needs closing.
     */
    private var original: DataSpec? = null; private var chunked = false
    private var offset = 0L; private var remaining = 0L; private var partRemaining = 0L; private var opened = false
    override fun addTransferListener(listener: TransferListener) = http.addTransferListener(listener)
    // googlevideo.com streams with a known length ("clen") are fetched in ranged parts
    override fun open(dataSpec: DataSpec): Long {
        original = dataSpec; offset = 0; val host = dataSpec.uri.host.orEmpty()
        val full = dataSpec.uri.getQueryParameter("clen")?.toLongOrNull()
        chunked = (host == "googlevideo.com" || host.endsWith(".googlevideo.com")) && full != null
        if (!chunked) { opened = true; return http.open(dataSpec) }
        // Example: clen 1000000 at position 200000 with an unset length gives remaining 800000.
        // That is served as one part of 524288 bytes and then one of 275712.
        remaining = (full!! - dataSpec.position).coerceAtLeast(0)
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) remaining = minOf(remaining, dataSpec.length)
        // When remaining is zero, no part is opened. The zero is returned, and read then reports
        // end of input.
        if (remaining > 0) openPart(); return remaining
    }
    private fun openPart() {
        val base = original ?: throw IOException("DataSource no abierta"); val length = minOf(remaining, 524288L)
        opened = true
        // Each part starts at the original position plus the bytes already delivered, and it never
        // asks for more than what is left.
        http.open(base.buildUpon().setPosition(base.position + offset).setLength(length).build())
        partRemaining = length
    }
    override fun read(buffer: ByteArray, offsetInBuffer: Int, readLength: Int): Int {
        if (!chunked) return http.read(buffer, offsetInBuffer, readLength)
        if (readLength == 0) return 0; if (remaining == 0L) return C.RESULT_END_OF_INPUT
        if (partRemaining == 0L) { if (opened) http.close(); opened = false; openPart() }
        // The read is clamped to the bytes left in the current part, so a single call never
        // crosses into the next range.
        val read = http.read(buffer, offsetInBuffer, minOf(readLength.toLong(), partRemaining).toInt())
        // A part that ends early raises an error instead of a normal end, so the player treats it
        // as a failed load rather than a finished stream.
        if (read == C.RESULT_END_OF_INPUT) throw EOFException("Respuesta de audio incompleta; se reintentará la descarga.")
        remaining -= read; offset += read; partRemaining -= read; return read
    }
    override fun getUri(): Uri? = http.uri; override fun getResponseHeaders() = http.responseHeaders
    /**
     * Clearing original makes any later openPart throw instead of reusing a stale spec.
     */
    override fun close() { if (opened) http.close(); opened = false; original = null }
}
