// Stand-in for www.youtube.com: the small JSON API that the app's replacement extractor
// (stubs/newpipe) calls. Not the real service; answers are computed from the catalogue.
//   GET /youtubei/v1/search?query=Q&type=video|channel|all   suggest?query=Q   browse?kiosk=trending_music&gl=CC
//   GET /youtubei/v1/player?videoId=ID   channel?url=URL   browse?channelId=ID&tab=videos   playlist?list=PL…|RD<videoId>
// Lists answer {"items":[…],"continuation":token|null}; the same request plus &continuation=token gives the next page.
package pulso.internet

import java.time.Duration
import java.time.Instant
import kotlin.math.ln
import org.json.JSONArray
import org.json.JSONObject

object YouTube {
    private val filler = setOf("official", "oficial", "music", "musica", "video", "videos", "videoclip", "audio", "canciones",
        "cancion", "nuevas", "nuevos", "new", "songs", "song", "exitos", "hits", "estrenos", "tracks", "track", "mix", "lyrics",
        "letra", "de", "del", "la", "las", "el", "los", "lo", "y", "en", "con", "the", "and", "of", "a", "ft", "feat")

    fun api(call: Call): Answer {
        // Only GET and HEAD are served, and every input rides in the query string, whereas
        // YouTube's own youtubei/v1 endpoints take POST requests that carry a JSON body.
        if (call.method != "GET" && call.method != "HEAD") throw Refused(405, "GET only")
        return when (call.path) {
            "/youtubei/v1/search" -> search(call)
            "/youtubei/v1/suggest" -> json(JSONObject().put("query", call.q("query").orEmpty()).put("suggestions", JSONArray(suggest(call.q("query").orEmpty()))))
            "/youtubei/v1/browse" -> browse(call)
            "/youtubei/v1/player" -> player(call)
            "/youtubei/v1/channel" -> channel(call)
            "/youtubei/v1/playlist" -> playlist(call)
            else -> problem(404, "unknown endpoint ${call.path}")
        }
    }

    private fun image(url: String, w: Int, h: Int) = JSONObject().put("url", url).put("width", w).put("height", h)

    fun video(t: Track) = JSONObject().put("type", "video").put("videoId", t.id).put("title", t.videoTitle).put("author", t.channel.name)
        .put("authorUrl", t.channel.url).put("authorVerified", t.channel.verified).put("lengthSeconds", t.duration)
        .put("viewCount", t.views).put("published", t.uploaded.toString()).put("thumbnails", JSONArray()
            .put(image("https://i.ytimg.com/vi/${t.id}/hqdefault.jpg", 480, 360)).put(image("https://i.ytimg.com/vi/${t.id}/mqdefault.jpg", 320, 180)))

    private fun channelItem(c: Channel) = JSONObject().put("type", "channel").put("channelId", c.id).put("url", c.url).put("title", c.name)
        .put("verified", c.verified).put("subscriberCount", c.subscribers).put("thumbnails", JSONArray().put(image(c.avatar, 176, 176)))

    private fun item(x: Any) = if (x is Track) video(x) else channelItem(x as Channel)

    /** Query words that carry meaning: fillers and years dropped. */
    private fun terms(q: String) = words(q).filter { it !in filler && !it.matches(Regex("(19|20)\\d\\d")) }

    /** Same word but for its ending ("argentino" ~ "argentina", "uruguayo" ~ "uruguay"). */
    private fun near(a: String, b: String) = minOf(a.length, b.length).let { n -> n >= 5 && a.regionMatches(0, b, 0, n - 1) }

    private fun score(t: Track, terms: List<String>) = terms.sumOf { w ->
        when {
            w in t.text -> 3.0
            t.text.any { near(it, w) } -> 2.0
            w.length >= 3 && t.text.any { it.startsWith(w) } -> 1.5
            w in t.tags -> 1.0
            t.tags.any { near(it, w) } -> 0.8
            else -> 0.0
        }
    }

    /** Matching tracks, best match first, then most viewed; a query of fillers only ranks everything by views. */
    fun rank(q: String): List<Track> {
        val terms = terms(q)
        return Catalog.tracks.map { it to score(it, terms) }.filter { terms.isEmpty() || it.second > 0 }
            .sortedWith(compareByDescending<Pair<Track, Double>> { it.second }.thenByDescending { it.first.views }).map { it.first }
    }

    private fun search(call: Call): Answer {
        val q = call.q("query") ?: throw Refused(400, "query is required")
        val terms = terms(q)
        val channels = Catalog.channels.map { c ->
            c to terms.sumOf { w -> if (w in words(c.name + " " + c.handle)) 3.0 else Catalog.tracks.count { it.channel == c && w in it.tags } * 0.2 }
        }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        val type = call.q("type") ?: "all"
        val all: List<Any> = when (type) {
            "video" -> rank(q); "channel" -> channels; "all" -> channels.take(1) + rank(q)
            else -> throw Refused(400, "type must be video, channel or all")
        }
        return Continuation.page(call, "search|$type|${norm(q)}", all, 8, JSONObject().put("estimatedResults", all.size), ::item)
    }

