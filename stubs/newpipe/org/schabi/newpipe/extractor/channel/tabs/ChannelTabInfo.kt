// Stand-in replacement for the NewPipe extractor (not the real library): one tab of a channel (its
// videos), paged: GET https://www.youtube.com/youtubei/v1/browse?channelId=ID&tab=videos[&continuation=T].
package org.schabi.newpipe.extractor.channel.tabs

import java.io.IOException
import org.schabi.newpipe.extractor.Api
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.InfoItemsPage
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

class ChannelTabInfo(val handler: ListLinkHandler, val relatedItems: List<InfoItem>, val nextPage: Page?) {
    companion object {
        /**
         * The service argument goes unused in both methods, and getMoreItems also ignores the tab
         * and refetches the page's url alone.
         */
        @JvmStatic @Throws(IOException::class)
        fun getInfo(service: StreamingService, tab: ListLinkHandler): ChannelTabInfo =
            Api.page(Api.url("browse", "channelId" to tab.id, "tab" to tab.contentFilters.firstOrNull()))
                .let { ChannelTabInfo(tab, it.items, it.nextPage) }

        @JvmStatic @Throws(IOException::class)
        fun getMoreItems(service: StreamingService, tab: ListLinkHandler, page: Page): InfoItemsPage<InfoItem> =
            Api.page(page.url ?: throw IOException("Page without url"))
    }
}
