/*
 * Posts a license RPC with the session's bearer token, optionally asking to activate, and turns
 * the JSON reply into a LicenseStatus.
 */
package app.pulso.player

import java.time.Instant
import org.json.JSONObject

class LicenseApi(private val config: AccountConfig, private val transport: AccountTransport = AccountHttp()) {
    fun fetch(session: AccountSession, activate: Boolean = false): LicenseStatus {
        // Throws IllegalStateException unless config is ready and the session's project matches
        // this URL, ignoring trailing slashes.
        check(config.ready && session.project == config.url.trimEnd('/'))
        val response = transport.call("${config.url.trimEnd('/')}/rest/v1/rpc/chetukify_license", "POST", mapOf("apikey" to config.publicKey, "Authorization" to "Bearer ${session.access}"), JSONObject().put("activate", activate))
        if (response.code !in 200..299) throw AccountFailure(response.code, "license_unavailable")
        val data = response.body
        // Rejects a reply issued for another user.
        check(data.getString("user_id") == session.userId)
        // Times are ISO-8601 instants converted to epoch milliseconds, and a JSON null trial end
        // stays null.
        return LicenseStatus(session.userId, data.getString("state"), data.parseTime("server_time"), if (data.isNull("trial_ends_at")) null else data.parseTime("trial_ends_at"))
    }
    private fun JSONObject.parseTime(key: String) = Instant.parse(getString(key)).toEpochMilli()
}
