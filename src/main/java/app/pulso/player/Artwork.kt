/*
 * Loads cover images into image views using a three-thread pool, a 32-entry memory cache and a
 * file cache under the app's files directory. load() tags the view with its source and shows a
 * memory hit at once. Otherwise a worker downloads the thumbnail URL from remote(), but only when
 * no cache file exists and offline mode is off. The worker then decodes the file, crops it and
 * posts the bitmap back. The tag check stops a reused view from showing an image for an older
 * source.
 */
package app.pulso.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object Artwork {
    private const val MAX_IMAGE_BYTES = 1048576
    private val workers = Executors.newFixedThreadPool(3)
    private val memory = LruCache<String, Bitmap>(32)

    /**
     * The video id comes from the last path segment for youtu.be links, or from the v query
     * parameter for other links. A URL is returned only for an 11-character id, and any parse
     * failure gives null.
     */
    fun remote(source: String): String? = runCatching {
        val uri = Uri.parse(source)
        val id = if (uri.host == "youtu.be") uri.lastPathSegment else uri.getQueryParameter("v")
        if (id?.matches(Regex("[A-Za-z0-9_-]{11}")) == true) {
            "https://i.ytimg.com/vi/$id/hqdefault.jpg"
        } else {
            null
        }
    }.getOrNull()

    private fun file(c: Context, source: String): File {
        val dir = File(c.filesDir, "artwork").also(File::mkdirs)
        // Cache file names are the source's hash code as unsigned hex, so the same source always
        // maps to the same file.
        return File(dir, source.hashCode().toUInt().toString(16) + ".jpg")
    }

    fun cachedUri(c: Context, source: String): Uri? = file(c, source).takeIf(File::isFile)?.let(Uri::fromFile)

    fun view(c: Context, source: String, size: Int): ImageView =
        RoundedArtwork(c).apply {
            layoutParams = LinearLayout.LayoutParams(PulsoUi.dp(c, size), PulsoUi.dp(c, size))
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = PulsoUi.surface(0xFF3A4930.toInt(), PulsoUi.dp(c, 14))
            contentDescription = "Portada de la canción"
            load(this, source)
        }

    fun load(view: ImageView, source: String) {
        view.tag = source
        view.setImageDrawable(null)
        if (source.isBlank()) return
        synchronized(memory) { memory[source] }?.let {
            view.setImageBitmap(it)
            return
        }
        val app = view.context.applicationContext
        workers.execute {
            // Any exception during download, file I/O or decoding becomes null, and the task then
            // ends without touching the view.
            val bitmap = runCatching {
                val cache = file(app, source)
                if (!cache.isFile && !Library(app).prefs.getBoolean("offline", false)) {
                    remote(source)?.let { url ->
                        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = 10000
                            readTimeout = 10000
                        }
                        try {
                            if (connection.responseCode == 200) {
                                // Reading stops at end of stream or once at least MAX_IMAGE_BYTES
                                // are buffered. The bytes go into the cache file only if they
                                // decode as a bitmap.
                                val bytes = connection.inputStream.use { input ->
                                    val output = ByteArrayOutputStream()
                                    val buffer = ByteArray(8192)
                                    while (output.size() < MAX_IMAGE_BYTES) {
                                        val read = input.read(buffer)
                                        if (read < 0) break
                                        output.write(buffer, 0, read)
                                    }
                                    output.toByteArray()
                                }
                                if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) != null) cache.writeBytes(bytes)
                            }
                        } finally {
                            connection.disconnect()
                        }
                    }
                }
                BitmapFactory.decodeFile(cache.absolutePath)?.let { decoded ->
                    // Crop 4:3 images to a centred 16:9 strip.
                    if (decoded.width * 3 == decoded.height * 4) {
                        // For a 480×360 image, 480×3 equals 360×4, so the height becomes 270 and
                        // the strip starts at row 45.
                        val height = decoded.width * 9 / 16
                        Bitmap.createBitmap(decoded, 0, (decoded.height - height) / 2, decoded.width, height)
                    } else {
                        decoded
                    }
                }
            }.getOrNull() ?: return@execute
            synchronized(memory) { memory.put(source, bitmap) }
            // The bitmap is set on the view's thread only if the tag still names this source.
            view.post {
                if (view.tag == source) view.setImageBitmap(bitmap)
            }
        }
    }
}
