// Stand-in replacement for the NewPipe extractor (not the real library): a channel's page, read from
// GET https://www.youtube.com/youtubei/v1/channel?url=URL, which answers {channelId,url,title,verified,
// description,subscriberCount,avatars,banners,"tabs":[{"tab":"videos","url":…}]}.
package org.schabi.newpipe.extractor.channel

import java.io.IOException
import org.schabi.newpipe.extractor.Api
import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

class ChannelInfoItem(url: String, name: String, thumbnails: List<Image>, val isVerified: Boolean, val subscriberCount: Long) :
    InfoItem(url, name, thumbnails)

class ChannelInfo(
    val id: String, val url: String, val name: String, val isVerified: Boolean, val description: String?,
    val subscriberCount: Long, val avatars: List<Image>, val banners: List<Image>, val tabs: List<ListLinkHandler>,
) {
    companion object {
        /**
         * The service argument is not used, since every lookup goes to the one channel endpoint,
         * whereas NewPipe's getInfo reads the channel through the given service's extractor.
         */
        @JvmStatic @Throws(IOException::class)
        fun getInfo(service: StreamingService, url: String): ChannelInfo {
            val o = Api.fetch(Api.url("channel", "url" to url))
            val id = o.getString("channelId")
            val tabs = o.optJSONArray("tabs").let { a ->
                (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map {
                    ListLinkHandler(it.getString("url"), it.getString("url"), id, listOf(it.getString("tab")))
                }
            }
            return ChannelInfo(id, o.getString("url"), o.getString("title"), o.optBoolean("verified"), Api.str(o, "description"),
                o.optLong("subscriberCount", -1), Api.images(o.optJSONArray("avatars")), Api.images(o.optJSONArray("banners")), tabs)
        }
    }
}
