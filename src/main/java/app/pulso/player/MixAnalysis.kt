/*
 * Builds a mix profile for a media item on a background thread: when audible sound starts, when it
 * ends, and a beat estimate. request queues a single attempt per item, and get later reads the
 * stored result under the same key. analyze opens the audio through a paged MediaDataSource and
 * decodes three windows into 20 ms energy and bass points: the first 8 s, 16 s around the middle,
 * and the last 8 s. A relative silence threshold over the entry and tail points gives the first
 * and last sound, and the middle bass values go to BeatGrid.estimate.
 */
package app.pulso.player

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.sqrt

class MixAnalysis(private val context: Context) {
    /**
     * A single thread runs analyses one at a time, so each RangeInput and decoder is only ever
     * touched by one thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * A key is marked here before analysis runs, so a failed or null analysis is never retried for
     * the same key.
     */
    private val attempted = ConcurrentHashMap.newKeySet<String>()
    private val profiles = ConcurrentHashMap<String, MixProfile>()

    fun get(item: MediaItem?) = item?.let { profiles[key(it)] }

    /**
     * The key joins mediaId and the URI string. An item without localConfiguration gives a key
     * ending in "|null".
     */
    private fun key(item: MediaItem) = item.mediaId + "|" + item.localConfiguration?.uri

    fun request(item: MediaItem) {
        val id = key(item)
        // add returns false for a duplicate, so repeated requests queue one task. After close the
        // key is still marked but nothing runs.
        if (!attempted.add(id) || worker.isShutdown) return
        worker.execute {
            // Any exception, such as a timeout, the read budget or unsupported PCM, is swallowed
            // and nothing is stored.
            val profile = runCatching { analyze(item) }.getOrNull() ?: return@execute
            // The whole cache is dropped rather than evicted piecemeal. It grows to 65 entries,
            // and the next insert clears it and leaves 1.
            if (profiles.size > 64) profiles.clear()
            profiles[id] = profile
        }
    }

