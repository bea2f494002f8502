// Stand-in for every outside server the app names: YouTube (www.youtube.com API, i.ytimg.com and
// yt3.ggpht.com artwork, the rr1---sn-local.googlevideo.com stream host), lrclib.net, open.spotify.com
// and the accounts host (auth.pulso.test, with its licence RPC). One HTTPS server on 127.0.0.1:443,
// routed by the Host header; every answer is computed from catalog.yaml beside this file. Not the
// real services. start.sh makes the certificate and starts it:
//   java -cp … pulso.internet.InternetKt KEYSTORE.p12 catalog.yaml [BUILD-ID]
package pulso.internet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml

/** One request as the handlers see it. */
class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = ex.requestURI.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty).associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun q(name: String) = query[name]?.takeIf(String::isNotEmpty)
    fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" }) }.getOrElse { throw Refused(400, "invalid JSON body") }
}

/** An answer: status, type, headers and a body written on demand ([length] -1 for none). */
class Answer(val status: Int, val type: String?, val length: Long, val headers: Map<String, String> = emptyMap(),
             val write: (OutputStream) -> Unit = {})

/** Thrown by handlers to answer [status] with a JSON error. */
class Refused(val status: Int, message: String, val body: JSONObject? = null) : Exception(message)

fun bytes(status: Int, type: String, data: ByteArray, headers: Map<String, String> = emptyMap()) =
    Answer(status, type, data.size.toLong(), headers) { it.write(data) }
fun json(value: Any, status: Int = 200) = bytes(status, "application/json; charset=utf-8", value.toString().toByteArray())
fun html(text: String, status: Int = 200) = bytes(status, "text/html; charset=utf-8", text.toByteArray())
fun empty(status: Int) = Answer(status, null, -1)
fun problem(status: Int, message: String) = json(JSONObject().put("error", JSONObject().put("code", status).put("message", message)), status)

/** Accent-free lower-case words, for matching queries against the catalogue. */
fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
    .replace(Regex("[^a-z0-9]+"), " ").trim()
fun words(s: String) = norm(s).split(' ').filter(String::isNotEmpty)

class Channel(val id: String, val handle: String, val name: String, val verified: Boolean, val subscribers: Long,
              val country: String, val description: String) {
    val url get() = "https://www.youtube.com/channel/$id"
    val avatar get() = "https://yt3.ggpht.com/a/$id=s176-c"
    val banner get() = "https://yt3.ggpht.com/b/$id=w1060"
}

class Track(val id: String, val title: String, val artist: String, val channel: Channel, val label: String, val duration: Int,
            val views: Long, val uploaded: Instant, val tags: List<String>, val lyrics: String?, val instrumental: Boolean) {
    /** The video title as the uploader wrote it; catalogue ("Topic") uploads carry the bare title. */
    val videoTitle get() = if (channel.name.endsWith(" - Topic")) title else "$artist - $title" + if (label.isEmpty()) "" else " ($label)"
    val text by lazy { words("$title $artist ${channel.name}").toSet() }
}

class Playlist(val id: String, val title: String, val author: String, val tracks: List<Track>)
class SpotifySong(val title: String, val artist: String, val durationMs: Long)
class SpotifyList(val id: String, val name: String, val owner: String, val songs: List<SpotifySong>)

object Catalog {
    lateinit var channels: List<Channel>; lateinit var tracks: List<Track>
    lateinit var playlists: List<Playlist>; lateinit var spotify: List<SpotifyList>

    @Suppress("UNCHECKED_CAST")
    fun load(file: File) {
        val root = file.reader().use { Yaml().load<Map<String, Any>>(it) }
        fun list(m: Map<String, Any?>, k: String) = (m[k] as? List<Map<String, Any?>>).orEmpty()
        fun s(m: Map<String, Any?>, k: String) = m[k]?.toString().orEmpty()
        fun n(m: Map<String, Any?>, k: String) = (m[k] as? Number)?.toLong() ?: 0L
        fun date(v: Any?): Instant = if (v is Date) v.toInstant() else LocalDate.parse(v.toString()).atStartOfDay(ZoneOffset.UTC).toInstant()
        channels = list(root, "channels").map {
            Channel(s(it, "id"), s(it, "handle"), s(it, "name"), it["verified"] == true, n(it, "subscribers"), s(it, "country"), s(it, "description"))
        }
        tracks = list(root, "tracks").map { t ->
            val ch = channels.first { it.id == s(t, "channel") }
            Track(s(t, "id"), s(t, "title"), s(t, "artist").ifEmpty { ch.name.removeSuffix(" - Topic") }, ch, s(t, "label"),
                n(t, "duration").toInt(), n(t, "views"), date(t["uploaded"]), (t["tags"] as? List<Any>).orEmpty().flatMap { words(it.toString()) }.distinct(),
                t["lyrics"]?.toString(), t["instrumental"] == true)
        }
        playlists = list(root, "playlists").map { p ->
            Playlist(s(p, "id"), s(p, "title"), s(p, "author"), (p["tracks"] as List<Any>).map { id -> tracks.first { it.id == id.toString() } })
        }
        spotify = list(root, "spotify").map { p ->
            SpotifyList(s(p, "id"), s(p, "name"), s(p, "owner"), list(p, "tracks").map { SpotifySong(s(it, "title"), s(it, "artist"), n(it, "duration_ms")) })
        }
        // Loading fails on any track shorter than 70 or longer than 600 seconds, while YouTube
        // holds videos of any length.
        tracks.forEach { require(it.id.matches(Regex("[A-Za-z0-9_-]{11}")) && it.duration in 70..600) { "bad track ${it.id}" } }
        channels.forEach { require(it.id.matches(Regex("UC[A-Za-z0-9_-]{22}"))) { "bad channel ${it.id}" } }
        spotify.forEach { require(it.id.matches(Regex("[A-Za-z0-9]{22}"))) { "bad spotify id ${it.id}" } }
    }
    fun track(id: String?) = tracks.firstOrNull { it.id == id }
    fun channel(id: String?) = channels.firstOrNull { it.id == id }
}

