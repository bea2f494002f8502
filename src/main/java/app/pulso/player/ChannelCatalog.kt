/*
 * Groups a channel's description, tracks, banner and subscriber count with the NewPipe tab handler
 * and next Page, both nullable.
 */
package app.pulso.player

import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler

data class ChannelCatalog(
    val channel: CatalogChannel, val description: String, val tracks: List<CatalogTrack>,
    val tab: ListLinkHandler?, val next: Page?, val banner: String = "", val subscribers: Long = -1
)
