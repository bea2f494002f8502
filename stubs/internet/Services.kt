// Stand-ins for lrclib.net (GET /api/search lyrics search, /api/get exact lookup), open.spotify.com
// (the public embed page /embed/playlist/<id> with its __NEXT_DATA__ JSON) and the accounts host
// auth.pulso.test (/auth/v1/… sign-up with an e-mailed code, password sign-in, refresh, verify,
// recover, resend, user, password change, logout — all in memory — and /rest/v1/rpc/… licence calls,
// which are always refused). Not the real services; answers come from the catalogue and memory.
package pulso.internet

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Lyrics {
    fun route(call: Call): Answer = when (call.path) {
        "/api/search" -> search(call)
        "/api/get" -> get(call)
        else -> notFound()
    }

    private fun notFound() = json(JSONObject().put("code", 404).put("name", "TrackNotFound").put("message", "Failed to find specified track"), 404)

    private fun record(t: Track) = JSONObject().put("id", 7000 + Catalog.tracks.indexOf(t)).put("name", t.title).put("trackName", t.title)
        .put("artistName", t.artist).put("albumName", t.channel.name.removeSuffix(" - Topic")).put("duration", t.duration.toDouble())
        .put("instrumental", t.instrumental)
        .put("plainLyrics", t.lyrics?.lines()?.map { it.replace(Regex("\\[[0-9:.]+]\\s*"), "") }?.joinToString("\n")?.trim() ?: JSONObject.NULL)
        .put("syncedLyrics", t.lyrics?.trim() ?: JSONObject.NULL)

    private val known get() = Catalog.tracks.filter { it.lyrics != null || it.instrumental }

    private fun search(call: Call): Answer {
        val q = call.q("q") ?: listOfNotNull(call.q("track_name"), call.q("artist_name")).joinToString(" ")
        val terms = words(q)
        if (terms.isEmpty()) throw Refused(400, "q or track_name is required",
            JSONObject().put("code", 400).put("name", "QueryParamsMissing").put("message", "q or track_name is required"))
        val hits = known.map { t ->
            val title = words(t.title); val all = words("${t.title} ${t.artist}")
            val found = terms.count { w -> w in all || (w == terms.last() && all.any { it.startsWith(w) }) }
            Triple(t, found.toDouble() / terms.size, terms.any { it in title })
        }.filter { it.second >= 0.5 && it.third }.sortedByDescending { it.second }.take(20)
        return json(JSONArray(hits.map { record(it.first) }))
    }

    private fun get(call: Call): Answer {
        val title = norm(call.q("track_name").orEmpty()); val artist = norm(call.q("artist_name").orEmpty())
        val duration = call.q("duration")?.toDoubleOrNull()
        return known.firstOrNull { norm(it.title) == title && norm(it.artist) == artist && (duration == null || kotlin.math.abs(it.duration - duration) <= 2) }
            ?.let { json(record(it)) } ?: notFound()
    }
}

object Spotify {
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun route(call: Call): Answer {
        val id = Regex("/embed/playlist/([A-Za-z0-9]{22})/?").matchEntire(call.path)?.groupValues?.get(1)
        val p = Catalog.spotify.firstOrNull { it.id == id }
            ?: return html("<!DOCTYPE html><html><head><title>Página no disponible</title></head><body><h1>Página no disponible</h1></body></html>", 404)
        val tracks = p.songs.mapIndexed { i, s ->
            val track = UUID.nameUUIDFromBytes("${p.id}/$i".toByteArray()).toString().replace("-", "").take(22)
            JSONObject().put("uri", "spotify:track:$track").put("uid", track.take(16)).put("title", s.title).put("subtitle", s.artist)
                .put("duration", s.durationMs).put("isExplicit", false).put("isPlayable", true)
        }
        val entity = JSONObject().put("type", "playlist").put("id", p.id).put("uri", "spotify:playlist:${p.id}").put("name", p.name)
            .put("title", p.name).put("subtitle", p.owner).put("trackList", JSONArray(tracks))
        val data = JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state", JSONObject()
            .put("data", JSONObject().put("entity", entity))))).put("page", "/embed/[type]/[id]")
        return html("<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>${esc(p.name)}</title></head><body>" +
            "<div id=\"main\"></div><script id=\"__NEXT_DATA__\" type=\"application/json\">${data.toString().replace("</", "<\\/")}</script></body></html>")
    }
}

object Accounts {
    private class User(val id: String, val email: String, var salt: String, var hash: String, var name: String, val created: Instant) {
        var confirmed: Instant? = null; var code: String? = null; var codeType = ""; var codeUntil = 0L
    }
    private class Session(val user: User, val access: String, val refresh: String, val expiresAt: Long)

    private val users = ConcurrentHashMap<String, User>()
    private val byAccess = ConcurrentHashMap<String, Session>()
    private val byRefresh = ConcurrentHashMap<String, Session>()
    private val inbox = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val random = SecureRandom()

    private fun fail(status: Int, code: String, msg: String): Nothing =
        throw Refused(status, msg, JSONObject().put("code", status).put("error_code", code).put("msg", msg))