/**
 * An unknown Host header gets 421 here, whereas on the real internet that name would reach its own
 * server.
 */
private fun route(call: Call): Answer = when (call.host) {
    "www.youtube.com", "youtube.com", "m.youtube.com", "music.youtube.com" -> YouTube.api(call)
    "i.ytimg.com", "yt3.ggpht.com" -> Media.artwork(call)
    "rr1---sn-local.googlevideo.com" -> Media.stream(call)
    "lrclib.net" -> Lyrics.route(call)
    "open.spotify.com" -> Spotify.route(call)
    "auth.pulso.test" -> Accounts.route(call)
    else -> problem(421, "no stand-in for host '${call.host}'")
}

private var buildId = ""

private fun serve(ex: HttpExchange) {
    val call = Call(ex)
    val answer = try {
        if (call.path == "/__stand-in") json(JSONObject().put("stand_in", "pulso-internet").put("pid", ProcessHandle.current().pid()).put("build", buildId))
        else route(call)
    } catch (r: Refused) {
        r.body?.let { json(it, r.status) } ?: problem(r.status, r.message.orEmpty())
    } catch (t: Throwable) {
        t.printStackTrace(); problem(500, t.toString())
    }
    println("${Instant.now()} ${call.method} ${call.host}${ex.requestURI} -> ${answer.status}")
    try {
        answer.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        answer.type?.let { ex.responseHeaders.set("Content-Type", it) }
        ex.responseHeaders.set("Server", "pulso-internet-stand-in")
        val head = call.method == "HEAD" || answer.length <= 0
        if (answer.length >= 0 && call.method == "HEAD") ex.responseHeaders.set("Content-Length", answer.length.toString())
        ex.sendResponseHeaders(answer.status, if (head) -1 else answer.length)
        if (!head) ex.responseBody.buffered(65536).use(answer.write)
    } catch (_: java.io.IOException) {
        // The client went away mid-answer (a player seeking, a cancelled load).
    } finally { ex.close() }
}

fun main(args: Array<String>) {
    val keys = KeyStore.getInstance("PKCS12").apply { File(args[0]).inputStream().use { load(it, "changeit".toCharArray()) } }
    Catalog.load(File(args[1]))
    buildId = args.getOrElse(2) { "" }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
    val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", args.getOrElse(3) { "443" }.toInt()), 128)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    server.createContext("/") { serve(it) }
    server.start()
    println("stand-in up: ${Catalog.tracks.size} tracks, ${Catalog.channels.size} channels, build $buildId")
}

/** Server-issued continuation: opaque, bound to the list it continues ([key]) and holding the offset. */
object Continuation {
    private val enc = java.util.Base64.getUrlEncoder().withoutPadding()
    private val dec = java.util.Base64.getUrlDecoder()
    fun write(key: String, offset: Int): String = "4q" + enc.encodeToString("$offset\u0000$key".toByteArray())
    fun read(token: String, key: String): Int = runCatching {
        String(dec.decode(token.removePrefix("4q"))).split('\u0000', limit = 2).takeIf { it[1] == key }!![0].toInt()
    }.getOrNull() ?: throw Refused(400, "invalid continuation for this list")

    /** One page of [all], starting at the request's continuation. */
    fun <T> page(call: Call, key: String, all: List<T>, size: Int, extra: JSONObject = JSONObject(), render: (T) -> JSONObject): Answer {
        val offset = call.q("continuation")?.let { read(it, key) } ?: 0
        val next = (offset + size).takeIf { it < all.size }?.let { write(key, it) }
        return json(extra.put("items", JSONArray(all.drop(offset).take(size).map(render))).put("continuation", next ?: JSONObject.NULL))
    }
}
