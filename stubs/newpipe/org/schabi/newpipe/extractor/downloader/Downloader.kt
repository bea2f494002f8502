// Stand-in replacement for the NewPipe extractor (not the real library): the HTTP seam that the
// app implements and hands to NewPipe.init; every extractor call goes through it.
package org.schabi.newpipe.extractor.downloader

import java.io.IOException
import org.schabi.newpipe.extractor.localization.Localization

abstract class Downloader {
    @Throws(IOException::class)
    abstract fun execute(request: Request): Response
}

class Request(
    private val method: String, private val url: String, private val headers: Map<String, List<String>>,
    private val data: ByteArray?, private val localization: Localization?,
) {
    fun httpMethod() = method
    fun url() = url
    fun headers() = headers
    fun dataToSend() = data
    fun localization() = localization
}

class Response(
    private val code: Int, private val message: String, private val headers: Map<String, List<String>>,
    private val body: String?, private val latestUrl: String?,
) {
    fun responseCode() = code
    fun responseMessage() = message
    fun responseHeaders() = headers
    fun responseBody() = body.orEmpty()
    fun latestUrl() = latestUrl
    fun getHeader(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}
