/*
 * Wraps the NewPipe extractor's YouTube service to search videos and channels, browse channels,
 * charts and playlists, and turn a video URL into playable audio and video stream URLs. Each
 * fetching method calls init before using the extractor. init installs, once, a downloader built
 * on HttpURLConnection whose requests go through a retry policy fed with the Retry-After header.
 * The URL predicates gate the fetchers through require, and catalogItem maps extractor items to
 * CatalogTrack. Three caches hold state between calls: resolved tracks until their expiresAt,
 * channels for three minutes in an eight-entry LRU, and the trending chart for an hour.
 */
package app.pulso.player

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlin.math.abs
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfo
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabInfo
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object YouTubeGateway {
    /**
     * Set before the request's own headers, so a User-Agent header supplied by the extractor
     * replaces it.
     */
    const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/140.0.0.0 Safari/537.36"
    /**
     * Read and written only inside the synchronized init. It is set after NewPipe.init returns, so
     * if setup throws, the next call tries again.
     */
    private var initialized = false
    /**
     * Keyed by video URL. The lambda takes each entry's expiry from the track's expiresAt, which
     * resolve sets 45 minutes after resolving.
     */
    private val resolvedCache = ExpiringCache<String, ResolvedTrack>(64) { it.expiresAt }
    // Retry policy for the extractor's HTTP requests.
    private val metadataRetry = MetadataRetry()
    // Bounded LRU of recently opened channels, so revisiting one inside `channel`
    // does not refetch it every time.
    private val channelCache = object : LinkedHashMap<String, Pair<Long, ChannelCatalog>>(8, 0.75f, true) {
        // With access order on, a lookup moves the entry to the newest end, so the least recently
        // read channel is evicted when a ninth entry goes in. The map is not synchronized itself,
        // which is why every access locks it.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, ChannelCatalog>>?) = size > 8
    }
    /**
     * Read and written without a lock, so two concurrent misses may both fetch the kiosk; the last
     * write wins.
     */
    @Volatile
    private var chartCache: Pair<Long, List<CatalogTrack>>? = null

    @Synchronized
    private fun init() {
        if (initialized) return
        NewPipe.init(object : Downloader() {
            // The block is one attempt. The lambdas give the retry policy the response code and
            // the first Retry-After value, found by a case-insensitive header lookup.
            override fun execute(request: Request): Response = metadataRetry.execute(request.httpMethod(), Response::responseCode, { response ->
                response.responseHeaders().entries.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
                    ?.value?.firstOrNull()
            }) {
                // A new connection per attempt, so a retry never reuses a failed connection.
                val connection = URL(request.url()).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 20 seconds to connect and 30 seconds per read.
                connection.connectTimeout = 20_000
                connection.readTimeout = 30_000
                connection.requestMethod = request.httpMethod()
                connection.setRequestProperty("User-Agent", USER_AGENT)
                // Ask for gzip; the body is only decoded when the server declares gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip")
                // setRequestProperty replaces earlier values, so extractor headers override the
                // defaults above. Multiple values are joined with ", ".
                request.headers().forEach { header ->
                    connection.setRequestProperty(header.key, header.value.joinToString(", "))
                }
                try {
                    // Output is enabled only when the request has a body; for GET requests none is
                    // written.
                    request.dataToSend()?.let { bytes ->
                        connection.doOutput = true
                        connection.outputStream.use { it.write(bytes) }
                    }
                    val code = connection.responseCode
                    // For codes of 400 and above the error stream is read, so a 4xx or 5xx body
                    // reaches the extractor instead of an exception. A null stream becomes an
                    // empty body.
                    val stream = (if (code >= 400) connection.errorStream else connection.inputStream)
                    val body = stream?.let { source ->
                        val decoded = if (connection.contentEncoding.equals("gzip", ignoreCase = true))
                            GZIPInputStream(source) else source
                        decoded.bufferedReader().use { it.readText() }
                    }
                    // Drop header entries with a null key.
                    Response(code, connection.responseMessage ?: "",
                        connection.headerFields.mapNotNull { (key, values) -> key?.let { it to values } }.toMap(),
                        body ?: "", connection.url.toString())
                } finally {
                    // Runs even when writing or reading throws, so the connection is released on
                    // every attempt.
                    connection.disconnect()
                }
            }
        }, Localization("", ""))
        initialized = true
    }

    fun isYouTube(url: String): Boolean = runCatching {
        val uri = URI(url)
        val host = uri.host?.lowercase().orEmpty()
        uri.scheme == "https" && (host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com"))
    }.getOrDefault(false)

    /**
     * Matches a list= parameter anywhere in the raw query, such as "v=abc&list=PL1".
     */
    fun isPlaylist(url: String): Boolean = isYouTube(url) && runCatching {
        URI(url).rawQuery.orEmpty().split('&').any { it.startsWith("list=") }
    }.getOrDefault(false)

    /**
     * Parsing is safe here because isPlaylist already succeeded, and a query containing list=
     * means rawQuery is not null. "list=RDabc" counts as a mix.
     */
    fun isRadioMix(url: String): Boolean = isPlaylist(url) && URI(url).rawQuery.split('&').any {
        it.startsWith("list=RD")
    }

    /**
     * Reads only the first results page of the videos filter.
     */
    fun search(query: String): List<CatalogTrack> {
        init()
        val extractor = ServiceList.YouTube.getSearchExtractor(query, listOf("videos"), "")
        extractor.fetchPage()
        val items = extractor.initialPage.items.filterIsInstance<StreamInfoItem>()
        return SourceTrust.ordered(items.map(::catalogItem))
    }

    /**
     * True when [url] looks like a YouTube channel page.
     */
    fun isChannel(url: String): Boolean = isYouTube(url) && runCatching {
        // && binds tighter than ||. "/@name/videos" passes through its first segment. "/@" fails
        // the length check. "/channel/UC1" passes, but "/channel/" splits to ["channel"], so
        // getOrNull(1) is null and it fails.
        val parts = URI(url).path.orEmpty().trim('/').split('/')
        parts.first().startsWith("@") && parts.first().length > 1 ||
            parts.first() in listOf("channel", "c", "user") &&
            parts.getOrNull(1)?.isNotBlank() == true
    }.getOrDefault(false)

    /** Up to eight channels matching [query], verified first. */
    fun searchChannels(query: String): List<CatalogChannel> {
        init()
        // sortedByDescending is stable, so verified channels keep their search order among
        // themselves, and so do the rest.
        val extractor = ServiceList.YouTube.getSearchExtractor(query, listOf("channels"), "")
        extractor.fetchPage()
        return extractor.initialPage.items
            .filterIsInstance<ChannelInfoItem>()
            .map { channel ->
                CatalogChannel(channel.url, channel.name, channel.isVerified,
                    channel.thumbnails.firstOrNull()?.url.orEmpty())
            }
            .distinctBy { it.url }
            .sortedByDescending { it.verified }
            .take(8)
    }

    /**
     * Channel URL of the uploader of [video]. Throws when the video does not
     * report its channel.
     */
    fun uploaderChannel(video: String): String {
        require(isYouTube(video))
        init()
        // A missing uploader URL becomes "", which fails isChannel, so require throws
        // IllegalArgumentException with the message below.
        val uploaderUrl = StreamInfo.getInfo(ServiceList.YouTube, video).uploaderUrl.orEmpty()
        require(isChannel(uploaderUrl)) { "El video no informa su canal." }
        return uploaderUrl
    }

    fun channel(url: String): ChannelCatalog {
        require(isChannel(url))
        init()
        // A hit younger than 180 000 ms (three minutes) is returned. A stale entry stays until the
        // write below replaces it.
        synchronized(channelCache) {
            channelCache[url]?.let { (time, catalog) ->
                if (System.currentTimeMillis() - time < 180_000) return catalog
            }
        }
        // The lock is not held during the network fetch, so two callers may fetch the same channel
        // at once.
        val info = ChannelInfo.getInfo(ServiceList.YouTube, url)
        // Only the "videos" tab is paged.
        val videosTab = info.tabs.firstOrNull { "videos" in it.contentFilters }
        // Without a videos tab, the catalog has no tracks, no tab and no next page.
        val videos = videosTab?.let { ChannelTabInfo.getInfo(ServiceList.YouTube, it) }
        val catalog = ChannelCatalog(
            CatalogChannel(info.url, info.name, info.isVerified, info.avatars.firstOrNull()?.url.orEmpty()),
            info.description.orEmpty(),
            videos?.relatedItems.orEmpty().filterIsInstance<StreamInfoItem>()
                .map(::catalogItem).map {
                    // Tab items can omit the uploader url.
                    if (it.channelUrl.isBlank()) it.copy(channelUrl = info.url) else it
                },
            videosTab,
            videos?.nextPage,
            info.banners.firstOrNull()?.url.orEmpty(),
            info.subscriberCount
        )
        synchronized(channelCache) { channelCache[url] = System.currentTimeMillis() to catalog }
        return catalog
    }

    /**
     * Continues paging with the tab and page stored in a ChannelCatalog. A null second value means
     * no more pages. Unlike channel, it leaves blank channel URLs as they are.
     */
    fun moreChannel(tab: ListLinkHandler, page: Page): Pair<List<CatalogTrack>, Page?> {
        init()
        val more = ChannelTabInfo.getMoreItems(ServiceList.YouTube, tab, page)
        return more.items.filterIsInstance<StreamInfoItem>().map(::catalogItem) to more.nextPage
    }

    private fun catalogItem(item: StreamInfoItem) = CatalogTrack(
        item.url, TrackTitle.clean(item.name, item.uploaderName), item.uploaderName, item.duration,
        item.viewCount, item.isUploaderVerified,
        // The upload date is optional; a broken one counts as 0.
        runCatching { item.uploadDate?.instant?.toEpochMilli() ?: 0L }.getOrDefault(0L),
        item.name, channelUrl = item.uploaderUrl.orEmpty()
    )

    fun trendingMusic(): List<CatalogTrack> {
        // The music kiosk is cached for an hour.
        chartCache?.takeIf { System.currentTimeMillis() - it.first < 3_600_000 }?.let { return it.second }
        init()
        val kiosk = ServiceList.YouTube.kioskList
        kiosk.forceContentCountry(ContentCountry(""))
        val extractor = kiosk.getExtractorById("trending_music", null)
        extractor.fetchPage()
        val tracks = extractor.initialPage.items.filterIsInstance<StreamInfoItem>().map(::catalogItem)
        chartCache = System.currentTimeMillis() to tracks
        return tracks
    }

    fun suggestions(query: String): List<String> {
        init()
        // distinct keeps the first occurrence of each suggestion, and at most six are returned.
        return ServiceList.YouTube.suggestionExtractor.suggestionList(query).distinct().take(6)
    }

    fun related(url: String): List<CatalogTrack> {
        require(isYouTube(url))
        init()
        val info = StreamInfo.getInfo(ServiceList.YouTube, url)
        return SourceTrust.music(info.relatedItems.filterIsInstance<StreamInfoItem>().map(::catalogItem))
    }

    fun playlist(url: String): CatalogPlaylist {
        require(isPlaylist(url)) { "Añade un enlace de playlist de YouTube." }
        init()
        val info = PlaylistInfo.getInfo(ServiceList.YouTube, url)
        // For a mix, only the first page is read, capped at 25 items, and the playlist is flagged
        // with true.
        if (isRadioMix(url)) {
            return CatalogPlaylist(url, info.name, info.relatedItems.take(25).map(::catalogItem), true)
        }
        val tracks = info.relatedItems.toMutableList()
        var page = info.nextPage
        val seenPages = LinkedHashSet<String>()
        // Every continuation page is loaded eagerly, one request per page, until nextPage is null
        // or invalid.
        while (page != null && Page.isValid(page)) {
            // Identity joins url, id, ids and the body hash, so two pages count as the same only
            // when all four match.
            val identity = "${page.url.orEmpty()}${page.id.orEmpty()}${page.ids}${page.body?.contentHashCode()}"
            // Stop when a continuation page repeats instead of looping forever.
            if (!seenPages.add(identity)) {
                throw IllegalStateException("La playlist devolvió una página repetida; inténtalo de nuevo.")
            }
            val next = PlaylistInfo.getMoreItems(ServiceList.YouTube, url, page)
            tracks += next.items
            page = next.nextPage
        }
        return CatalogPlaylist(url, info.name, tracks.map(::catalogItem))
    }

    fun resolve(url: String): ResolvedTrack {
        require(isYouTube(url)) { "Enlace YouTube inválido." }
        init()
        // Served from cache while the current time is before the entry's expiry.
        resolvedCache.get(url, System.currentTimeMillis())?.let { return it }
        val info = StreamInfo.getInfo(ServiceList.YouTube, url)
        // Only direct progressive HTTP URLs qualify. M4A ranks first, then the bitrate closest to
        // 128. With M4A 48, M4A 130 and WEBM 128, M4A 130 wins (distance 2 against 80), and WEBM
        // ranks after every M4A.
        val audio = info.audioStreams
            .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .sortedWith(compareBy<AudioStream> { if (it.format == MediaFormat.M4A) 0 else 1 }
                .thenBy { abs(it.averageBitrate - 128) })
            .firstOrNull() ?: error("No se encontró una pista de audio reproducible para este video.")
        // Height is read from the leading digits of the resolution, so "1080p60" gives 1080;
        // anything unparsable gives 0 and is dropped. distinctBy keeps the first stream per
        // height, and video-only streams are listed first.
        val videoVariants = (info.videoOnlyStreams + info.videoStreams)
            .filter { it.isUrl && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.format == MediaFormat.MPEG_4 }
            .map { stream ->
                VideoVariant(stream.resolution.takeWhile(Char::isDigit).toIntOrNull() ?: 0, stream.content)
            }
            .filter { it.height > 0 }
            .distinctBy { it.height }
            .sortedByDescending { it.height }
        // Picks the tallest stream at or below 720. Heights [1080, 720, 360] give 720. If all are
        // taller, as in [1440, 1080], the smallest, 1080, is used. With no variants, the video URL
        // is "".
        val video = videoVariants.firstOrNull { it.height <= 720 } ?: videoVariants.lastOrNull()
        // expiresAt is now plus 2 700 000 ms (45 minutes), which also drives the cache expiry.
        val track = ResolvedTrack(
            TrackTitle.clean(info.name, info.uploaderName), info.uploaderName, audio.content, video?.url.orEmpty(),
            System.currentTimeMillis() + 45L * 60_000,
            videoVariants
        )
        resolvedCache.put(url, track, System.currentTimeMillis())
        return track
    }
}
