package app.pulso.player

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// JSON over HttpURLConnection. Error statuses keep their body, read from the error stream; an empty
// body becomes {}.
class AccountHttp : AccountTransport {
    override fun call(url: String, method: String, headers: Map<String, String>, body: JSONObject?): AccountResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            val text = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            return AccountResponse(code, if (text.isBlank()) JSONObject() else JSONObject(text))
        } finally {
            connection.disconnect()
        }
    }
}
