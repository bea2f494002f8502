// Stand-in replacement for the NewPipe extractor (not the real library): a playlist or a radio mix
// (ids starting with RD), paged: GET https://www.youtube.com/youtubei/v1/playlist?list=ID[&continuation=T],
// answering {playlistId,title,author,"items":[…],"continuation":…}.
package org.schabi.newpipe.extractor.playlist

import java.io.IOException
import org.schabi.newpipe.extractor.Api
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class PlaylistInfo(val id: String, val url: String, val name: String, val uploaderName: String,
                   val relatedItems: List<StreamInfoItem>, val nextPage: Page?) {
    companion object {
        @JvmStatic @Throws(IOException::class)
        fun getInfo(service: StreamingService, url: String): PlaylistInfo {
            val id = service.playlistId(url)
            val first = Api.url("playlist", "list" to id)
            val o = Api.fetch(first)
            return PlaylistInfo(id, "https://www.youtube.com/playlist?list=$id", o.optString("title"), o.optString("author"),
                Api.items(o.optJSONArray("items")).filterIsInstance<StreamInfoItem>(), Api.next(first, o))
        }

        /**
         * The service and url arguments are unused and only the page's url is fetched again,
         * unlike NewPipe, which pages through the service's playlist extractor built for url.
         */
        @JvmStatic @Throws(IOException::class)
        fun getMoreItems(service: StreamingService, url: String, page: Page): InfoItemsPage<StreamInfoItem> =
            Api.page(page.url ?: throw IOException("Page without url")).let { InfoItemsPage(it.items.filterIsInstance<StreamInfoItem>(), it.nextPage) }
    }
}