    private fun token(prefix: String) = prefix + ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun digest(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("aud", "authenticated").put("role", "authenticated").put("email", u.email)
        .put("email_confirmed_at", u.confirmed?.toString() ?: JSONObject.NULL).put("created_at", u.created.toString())
        .put("user_metadata", JSONObject().put("display_name", u.name)).put("app_metadata", JSONObject().put("provider", "email"))

    private fun session(u: User): Answer {
        // Both tokens are random hex strings with a prefix, not the signed JWTs that Supabase Auth
        // issues. A client cannot decode claims such as the user id or expiry from them; they work
        // only as lookup keys in byAccess and byRefresh.
        val s = Session(u, token("at_"), token("rt_"), Instant.now().epochSecond + 3600)
        byAccess[s.access] = s; byRefresh[s.refresh] = s
        return json(JSONObject().put("access_token", s.access).put("token_type", "bearer").put("expires_in", 3600)
            .put("expires_at", s.expiresAt).put("refresh_token", s.refresh).put("user", userJson(u)))
    }

    /** "Sends" a code: kept in the stand-in's inbox (GET /_inbox?email=…) and printed to its log. */
    private fun mail(u: User, type: String) {
        u.code = (random.nextInt(900000) + 100000).toString(); u.codeType = type; u.codeUntil = System.currentTimeMillis() + 3_600_000
        val subject = if (type == "signup") "Confirmá tu cuenta de Pulso" else "Recuperá tu cuenta de Pulso"
        inbox.getOrPut(u.email) { mutableListOf() } += JSONObject().put("to", u.email).put("subject", subject).put("type", type)
            .put("code", u.code).put("text", "Tu código es ${u.code}. Vence en una hora.").put("sent_at", Instant.now().toString())
        println("mail to ${u.email}: $subject, code ${u.code}")
    }

    private fun bearer(call: Call): Session {
        val value = call.header("Authorization")?.removePrefix("Bearer ")?.trim() ?: fail(401, "no_authorization", "Authorization header missing")
        val s = byAccess[value] ?: fail(401, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        if (s.expiresAt < Instant.now().epochSecond) fail(401, "bad_jwt", "JWT expired")
        return s
    }

    private fun email(o: JSONObject) = o.optString("email").trim().lowercase().also {
        if (!it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[a-z]{2,}"))) fail(400, "validation_failed", "Unable to validate email address: invalid format")
    }
    private fun password(o: JSONObject) = o.optString("password").also { if (it.length < 8) fail(422, "weak_password", "Password should be at least 8 characters.") }

    fun route(call: Call): Answer {
        if (call.path == "/_inbox") return json(JSONArray(inbox[call.q("email")?.lowercase()].orEmpty()))
        // This stub accepts any non-blank apikey, unlike Supabase, which refuses a key that does
        // not belong to the project.
        if (call.header("apikey").isNullOrBlank()) fail(401, "no_api_key", "No API key found in request")
        if (call.path.startsWith("/rest/v1/rpc/")) {
            bearer(call)
            throw Refused(403, "license not granted", JSONObject().put("code", "42501").put("message", "license not granted")
                .put("details", "no licence is granted to this account").put("hint", JSONObject.NULL))
        }
        val endpoint = call.path.removePrefix("/auth/v1/")
        val o = if (call.method == "POST" || call.method == "PUT") call.json() else JSONObject()
        return when ("${call.method} $endpoint") {
            "POST signup" -> {
                val email = email(o); val pass = password(o)
                val existing = users[email]
                if (existing?.confirmed != null) fail(422, "user_already_exists", "User already registered")
                val salt = token("")
                val u = existing ?: User(UUID.randomUUID().toString(), email, salt, "", "", Instant.now()).also { users[email] = it }
                u.salt = salt; u.hash = digest(salt, pass); u.name = o.optJSONObject("data")?.optString("display_name").orEmpty()
                mail(u, "signup")
                json(userJson(u).put("confirmation_sent_at", Instant.now().toString()))
            }
            "POST token" -> when (call.q("grant_type")) {
                "password" -> {
                    val u = users[o.optString("email").trim().lowercase()]
                    if (u == null || digest(u.salt, o.optString("password")) != u.hash) fail(400, "invalid_credentials", "Invalid login credentials")
                    if (u.confirmed == null) fail(400, "email_not_confirmed", "Email not confirmed")
                    session(u)
                }
                "refresh_token" -> {
                    val old = byRefresh.remove(o.optString("refresh_token")) ?: fail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
                    byAccess.remove(old.access)
                    session(old.user)
                }
                else -> fail(400, "validation_failed", "unsupported grant_type")
            }
            "POST verify" -> {
                val type = o.optString("type")
                if (type != "signup" && type != "recovery") fail(400, "validation_failed", "Verify requires a verification type")
                val u = users[email(o)]
                if (u == null || u.code == null || u.code != o.optString("token") || u.codeType != type || u.codeUntil < System.currentTimeMillis())
                    fail(403, "otp_expired", "Token has expired or is invalid")
                u.code = null
                if (u.confirmed == null) u.confirmed = Instant.now()
                session(u)
            }
            "POST recover" -> { users[email(o)]?.let { mail(it, "recovery") }; json(JSONObject()) }
            "POST resend" -> {
                if (o.optString("type") != "signup") fail(400, "validation_failed", "only signup codes can be resent")
                users[email(o)]?.takeIf { it.confirmed == null }?.let { mail(it, "signup") }
                json(JSONObject())
            }
            "GET user" -> json(userJson(bearer(call).user))
            "PUT user" -> {
                val u = bearer(call).user
                if (o.has("password")) {
                    val pass = password(o)
                    if (digest(u.salt, pass) == u.hash) fail(422, "same_password", "New password should be different from the old password.")
                    u.salt = token(""); u.hash = digest(u.salt, pass)
                }
                o.optJSONObject("data")?.optString("display_name")?.takeIf(String::isNotBlank)?.let { u.name = it }
                json(userJson(u))
            }
            "POST logout" -> {
                val s = bearer(call)
                // scope=local ends this session; global (the default) every session of the user.
                val ended = if (call.q("scope") == "local") listOf(s) else byAccess.values.filter { it.user == s.user }
                ended.forEach { byAccess.remove(it.access); byRefresh.remove(it.refresh) }
                empty(204)
            }
            else -> fail(404, "not_found", "no route for ${call.method} ${call.path}")
        }
    }
}