    private fun analyze(item: MediaItem): MixProfile? {
        val uri = item.localConfiguration?.uri ?: return null
        val youtube = YouTubeGateway.isYouTube(uri.toString())
        val offline = Library(context).prefs.getBoolean("offline", false)
        // Only YouTube items with a completed offline audio download count as cached.
        val cached = youtube && OfflineStore.completed(context, item.mediaId, "audio")
        // Skip remote sources on metered networks unless they are already stored offline
        if (uri.scheme in listOf("https", "http") && !cached &&
            context.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered) return null
        // YouTube sources are rebuilt to request the audio role
        val source = if (youtube) uri.buildUpon().clearQuery().also { next ->
            uri.queryParameterNames.filter { it != "pulso_role" }.forEach { name ->
                uri.getQueryParameters(name).forEach { next.appendQueryParameter(name, it) }
            }
            // Every other query parameter, repeats included, is kept, and pulso_role is forced to
            // audio. So ?v=x&pulso_role=video becomes ?v=x&pulso_role=audio.
            next.appendQueryParameter("pulso_role", "audio")
        }.build() else uri
        val factory = if (youtube)
            OfflineStore.playbackFactory(context, offline || cached)
        else OfflineStore.upstream(context, true)
        // The key goes into every DataSpec as its cache key. Other sources read without one.
        val key = if (youtube) item.mediaId + ":audio" else null
        val input = RangeInput(factory, source, key)
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(input)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = extractor.getTrackFormat(track)
            if (!format.containsKey(MediaFormat.KEY_DURATION)) return null
            // KEY_DURATION is in microseconds; the windows below work in milliseconds.
            val duration = format.getLong(MediaFormat.KEY_DURATION) / 1000L
            if (duration < 5000L) return null
            extractor.selectTrack(track)
            // The same extractor is reseeked for each window. For 180000 ms the windows are
            // 0–8000, 82000–98000 and 172000–180000. For 10000 ms they are 0–8000, 0–10000 and
            // 2000–10000.
            val entry = decode(extractor, format, 0L, 8000L.coerceAtMost(duration))
            val middle = (duration / 2L - 8000L).coerceAtLeast(0L)
            val mid = decode(extractor, format, middle, (middle + 16000L).coerceAtMost(duration))
            val exitStart = (duration - 8000L).coerceAtLeast(0L)
            val tail = decode(extractor, format, exitStart, duration)
            // An empty middle window does not abort. BeatGrid then gets an empty array and the
            // middle position as its start.
            if (entry.isEmpty() || tail.isEmpty()) return null
            // lastSound adds 100 ms, which can pass the duration, so both results are clamped to
            // their windows.
            return MixProfile(duration, firstSound(entry).coerceIn(0L, 8000L),
                lastSound(tail).coerceIn(exitStart, duration),
                BeatGrid.estimate(mid.map { it.bass }.toFloatArray(), mid.firstOrNull()?.at ?: middle))
        } finally {
            extractor.release()
            input.close()
        }
    }

    private fun decode(
        extractor: MediaExtractor,
        format: MediaFormat,
        startMs: Long,
        endMs: Long
    ): List<Point> {
        // Seeking to the previous sync point can land before startMs. Frames earlier than startMs
        // are dropped in the output loop.
        extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        val mime = format.getString(MediaFormat.KEY_MIME)!!
        // Each window gets a fresh decoder. started ensures stop is only called after a successful
        // start.
        val codec = MediaCodec.createDecoderByType(mime)
        val points = ArrayList<Point>()
        var started = false
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            started = true
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var bands = BassBand(rate, channels)
            var inputDone = false
            var outputDone = false
            var squares = 0.0
            var samples = 0
            var sampleStart = 0L
            val info = MediaCodec.BufferInfo()
            // Each window has a 6.5 s wall-clock budget. Timing out or being interrupted by close
            // ends the loop without end of stream, which throws below.
            val deadline = SystemClock.elapsedRealtime() + 6500L
            while (!outputDone && SystemClock.elapsedRealtime() < deadline &&
                !Thread.currentThread().isInterrupted) {
                if (!inputDone) {
                    // Timeouts are in microseconds, so each dequeue waits at most 5 ms and input
                    // and output alternate.
                    val slot = codec.dequeueInputBuffer(5000L)
                    if (slot >= 0) {
                        val buffer = codec.getInputBuffer(slot)!!
                        val size = extractor.readSampleData(buffer, 0)
                        val time = extractor.sampleTime
                        // Feed slightly past the window end so the decoder flushes its last frames
                        if (size < 0 || time > endMs * 1000L + 100_000L) {
                            codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(slot, 0, size, time, 0)
                            extractor.advance()
                        }
                    }
                }
                // Negative codes other than a format change, such as try-again-later, fall through
                // and the loop polls again.
                when (val slot = codec.dequeueOutputBuffer(info, 5000L)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val next = codec.outputFormat
                        rate = next.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = next.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // Only 16-bit samples are parsed. A format without an encoding key is
                        // treated as 16-bit.
                        if (next.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            next.getInteger(MediaFormat.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
                            throw IOException("Unsupported analysis PCM")
                        // The band filter is rebuilt for the new rate and channel count, which
                        // discards its previous state.
                        bands = BassBand(rate, channels)
                    }
                    in 0..Int.MAX_VALUE -> {
                        val raw = codec.getOutputBuffer(slot)!!
                        // A duplicate keeps position and limit changes off the codec's buffer.
                        // Little-endian order matches PCM shorts.
                        val buffer = raw.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        var frame = 0L
                        while (buffer.remaining() >= channels * 2) {
                            // Integer arithmetic gives each frame's time. A buffer at 82,000,000
                            // µs, 44100 Hz, frame 441 gives 82000 + 441000/44100 = 82010 ms.
                            val time = info.presentationTimeUs / 1000L + frame * 1000L / rate
                            frame++
                            if (time < startMs || time >= endMs) {
                                // Out-of-window frames are skipped by their full byte width so the
                                // interleaved channels stay aligned.
                                buffer.position(buffer.position() + channels * 2)
                                continue
                            }
                            if (samples == 0) sampleStart = time
                            for (channel in 0 until channels) {
                                // Each getShort advances the buffer through the interleaved
                                // channels; values scale to [-1, 1).
                                val value = buffer.short / 32768.0
                                bands.sample(value, channel)
                                squares += value * value
                            }
                            // One point per 20 ms of audio
                            if (++samples >= rate / 50) {
                                // At 48000 Hz a point covers 960 frames. Energy is the RMS over
                                // all channel samples. A partial block at the window end is
                                // dropped.
                                points += Point(sampleStart, sqrt(squares / (samples * channels)).toFloat(),
                                    bands.read())
                                squares = 0.0
                                samples = 0
                            }
                        }
                        outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(slot, false)
                    }
                }
            }
            return if (outputDone) points else throw IOException("Analysis incomplete")
        } finally {
            if (started) runCatching { codec.stop() }
            codec.release()
        }
    }

    /**
     * shutdownNow interrupts a running analysis, which stops both the decode loop and readAt.
     */
    fun close() { worker.shutdownNow() }

    /**
     * at is the block's first frame time in ms, energy its RMS, and bass the band reading.
     */
    private data class Point(val at: Long, val energy: Float, val bass: Float)

    private class RangeInput(
        private val factory: DataSource.Factory,
        private val uri: Uri,
        private val key: String?
    ) : MediaDataSource() {
        /**
         * -1 means the length is unknown; then reads are only limited by what the source returns.
         */
        private var length = -1L
        /**
         * Counts every byte fetched, including pages fetched again after eviction.
         */
        private var total = 0
        /**
         * Access-ordered map that drops the least recently used page beyond 8, so at most 1 MiB is
         * held.
         */
        private val pages = object : LinkedHashMap<Long, ByteArray>(8, 0.75f, true) {
            override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, ByteArray>?) = size > 8
        }
        init {
            val source = factory.createDataSource()
            // One open only to learn the length; the source is closed immediately.
            try { length = source.open(DataSpec.Builder().setUri(uri).setKey(key).build()) } finally { source.close() }
        }
        override fun getSize() = length
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (size == 0) return 0
            // Throwing here ends the analysis once about 6 MiB (48 pages) have been fetched, or
            // once the thread is interrupted.
            if (Thread.currentThread().isInterrupted || total > 6291456) throw IOException("Analysis budget reached")
            if (position < 0 || length >= 0 && position >= length) return -1
            // Reads are served from 128 KiB pages kept in a small LRU cache
            val page = position / 131072L * 131072L
            val bytes = pages[page] ?: run {
                val source = factory.createDataSource()
                // The last page is only as long as the bytes remaining in the source.
                val next = ByteArray(if (length >= 0) minOf(131072L, length - page).toInt()
                    else 131072)
                var loaded = 0
                try {
                    source.open(DataSpec.Builder().setUri(uri).setPosition(page).setKey(key).build())
                    while (loaded < next.size) {
                        val read = source.read(next, loaded, next.size - loaded)
                        if (read < 0) break
                        loaded += read
                        total += read
                    }
                } finally { source.close() }
                // A short read is cached trimmed, so the page is not fetched again while it stays
                // in the cache.
                next.copyOf(loaded).also { pages[page] = it }
            }
            val within = (position - page).toInt()
            val read = minOf(size, bytes.size - within)
            // An offset past a trimmed page's end reports end of data.
            if (read <= 0) return -1
            bytes.copyInto(buffer, offset, within, within + read)
            return read
        }
        /**
         * No upstream stays open between reads, so closing only frees cached pages.
         */
        override fun close() { pages.clear() }
    }

    private companion object {
        // Silence threshold relative to the 90th percentile energy
        private fun threshold(rows: List<Point>): Float {
            val sorted = rows.map { it.energy }.sorted()
            // With 400 points the 90th percentile is index 360; an energy of 0.2 there gives
            // 0.003. The floor is 0.0015. An empty list would fail, so callers pass non-empty
            // rows.
            return max(0.0015f, sorted[(sorted.size * 0.9f).toInt().coerceAtMost(sorted.lastIndex)] * 0.015f)
        }

        private fun firstSound(rows: List<Point>): Long {
            val limit = threshold(rows)
            // If nothing passes the threshold, sound is taken to start 20 ms after the last point.
            return rows.firstOrNull { it.energy > limit }?.at ?: rows.last().at + 20L
        }

        private fun lastSound(rows: List<Point>): Long {
            val limit = threshold(rows)
            // The 100 ms pad keeps a decaying tail. With no sound, the end falls at the window's
            // first point.
            return rows.lastOrNull { it.energy > limit }?.at?.plus(100L) ?: rows.first().at
        }
    }
}
