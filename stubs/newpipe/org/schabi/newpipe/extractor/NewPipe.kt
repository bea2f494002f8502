// Stand-in replacement for the NewPipe extractor (not the real library). Only the members that this
// app calls exist. Each call becomes a GET to https://www.youtube.com/youtubei/v1/<endpoint> made
// through the Downloader given to NewPipe.init, and the JSON answer is parsed here:
//   search?query=Q&type=video|channel   suggest?query=Q   browse?kiosk=ID&gl=CC
//   player?videoId=ID   channel?url=URL   browse?channelId=ID&tab=videos   playlist?list=ID
// Lists answer {"items":[…],"continuation":"token"|null}; a continuation is fetched by repeating the
// request with &continuation=token. Items are {"type":"video",videoId,title,author,authorUrl,
// authorVerified,lengthSeconds,viewCount,published,thumbnails} or {"type":"channel",channelId,url,
// title,verified,subscriberCount,thumbnails}.
package org.schabi.newpipe.extractor

import java.io.IOException
import java.io.Serializable
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.DateWrapper
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object NewPipe {
    @Volatile private var downloader: Downloader? = null
    /**
     * The setter is private, so only init changes the localization, while NewPipe also offers a
     * public setPreferredLocalization.
     */
    @Volatile var preferredLocalization = Localization("es", "AR"); private set
    /**
     * Called with a downloader alone, this sets es-AR as the preferred localization, where
     * NewPipe.init falls back to Localization.DEFAULT, which is en-GB.
     */
    @JvmStatic @JvmOverloads
    fun init(d: Downloader, localization: Localization = Localization("es", "AR")) {
        downloader = d; preferredLocalization = localization
    }
    @JvmStatic fun getDownloader(): Downloader? = downloader
}

class Page @JvmOverloads constructor(
    val url: String?, val id: String? = null, val ids: List<String>? = null, val body: ByteArray? = null,
) : Serializable {
    companion object {
        @JvmStatic fun isValid(page: Page?) = page != null && (!page.url.isNullOrEmpty() || !page.ids.isNullOrEmpty())
    }
}

class Image(val url: String, val height: Int = -1, val width: Int = -1) : Serializable

abstract class InfoItem(val url: String, val name: String, val thumbnails: List<Image>) : Serializable

class InfoItemsPage<T : InfoItem>(val items: List<T>, val nextPage: Page?)

enum class MediaFormat(val suffix: String, val mimeType: String) {
    MPEG_4("mp4", "video/mp4"), WEBM("webm", "video/webm"), M4A("m4a", "audio/mp4"),
    WEBMA("webm", "audio/webm"), MP3("mp3", "audio/mpeg"), WAV("wav", "audio/wav");
    companion object {
        /**
         * Anything after ';' is cut and case is folded before matching, and audio/x-wav also maps
         * to WAV, whereas NewPipe's getFromMimeType compares the whole string exactly as given.
         */
        @JvmStatic fun fromMimeType(mime: String): MediaFormat? = mime.substringBefore(';').trim().lowercase()
            .let { m -> values().firstOrNull { it.mimeType == m } ?: if (m == "audio/x-wav") WAV else null }
    }
}

/** A list read page by page: fetchPage loads the first one. */
open class ListExtractor internal constructor(private val firstUrl: String) {
    private var first: InfoItemsPage<InfoItem>? = null
    /**
     * Each call fetches the first page again, while NewPipe's Extractor.fetchPage returns at once
     * when the page has already been fetched.
     */
    @Throws(IOException::class) fun fetchPage() { first = Api.page(firstUrl) }
    val initialPage: InfoItemsPage<InfoItem> get() = first ?: throw IllegalStateException("fetchPage() was not called")
}

class SearchExtractor internal constructor(url: String) : ListExtractor(url)
class KioskExtractor internal constructor(url: String) : ListExtractor(url)

class KioskList internal constructor() {
    @Volatile private var country: ContentCountry? = null
    fun forceContentCountry(c: ContentCountry) { country = c }
    @Throws(IOException::class)
    fun getExtractorById(id: String, nextPage: Page?): KioskExtractor =
        KioskExtractor(nextPage?.url ?: Api.url("browse", "kiosk" to id,
            "gl" to (country?.countryCode ?: NewPipe.preferredLocalization.countryCode)))
}

class SuggestionExtractor internal constructor() {
    @Throws(IOException::class)
    fun suggestionList(query: String): List<String> =
        Api.strings(Api.fetch(Api.url("suggest", "query" to query)).optJSONArray("suggestions"))
}

