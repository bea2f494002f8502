/*
 * Loads channel thumbnails or banners into ImageViews on a two-thread pool and keeps decoded
 * bitmaps in a shared LRU cache. Requests for the same size and URL share one download through the
 * pending map. When the download ends, every view still waiting is updated, but only if its tag
 * still holds that key. Fetched bytes are size-capped and downsampled before the bitmap is built.
 */
package app.pulso.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.Executors

/** Bounded, tamper-tolerant channel thumbnails. The image is display-only and errors leave the view blank. */
object ChannelArtwork {
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * The limit is counted in bytes because sizeOf returns each bitmap's allocation, so the cache
     * holds about 6 MiB.
     */
    private val cache = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }
    /**
     * Maps each key to the views waiting on its fetch. The views are held weakly so the queue does
     * not keep them alive.
     */
    private val pending = LinkedHashMap<String, MutableList<WeakReference<ImageView>>>()
    fun load(view: ImageView, url: String, banner: Boolean = false) {
        val size = if (banner) 768 else 128
        // The tag records the view's latest request. Clearing the image means a rejected or failed
        // load leaves the view blank rather than stale.
        val key = "$size:$url"; view.tag = key; view.setImageDrawable(null)
        if (!channelArtworkAllowed(url)) return
        synchronized(cache) { cache[key] }?.let { view.setImageBitmap(it); return }
        if (Library(view.context).prefs.getBoolean("offline", false)) return
        // If a fetch for this key is already running, the view joins it and returns. Otherwise it
        // registers the key and starts the fetch below.
        synchronized(pending) { pending[key]?.let { it += WeakReference(view); return }; pending[key] = mutableListOf(WeakReference(view)) }
        worker.execute {
            val bitmap = runCatching {
                (URL(url).openConnection() as HttpURLConnection).run {
                    // Redirects are not followed, so the host check on url applies to the whole
                    // fetch.
                    instanceFollowRedirects = false; connectTimeout = 8000; readTimeout = 10000
                    try { check(responseCode == 200); inputStream.use { stream ->
                        val bytes = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                        while (true) { val read = stream.read(buffer); if (read < 0) break
                            // Once the body passes 2 MiB the check throws, and runCatching turns
                            // the result into null.
                            check(bytes.size() + read <= 2 * 1024 * 1024); bytes.write(buffer, 0, read) }
                        val encoded = bytes.toByteArray()
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
                        check(bounds.outWidth > 0 && bounds.outHeight > 0)
                        // Sampling doubles until the longer side is at most twice the target. For
                        // example, a 2000 px image at size 128 gives 2000/8 = 250, so the sample
                        // is 8.
                        var sample = 1; while (maxOf(bounds.outWidth, bounds.outHeight) / sample > size * 2) sample *= 2
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, BitmapFactory.Options().apply { inSampleSize = sample })
                    } } finally { disconnect() }
                }
            }.getOrNull()
            bitmap?.let { synchronized(cache) { cache.put(key, it) } }
            // The key is removed even on failure, so a later call starts a new fetch instead of
            // waiting forever.
            val targets = synchronized(pending) { pending.remove(key).orEmpty() }
            // post runs the update on the view's thread. The tag check skips views that were
            // rebound to another request.
            for (ref in targets) ref.get()?.let { target -> target.post { if (target.tag == key && bitmap != null) target.setImageBitmap(bitmap) } }
        }
    }
}

/** Only https URLs without user info on an approved Google image host may be fetched. */
fun channelArtworkAllowed(url: String): Boolean = runCatching {
    val uri = URI(url)
    val host = uri.host.orEmpty().lowercase()
    // The host must equal a listed domain or end with a dot followed by it, so a host like
    // notytimg.com fails. A malformed URL throws and yields false.
    uri.scheme == "https" && uri.userInfo == null && listOf("ytimg.com", "ggpht.com", "googleusercontent.com").any {
        host == it || host.endsWith(".$it")
    }
}.getOrDefault(false)
