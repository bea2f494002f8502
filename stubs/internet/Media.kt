// Stand-in for YouTube's artwork hosts (i.ytimg.com video thumbnails, yt3.ggpht.com channel avatars and
// banners: images of one colour per id) and its stream host rr1---sn-local.googlevideo.com (a WAV per
// track, 8 kHz mono 16-bit, made from the track's duration and computed per byte range; a 256x144 H.264
// MP4 video of the same length). Honours Range (206 + Content-Range) and checks the clen parameter.
package pulso.internet

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

object Media {
    const val RATE = 8000
    const val W = 256
    const val H = 144
    private const val HEADER = 44L

    fun colour(id: String): Color = Color.getHSBColor((id.hashCode() and 0xffff) / 65535f, 0.55f, 0.78f)

    fun artwork(call: Call): Answer {
        val thumbs = mapOf("default" to (120 to 90), "mqdefault" to (320 to 180), "hqdefault" to (480 to 360),
            "sddefault" to (640 to 480), "maxresdefault" to (1280 to 720))
        val (id, size, format) = if (call.host == "i.ytimg.com") {
            val m = Regex("/vi/([A-Za-z0-9_-]{11})/(\\w+)\\.jpg").matchEntire(call.path) ?: throw Refused(404, "no image")
            Triple(Catalog.track(m.groupValues[1])?.id, thumbs[m.groupValues[2]], "jpg")
        } else {
            // /a/<channel>=s<size>[-c] avatars, /b/<channel>=w<width> banners
            val m = Regex("/([ab])/(UC[A-Za-z0-9_-]{22})=([sw])(\\d{1,4})(-c)?").matchEntire(call.path) ?: throw Refused(404, "no image")
            val n = m.groupValues[4].toInt().coerceIn(16, 2560)
            Triple(Catalog.channel(m.groupValues[2])?.id, if (m.groupValues[1] == "a") n to n else n to n * 165 / 1000, "png")
        }
        if (id == null || size == null) throw Refused(404, "no image")
        val img = BufferedImage(size.first, size.second, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = colour(id); fillRect(0, 0, size.first, size.second); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
        return bytes(200, if (format == "jpg") "image/jpeg" else "image/png", out, mapOf("Cache-Control" to "public, max-age=86400"))
    }

    fun wavLength(t: Track) = HEADER + t.duration.toLong() * RATE * 2

    private fun wavHeader(t: Track): ByteArray {
        val data = wavLength(t) - HEADER
        fun le(v: Long, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(data + 36, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(RATE.toLong(), 4) + le(RATE * 2L, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(data, 4)
    }

    /** Sample [i] of the track's tune: a pentatonic melody repeating every 16 eighths, a bass and a kick per beat. */
    private fun sample(t: Track, i: Long): Int {
        val seed = t.id.hashCode()
        val bpm = 90 + Math.floorMod(seed, 41)
        val time = i.toDouble() / RATE
        val beat = 60.0 / bpm
        val eighth = (time / (beat / 2)).toLong()
        val inEighth = time - eighth * beat / 2
        val scale = doubleArrayOf(220.0, 247.5, 277.2, 330.0, 370.0, 440.0, 495.0, 554.4)
        val note = scale[Math.floorMod(seed * 31 + (eighth % 16).toInt() * 7919 xor (seed ushr 7), scale.size)]
        val bass = scale[Math.floorMod(seed + (eighth / 8 % 4).toInt() * 3, 4)] / 4
        val inBeat = time % beat
        val v = 0.30 * sin(2 * PI * note * time) * exp(-6 * inEighth) + 0.18 * sin(2 * PI * bass * time) +
            (if (inBeat < 0.15) 0.45 * sin(2 * PI * 55 * inBeat) * exp(-18 * inBeat) else 0.0)
        val fade = minOf(1.0, time, t.duration - time).coerceAtLeast(0.0)
        return (v * fade * 26000).toInt().coerceIn(-32768, 32767)
    }

    private fun writeWav(t: Track, from: Long, to: Long, out: OutputStream) {
        val header = wavHeader(t)
        var pos = from
        while (pos <= to && pos < HEADER) out.write(header[pos++.toInt()].toInt())
        while (pos <= to) {
            val s = sample(t, (pos - HEADER) / 2)
            if ((pos - HEADER) % 2 == 1L) { out.write((s shr 8) and 0xff); pos++; continue }
            out.write(s and 0xff)
            if (pos + 1 <= to) out.write((s shr 8) and 0xff)
            pos += 2
        }
    }

    private val videos = object : LinkedHashMap<String, ByteArray>(8, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 6
    }

    fun video(t: Track): ByteArray = synchronized(videos) { videos.getOrPut(t.id) { Mp4.make(colour(t.id), t.duration) } }

    fun stream(call: Call): Answer {
        if (call.path != "/videoplayback") throw Refused(404, "not found")
        val t = Catalog.track(call.q("id")) ?: throw Refused(404, "no such stream")
        val (type, length) = when (call.q("itag")) {
            "1" -> "audio/wav" to wavLength(t)
            "160" -> "video/mp4" to video(t).size.toLong()
            else -> throw Refused(404, "no such format")
        }
        // A URL whose clen disagrees with the stream is refused, as a tampered signed URL would be.
        if (call.q("clen")?.toLongOrNull() != length) throw Refused(403, "clen does not match this stream")
        // Besides clen, this stub checks only expire, treating a missing value as expired, and
        // verifies no signature parameter. The real stream host also rejects a URL whose signature
        // does not match.
        if ((call.q("expire")?.toLongOrNull() ?: 0) < System.currentTimeMillis() / 1000) throw Refused(403, "expired")
        val range = call.header("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
        var from = 0L; var to = length - 1
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = (length - (b.toLongOrNull() ?: 0)).coerceAtLeast(0) else { from = a.toLong(); if (b.isNotEmpty()) to = minOf(b.toLong(), to) }
            if (from > to || from >= length) return Answer(416, null, -1, mapOf("Content-Range" to "bytes */$length"))
        }
        val headers = mutableMapOf("Accept-Ranges" to "bytes")
        if (range != null) headers["Content-Range"] = "bytes $from-$to/$length"
        return Answer(if (range != null) 206 else 200, type, to - from + 1, headers) { out ->
            if (type == "audio/wav") writeWav(t, from, to, out) else out.write(video(t), from.toInt(), (to - from + 1).toInt())
        }
    }
}

/** A minimal MP4: one H.264 baseline track, 1 frame/s, an I_PCM key frame of one colour every 30 s, skipped P frames between. */
object Mp4 {
    private class Bits {
        val out = ByteArrayOutputStream(); private var cur = 0; private var n = 0
        fun u(v: Int, bits: Int) { for (i in bits - 1 downTo 0) bit((v shr i) and 1) }
        fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
        fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(0, len - 1); u(x, len) }
        fun se(v: Int) = ue(if (v > 0) 2 * v - 1 else -2 * v)
        fun align() { while (n != 0) bit(0) }
        fun trailing(): ByteArray { bit(1); align(); return out.toByteArray() }
    }

    /** NAL unit with emulation prevention. */
    private fun nal(type: Int, ref: Int, rbsp: ByteArray): ByteArray {
        val o = ByteArrayOutputStream(); o.write((ref shl 5) or type); var zeros = 0
        for (b in rbsp) { val v = b.toInt() and 0xff; if (zeros >= 2 && v <= 3) { o.write(3); zeros = 0 }; o.write(v); zeros = if (v == 0) zeros + 1 else 0 }
        return o.toByteArray()
    }

    private const val MBW = Media.W / 16
    private const val MBH = Media.H / 16

    private val sps = nal(7, 3, Bits().apply {
        u(66, 8); u(0xC0, 8); u(21, 8); ue(0); ue(0); ue(2); ue(1); u(0, 1); ue(MBW - 1); ue(MBH - 1); u(1, 1); u(1, 1); u(0, 1); u(0, 1)
    }.trailing())
    private val pps = nal(8, 3, Bits().apply { ue(0); ue(0); u(0, 1); u(0, 1); ue(0); ue(0); ue(0); u(0, 1); u(0, 2); se(0); se(0); se(0); u(0, 1); u(0, 1); u(0, 1) }.trailing())

    private fun idr(c: Color, idrId: Int): ByteArray = nal(5, 3, Bits().apply {
        val y = (16 + (65.7 * c.red + 129.1 * c.green + 25.1 * c.blue) / 256).toInt()
        val cb = (128 + (-37.9 * c.red - 74.5 * c.green + 112.4 * c.blue) / 256).toInt()
        val cr = (128 + (112.4 * c.red - 94.2 * c.green - 18.2 * c.blue) / 256).toInt()
        ue(0); ue(7); ue(0); u(0, 4); ue(idrId); u(0, 1); u(0, 1); se(0)
        repeat(MBW * MBH) { ue(25); align(); repeat(256) { u(y, 8) }; repeat(64) { u(cb, 8) }; repeat(64) { u(cr, 8) } }
    }.trailing())

    private fun skipped(frameNum: Int): ByteArray = nal(1, 2, Bits().apply {
        ue(0); ue(5); ue(0); u(frameNum and 15, 4); u(0, 1); u(0, 1); u(0, 1); se(0); ue(MBW * MBH)
    }.trailing())

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return int(8 + body.size) + type.toByteArray() + body
    }
    private fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    private fun short(v: Int) = byteArrayOf((v ushr 8).toByte(), v.toByte())
    private fun ints(vararg v: Int) = v.fold(ByteArray(0)) { a, b -> a + int(b) }
    private val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)

    fun make(c: Color, seconds: Int): ByteArray {
        val keys2 = listOf(idr(c, 0), idr(c, 1))
        val samples = (0 until seconds).map { i ->
            val sinceKey = i % 30
            val unit = if (sinceKey == 0) keys2[i / 30 % 2] else skipped(sinceKey)
            int(unit.size) + unit
        }
        val ms = seconds * 1000
        val avcc = box("avcC", byteArrayOf(1, 66, 0xC0.toByte(), 21, 0xFF.toByte(), 0xE1.toByte()), short(sps.size), sps, byteArrayOf(1), short(pps.size), pps)
        val avc1 = box("avc1", ByteArray(6), short(1), ByteArray(16), short(Media.W), short(Media.H), ints(0x480000, 0x480000, 0),
            short(1), ByteArray(32), short(0x18), short(0xFFFF), avcc)
        val keys = samples.indices.filter { it % 30 == 0 }.map { it + 1 }
        fun moov(offset: Int) = box("moov",
            box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000), short(0x100), ByteArray(10), matrix, ByteArray(24), int(2)),
            box("trak",
                box("tkhd", ints(3, 0, 0, 1, 0, ms), ByteArray(8), ints(0, 0), matrix, ints(Media.W shl 16, Media.H shl 16)),
                box("mdia",
                    box("mdhd", ints(0, 0, 0, 1000, ms), short(0x55C4), short(0)),
                    box("hdlr", ints(0, 0), "vide".toByteArray(), ByteArray(12), "VideoHandler\u0000".toByteArray()),
                    box("minf",
                        box("vmhd", ints(1), ByteArray(8)),
                        box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))),
                        box("stbl",
                            box("stsd", ints(0, 1), avc1),
                            box("stts", ints(0, 1, seconds, 1000)),
                            box("stss", ints(0, keys.size, *keys.toIntArray())),
                            box("stsc", ints(0, 1, 1, seconds, 1)),
                            box("stsz", ints(0, 0, seconds, *samples.map { it.size }.toIntArray())),
                            box("stco", ints(0, 1, offset)))))))
        val ftyp = box("ftyp", "isom".toByteArray(), int(512), "isomiso2avc1mp41".toByteArray())
        val moovSize = moov(0).size
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(ftyp); write(moov(ftyp.size + moovSize + 8))
            writeInt(8 + samples.sumOf { it.size }); write("mdat".toByteArray()); samples.forEach { write(it) }
        }
        return out.toByteArray()
    }
}
