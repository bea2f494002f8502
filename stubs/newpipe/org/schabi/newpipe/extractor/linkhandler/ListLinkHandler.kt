// Stand-in replacement for the NewPipe extractor (not the real library): a list's address (a
// channel tab, a search) together with the content filters that select it.
package org.schabi.newpipe.extractor.linkhandler

import java.io.Serializable

open class ListLinkHandler(
    val originalUrl: String, val url: String, val id: String,
    val contentFilters: List<String>, val sortFilter: String = "",
) : Serializable
