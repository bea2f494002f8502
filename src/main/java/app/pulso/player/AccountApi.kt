/*
 * Wraps the account service's HTTP auth endpoints behind a pluggable transport. Every public call
 * goes through request, which checks that accounts are enabled, adds the apikey and optional
 * bearer headers, and turns any non-2xx reply into an AccountFailure. Calls that return tokens
 * pass the reply to session, which builds an AccountSession or yields null when fields are
 * missing.
 */
package app.pulso.player

import org.json.JSONObject

class AccountApi(val config: AccountConfig, private val transport: AccountTransport = AccountHttp()) {
    private fun request(path: String, method: String = "POST", body: JSONObject? = null, token: String? = null): JSONObject {
        // Throws IllegalStateException before any network call when the config is not ready.
        check(config.ready) { "Las cuentas aún no están habilitadas." }
        val headers = mutableMapOf("apikey" to config.publicKey)
        token?.let { headers["Authorization"] = "Bearer $it" }
        // Trimming the trailing slash avoids a double slash between the base URL and /auth/v1/.
        val response = transport.call(config.url.trimEnd('/') + "/auth/v1/" + path, method, headers, body)
        // Keeps both the HTTP status and the service's error_code so callers can tell failures
        // apart.
        if (response.code !in 200..299) throw AccountFailure(response.code, response.body.optString("error_code"))
        return response.body
    }

    /**
     * Returns null unless the access token, refresh token and user id are all non-blank.
     */
    private fun session(o: JSONObject): AccountSession? {
        val access = o.optString("access_token"); val refresh = o.optString("refresh_token")
        val user = o.optJSONObject("user")
        if (access.isBlank() || refresh.isBlank() || user?.optString("id").isNullOrBlank()) return null
        return AccountSession(
            config.url.trimEnd('/'), user!!.getString("id"), user.optString("email"),
            user.optJSONObject("user_metadata")?.optString("display_name").orEmpty(), access, refresh,
            o.optLong("expires_at", System.currentTimeMillis()/1000 + o.optLong("expires_in", 3600)) * 1000,
        )
    }

    /**
     * Unlike signIn, this returns null instead of failing when the reply has no session.
     */
    fun signUp(email: String, password: String, name: String) = session(request("signup", body = JSONObject().put("email", email).put("password", password).put("data", JSONObject().put("display_name", name))))
    fun signIn(email: String, password: String) = session(request("token?grant_type=password", body = JSONObject().put("email", email).put("password", password))) ?: error("El servicio no devolvió una sesión válida.")
    fun refresh(value: String) = session(request("token?grant_type=refresh_token", body = JSONObject().put("refresh_token", value))) ?: error("La sesión no pudo renovarse.")
    fun verify(email: String, code: String, type: String): AccountSession {
        // Only signup and recovery codes are accepted. Any other type throws
        // IllegalArgumentException.
        require(type in listOf("signup", "recovery"))
        return session(request("verify", body = JSONObject().put("email", email).put("token", code).put("type", type))) ?: error("No se pudo confirmar el código.")
    }
    fun recover(email: String) { request("recover", body = JSONObject().put("email", email)) }
    fun resend(email: String) { request("resend", body = JSONObject().put("email", email).put("type", "signup")) }
    /**
     * Returns the raw user JSON and fails if it has no id.
     */
    fun user(token: String) = request("user", "GET", token = token).also { check(it.optString("id").isNotBlank()) { "El servicio no devolvió un usuario válido." } }
    fun password(token: String, value: String) { request("user", "PUT", JSONObject().put("password", value), token) }
    /**
     * The local scope ends only this session's tokens.
     */
    fun logout(token: String) { request("logout?scope=local", token = token) }
}