    fun suggest(q: String): List<String> {
        val query = norm(q)
        if (query.isEmpty()) return emptyList()
        val terms = query.split(' ')
        return Catalog.tracks.sortedByDescending { it.views }.flatMap { listOf(it.title, "${it.artist} ${it.title}", it.artist) }
            .map { norm(it) }.distinct().map { s ->
                val ws = s.split(' ')
                s to when {
                    s.startsWith(query) -> 2
                    terms.dropLast(1).all { it in ws } && ws.any { it.startsWith(terms.last()) } -> 1
                    else -> 0
                }
            }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }.take(10)
    }

    private fun browse(call: Call): Answer {
        call.q("kiosk")?.let { kiosk ->
            if (kiosk != "trending_music") throw Refused(404, "unknown kiosk $kiosk")
            val gl = call.q("gl")?.uppercase()
            val now = Instant.now()
            val chart = Catalog.tracks.sortedByDescending { t ->
                val days = Duration.between(t.uploaded, now).toDays().coerceAtLeast(7)
                // A country code only adds 1.0 to the score of tracks whose channel is from that
                // country, so every region gets a reordering of one catalogue chart rather than a
                // chart of its own as on YouTube.
                ln(1.0 + t.views.toDouble() / days) + if (gl != null && t.channel.country == gl) 1.0 else 0.0
            }
            return Continuation.page(call, "kiosk|$kiosk|$gl", chart.take(20), 10, JSONObject().put("title", "Tendencias: Música"), ::video)
        }
        val channel = Catalog.channel(call.q("channelId")) ?: throw Refused(404, "unknown channel")
        if (call.q("tab") != "videos") throw Refused(400, "unknown tab ${call.q("tab")}")
        val uploads = Catalog.tracks.filter { it.channel == channel }.sortedByDescending { it.uploaded }
        return Continuation.page(call, "tab|${channel.id}|videos", uploads, 3, render = ::video)
    }

    /** Other tracks nearest to [seed]: same channel, shared tags, then popularity. */
    fun related(seed: Track) = Catalog.tracks.filter { it != seed }.sortedWith(
        compareByDescending<Track> { (if (it.channel == seed.channel) 2 else 0) + it.tags.count(seed.tags::contains) }.thenByDescending { it.views })

    private fun player(call: Call): Answer {
        val t = Catalog.track(call.q("videoId")) ?: throw Refused(404, "video unavailable")
        val wav = Media.wavLength(t)
        val mp4 = Media.video(t).size
        val base = "https://rr1---sn-local.googlevideo.com/videoplayback?id=${t.id}&dur=${t.duration}.000&expire=${Instant.now().epochSecond + 21600}"
        val details = video(t).put("description", "${t.title} · ${t.artist}\n${t.channel.description}").put("keywords", JSONArray(t.tags))
        val streaming = JSONObject().put("expiresInSeconds", 21600).put("formats", JSONArray()).put("adaptiveFormats", JSONArray()
            .put(JSONObject().put("itag", 1).put("url", "$base&itag=1&mime=audio%2Fwav&clen=$wav").put("mimeType", "audio/wav")
                .put("bitrate", Media.RATE * 16).put("contentLength", wav).put("audioSampleRate", Media.RATE).put("audioChannels", 1))
            .put(JSONObject().put("itag", 160).put("url", "$base&itag=160&mime=video%2Fmp4&clen=$mp4").put("mimeType", "video/mp4; codecs=\"avc1.42C015\"")
                .put("bitrate", mp4 * 8 / t.duration).put("contentLength", mp4).put("width", Media.W).put("height", Media.H)
                .put("qualityLabel", "${Media.H}p").put("fps", 1)))
        // Related videos come along in the player answer here, while YouTube's player endpoint
        // carries none and gives them through its next endpoint instead.
        return json(JSONObject().put("playabilityStatus", JSONObject().put("status", "OK")).put("videoDetails", details)
            .put("streamingData", streaming).put("related", JSONArray(related(t).take(12).map(::video))))
    }

    private fun channel(call: Call): Answer {
        val url = call.q("url") ?: throw Refused(400, "url is required")
        val parts = java.net.URI(url).path.orEmpty().trim('/').split('/')
        val c = Catalog.channels.firstOrNull { c ->
            when {
                parts[0].startsWith("@") -> parts[0].equals(c.handle, true)
                parts[0] == "channel" -> parts.getOrNull(1) == c.id
                parts[0] == "c" || parts[0] == "user" -> parts.getOrNull(1)?.let { norm(it).replace(" ", "") } in
                    setOf(norm(c.handle).replace(" ", ""), norm(c.name).replace(" ", ""))
                else -> false
            }
        } ?: throw Refused(404, "channel not found")
        return json(JSONObject().put("channelId", c.id).put("url", c.url).put("title", c.name).put("handle", c.handle)
            .put("verified", c.verified).put("description", c.description).put("subscriberCount", c.subscribers)
            .put("avatars", JSONArray().put(image(c.avatar, 176, 176))).put("banners", JSONArray().put(image(c.banner, 1060, 175)))
            .put("tabs", JSONArray().put(JSONObject().put("tab", "videos").put("url", c.url + "/videos"))))
    }

    private fun playlist(call: Call): Answer {
        val id = call.q("list") ?: throw Refused(400, "list is required")
        if (id.startsWith("RD")) {
            val seed = Catalog.track(id.removePrefix("RD")) ?: throw Refused(404, "mix not available")
            val mix = listOf(seed) + related(seed)
            return Continuation.page(call, "mix|$id", mix.take(25), 25,
                JSONObject().put("playlistId", id).put("title", "Mix - ${seed.videoTitle}").put("author", "YouTube"), ::video)
        }
        val p = Catalog.playlists.firstOrNull { it.id == id } ?: throw Refused(404, "playlist not found")
        return Continuation.page(call, "playlist|$id", p.tracks, 5,
            JSONObject().put("playlistId", id).put("title", p.title).put("author", p.author).put("videoCount", p.tracks.size), ::video)
    }
}