class StreamingService internal constructor(val serviceId: Int, val name: String) {
    val kioskList = KioskList()
    val suggestionExtractor = SuggestionExtractor()
    /**
     * A "playlists" filter, or any filter other than channels and videos, asks the server for type
     * all, though YouTube's service in NewPipe searches playlists alone for it.
     */
    fun getSearchExtractor(query: String, contentFilter: List<String>, sortFilter: String) = SearchExtractor(
        Api.url("search", "query" to query, "sort" to sortFilter, "type" to when {
            "channels" in contentFilter -> "channel"; "videos" in contentFilter -> "video"; else -> "all"
        }))
    fun videoId(url: String): String = Regex("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/|/live/)([A-Za-z0-9_-]{11})")
        .find(url)?.groupValues?.get(1) ?: throw IllegalArgumentException("Not a video link: $url")
    fun playlistId(url: String): String = Regex("[?&]list=([A-Za-z0-9_-]+)").find(url)?.groupValues?.get(1)
        ?: throw IllegalArgumentException("Not a playlist link: $url")
}

object ServiceList {
    @JvmField val YouTube = StreamingService(0, "YouTube")
}

/** The wire side: URLs, the request through the app's Downloader, and JSON decoding. */
internal object Api {
    private const val BASE = "https://www.youtube.com/youtubei/v1/"
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun url(endpoint: String, vararg query: Pair<String, String?>) = BASE + endpoint + "?" +
        query.filter { !it.second.isNullOrEmpty() }.joinToString("&") { "${it.first}=${enc(it.second!!)}" }

    @Throws(IOException::class)
    fun fetch(url: String): JSONObject {
        val downloader = NewPipe.getDownloader() ?: throw IOException("NewPipe.init was not called")
        val loc = NewPipe.preferredLocalization
        val headers = mutableMapOf("Accept" to listOf("application/json"))
        loc.localizationCode.takeIf(String::isNotEmpty)?.let { headers["Accept-Language"] = listOf(it) }
        val response = downloader.execute(Request("GET", url, headers, null, loc))
        if (response.responseCode() !in 200..299)
            throw IOException("HTTP ${response.responseCode()} ${response.responseMessage()} from $url")
        return try { JSONObject(response.responseBody()) } catch (e: JSONException) { throw IOException("Bad JSON from $url", e) }
    }

    @Throws(IOException::class)
    fun page(url: String): InfoItemsPage<InfoItem> = fetch(url).let { InfoItemsPage(items(it.optJSONArray("items")), next(url, it)) }

    /** The page after [url]: the same request carrying the server's continuation token. */
    fun next(url: String, answer: JSONObject): Page? = str(answer, "continuation")?.takeIf(String::isNotEmpty)?.let { token ->
        Page(url.replace(Regex("&continuation=[^&]*"), "") + "&continuation=" + enc(token), token)
    }

    fun items(a: JSONArray?): List<InfoItem> = (0 until (a?.length() ?: 0)).mapNotNull { item(a!!.getJSONObject(it)) }

    fun item(o: JSONObject): InfoItem? = when (o.optString("type")) {
        "video" -> streamItem(o)
        "channel" -> ChannelInfoItem(o.optString("url").ifEmpty { "https://www.youtube.com/channel/" + o.getString("channelId") },
            o.getString("title"), images(o.optJSONArray("thumbnails")), o.optBoolean("verified"), o.optLong("subscriberCount", -1))
        else -> null
    }

    fun streamItem(o: JSONObject) = StreamInfoItem(
        "https://www.youtube.com/watch?v=" + o.getString("videoId"), o.getString("title"), images(o.optJSONArray("thumbnails")),
        o.optString("author"), str(o, "authorUrl"), o.optBoolean("authorVerified"), o.optLong("lengthSeconds", -1),
        o.optLong("viewCount", -1), date(str(o, "published")))

    fun images(a: JSONArray?): List<Image> = (0 until (a?.length() ?: 0)).map { i ->
        a!!.getJSONObject(i).let { Image(it.getString("url"), it.optInt("height", -1), it.optInt("width", -1)) }
    }

    fun date(s: String?): DateWrapper? = s?.let { runCatching { DateWrapper(Instant.parse(it)) }.getOrNull() }

    fun str(o: JSONObject, key: String): String? = if (o.isNull(key)) null else o.optString(key)

    fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }
}
