package app.pulso.player

import org.json.JSONObject

class AccountResponse(val code: Int, val body: JSONObject)

interface AccountTransport {
    fun call(url: String, method: String, headers: Map<String, String>, body: JSONObject?): AccountResponse
}
