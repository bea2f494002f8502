// Stand-in replacement for the NewPipe extractor (not the real library): a video's details, its
// playable streams and its related items, read from GET https://www.youtube.com/youtubei/v1/player?videoId=ID
// which answers {"videoDetails":{…video item…},"streamingData":{"formats":[…],"adaptiveFormats":[…]},
// "related":[…items…]}; a format is {url,mimeType,bitrate (bit/s),contentLength,qualityLabel,delivery}.
// "formats" hold video with sound, "adaptiveFormats" audio-only and video-only streams.
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.Api
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.localization.DateWrapper

enum class DeliveryMethod { PROGRESSIVE_HTTP, DASH, HLS }

abstract class Stream(val content: String, val format: MediaFormat?, val deliveryMethod: DeliveryMethod) : java.io.Serializable {
    /**
     * Here isUrl is read off the scheme of content, while in NewPipe it is a flag set when the
     * stream is built.
     */
    val isUrl get() = content.startsWith("https://") || content.startsWith("http://")
}

class AudioStream(content: String, format: MediaFormat?, delivery: DeliveryMethod, val averageBitrate: Int, val contentLength: Long) :
    Stream(content, format, delivery)

class VideoStream(content: String, format: MediaFormat?, delivery: DeliveryMethod, val resolution: String, val isVideoOnly: Boolean, val contentLength: Long) :
    Stream(content, format, delivery)

class StreamInfoItem(
    url: String, name: String, thumbnails: List<Image>, val uploaderName: String, val uploaderUrl: String?,
    val isUploaderVerified: Boolean, val duration: Long, val viewCount: Long, val uploadDate: DateWrapper?,
) : InfoItem(url, name, thumbnails)

class StreamInfo(
    val id: String, val url: String, val name: String, val uploaderName: String, val uploaderUrl: String?,
    val isUploaderVerified: Boolean, val duration: Long, val viewCount: Long, val uploadDate: DateWrapper?,
    val thumbnails: List<Image>, val description: String, val audioStreams: List<AudioStream>,
    val videoStreams: List<VideoStream>, val videoOnlyStreams: List<VideoStream>, val relatedItems: List<InfoItem>,
) {
    companion object {
        @JvmStatic @Throws(IOException::class)
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val id = service.videoId(url)
            val answer = Api.fetch(Api.url("player", "videoId" to id))
            val details = answer.getJSONObject("videoDetails")
            val item = Api.streamItem(details)
            // A missing or empty streamingData gives empty stream lists here, whereas NewPipe's
            // StreamInfo.getInfo throws when it finds no stream at all.
            val data = answer.optJSONObject("streamingData") ?: JSONObject()
            val muxed = formats(data.optJSONArray("formats"))
            val adaptive = formats(data.optJSONArray("adaptiveFormats"))
            fun delivery(f: JSONObject) = when (f.optString("delivery")) {
                "dash" -> DeliveryMethod.DASH; "hls" -> DeliveryMethod.HLS; else -> DeliveryMethod.PROGRESSIVE_HTTP
            }
            fun video(f: JSONObject, only: Boolean) = VideoStream(f.getString("url"), MediaFormat.fromMimeType(f.optString("mimeType")),
                delivery(f), f.optString("qualityLabel"), only, f.optLong("contentLength", -1))
            return StreamInfo(id, item.url, item.name, item.uploaderName, item.uploaderUrl, item.isUploaderVerified,
                item.duration, item.viewCount, item.uploadDate, item.thumbnails, details.optString("description"),
                adaptive.filter { it.optString("mimeType").startsWith("audio/") }.map {
                    AudioStream(it.getString("url"), MediaFormat.fromMimeType(it.optString("mimeType")), delivery(it),
                        (it.optLong("bitrate") / 1000).toInt(), it.optLong("contentLength", -1))
                },
                muxed.filter { it.optString("mimeType").startsWith("video/") }.map { video(it, false) },
                adaptive.filter { it.optString("mimeType").startsWith("video/") }.map { video(it, true) },
                Api.items(answer.optJSONArray("related")))
        }

        private fun formats(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    }
}
