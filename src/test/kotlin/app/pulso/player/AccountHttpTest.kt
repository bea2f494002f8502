/*
 * Runs AccountHttp against a local HttpServer to check two response paths. A 400 reply must have
 * its JSON error body parsed, and a 204 reply with no body must come back as an empty JSON object.
 */
package app.pulso.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountHttpTest {
    @Test
    fun errorBodyIsReadAndEmptyBodyBecomesEmptyObject() {
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val sent = exchange.requestBody.readBytes().decodeToString()
            // An empty request body gets 204 with nothing. Anything else gets 400 with JSON that
            // echoes the request's Content-Type, so the test can check which header the client
            // sent.
            val (code, body) = if (sent.isEmpty()) 204 to "" else 400 to "{\"error_code\":\"invalid_credentials\",\"type\":\"${exchange.requestHeaders.getFirst("Content-Type")}\"}"
            // -1 tells HttpServer there is no response body. The JSON is ASCII, so its character
            // count equals its byte count.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/auth"
            // A POST with a JSON body takes the 400 path.
            val failed = AccountHttp().call(url, "POST", mapOf("apikey" to "k"), JSONObject().put("email", "a@b.c"))
            assertEquals(400, failed.code)
            assertEquals("invalid_credentials", failed.body.getString("error_code"))
            assertEquals("application/json", failed.body.getString("type"))
            // A GET with no body sends nothing, so the server answers 204.
            val empty = AccountHttp().call(url, "GET", emptyMap(), null)
            assertEquals(204, empty.code)
            assertEquals(0, empty.body.length())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
