@file:JvmName("ChannelArtworkKt")

package app.pulso.player

import java.net.URI

/** Only https URLs without user info on an approved Google image host may be fetched. */
fun channelArtworkAllowed(url: String): Boolean = runCatching {
    // A malformed URL throws here and yields false.
    val uri = URI(url)
    val host = uri.host.orEmpty().lowercase()
    // The leading dot in the suffix check stops hosts like notytimg.com from matching.
    uri.scheme == "https" && uri.userInfo == null && listOf("ytimg.com", "ggpht.com", "googleusercontent.com").any {
        host == it || host.endsWith(".$it")
    }
}.getOrDefault(false)
