/*
 * Media3 audio processor that accepts only 16-bit PCM and copies every buffer to output unchanged.
 * While copying, it reads the samples to build an `AudioFrame` every rate/50 frames (20 ms). Each
 * frame holds RMS energy, the `BassBand` reading, optional Goertzel bins, a timestamp and the
 * latest onset. Frames go out through the volatile `frame` and into `audibleFrames` keyed by time,
 * so another thread can look one up by `audibleTimeUs`. `originUs` is taken from `inputTimeUs` on
 * the first buffer after a flush, so it should be set by then.
 */
package app.pulso.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Passes decoded PCM through unchanged while publishing per-frame energy, bass,
 * band and onset values.
 */
class PcmMeter : BaseAudioProcessor() {
    /**
     * Sum of squares over all channels since the last frame; `samples` counts frames, not
     * individual samples.
     */
    private var sum = 0.0
    private var samples = 0
    /**
     * At 48 kHz a 20 ms block is 960 frames, so only its first 512 mono values reach `bin`.
     */
    private val window = DoubleArray(512)
    private var windowSize = 0
    private var bassBand: BassBand? = null
    /**
     * Timestamps are `originUs` plus elapsed frames × 1e6 / rate.
     */
    private var originUs: Long? = null
    private var processedFrames = 0L
    @Volatile var inputTimeUs = 0L
    @Volatile var audibleTimeUs = Long.MIN_VALUE
    private val audibleFrames = AudibleFrames()
    private val onset = OrbitOnset()
    /**
     * Kept across frames until the next onset replaces them.
     */
    private var hitUs = Long.MIN_VALUE
    private var hitStrength = 0f
    private val silence = AudioFrame(FloatArray(20), 0f)

    /**
     * Frame at the audible position, looked up 15 ms ahead first. Falls back to the
     * latest frame, or to silence when that frame carries no level.
     */
    fun audibleFrame(): AudioFrame =
        audibleFrames.at(audibleTimeUs + 15_000L)
            ?: audibleFrames.at(audibleTimeUs)
            ?: frame.takeIf { it.energy > 0f || it.bass > 0f }
            ?: silence

    /**
     * Replaced with a new object per block, never mutated, so readers on other threads see whole
     * frames.
     */
    @Volatile
    var frame = AudioFrame(FloatArray(20), 0f)

    // Goertzel magnitudes for twenty log-spaced bands starting at 55 Hz, taken over
    // the Hann-windowed mono samples.
    private fun bin(rate: Int, bins: FloatArray) {
        // When skipped, `bins` stays all zeros.
        if (!AudioLevels.visible || AudioLevels.energyOnly || windowSize <= 1) return
        for (bin in bins.indices) {
            // Bin 0 is 55 Hz, bin 13 is 55·2⁵ = 1760 Hz and bin 19 is about 8.7 kHz.
            val hz = 55.0 * 2.0.pow(bin / 2.6)
            val k = 2.0 * Math.PI * hz / rate
            val c = 2.0 * Math.cos(k)
            var q1 = 0.0
            var q2 = 0.0
            for (i in 0 until windowSize) {
                val ph = Math.PI * 2.0 * i / (windowSize - 1)
                val hann = .5 - .5 * Math.cos(ph)
                val q0 = window[i] * hann + c * q1 - q2
                q2 = q1; q1 = q0
            }
            // Magnitude is divided by the window length, then log-scaled so that 0.1 maps to 1 (ln
            // 9/ln 9); anything higher clamps to 1.
            bins[bin] = (sqrt((q1 * q1 + q2 * q2 - c * q1 * q2)
                .coerceAtLeast(0.0)) / windowSize).let { ln(1.0 + 80.0 * it) / ln(9.0) }
                .toFloat().coerceIn(0f, 1f)
        }
    }

    /**
     * Returning NOT_SET marks the processor inactive, so Media3 bypasses it for other encodings.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET

    override fun onFlush() {
        bassBand = null; sum = 0.0; samples = 0; windowSize = 0; originUs = null
        processedFrames = 0L; audibleTimeUs = Long.MIN_VALUE; audibleFrames.clear()
        onset.reset(); hitUs = Long.MIN_VALUE; hitStrength = 0f
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!inputBuffer.hasRemaining()) return
        // The duplicate is read so that `inputBuffer`'s position stays put for the pass-through
        // copy below.
        val b = inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val ch = inputAudioFormat.channelCount.coerceAtLeast(1)
        val rate = inputAudioFormat.sampleRate.coerceAtLeast(8_000)
        if (originUs == null) originUs = inputTimeUs
        // Counted before the loop consumes `b`; trailing bytes short of a whole frame are not
        // counted.
        val bufferFrames = b.remaining() / (ch * 2)
        var sampleFrame = 0L
        // While hidden, analysis state is dropped, but `processedFrames` still advances so later
        // timestamps stay aligned.
        if (!AudioLevels.visible) {
            bassBand = null; sum = 0.0; samples = 0; windowSize = 0
            onset.reset(); hitUs = Long.MIN_VALUE; hitStrength = 0f
        } else {
            val band = bassBand ?: BassBand(rate, ch).also { bassBand = it }
            while (b.remaining() >= ch * 2) {
                var mono = 0.0
                for (i in 0 until ch) {
                    val v = b.short / 32_768.0
                    band.sample(v, i); sum += v * v; mono += v
                }
                if (windowSize < window.size) window[windowSize++] = mono / ch
                samples++; sampleFrame++
                if (samples >= rate / 50) {
                    // A fresh array each time, since the published frame keeps a reference to it.
                    val bins = FloatArray(20)
                    if (AudioLevels.visible && !AudioLevels.energyOnly) {
                        bin(rate, bins)
                    } // Keep energy/bass available even when detail is paused.
                    // Example: rate 48000, processedFrames 96000, sampleFrame 960 gives origin +
                    // 2,020,000 µs. Multiplying before dividing keeps Long precision.
                    val frameUs = originUs!! + (processedFrames + sampleFrame) * 1_000_000L / rate
                    val rms = sqrt(sum / (samples * ch))
                    // Scale the RMS level into 0..1.
                    val energy = (rms * 3.0).toFloat().coerceIn(0f, 1f)
                    val bassLevel = band.read()
                    // Remember the stamp and strength of the latest onset.
                    val flux = onset.update(bassLevel, energy, frameUs / 1_000L)
                    if (flux > 0f) { hitUs = frameUs; hitStrength = flux }
                    frame = AudioFrame(bins, energy, bassLevel, frameUs, hitUs, hitStrength)
                    audibleFrames.add(frameUs, frame); AudioLevels.analyzedBuffers++
                    samples = 0; sum = 0.0; windowSize = 0
                }
            }
        }
        processedFrames += bufferFrames
        // Pass PCM through byte-for-byte.
        replaceOutputBuffer(inputBuffer.remaining()).apply {
            // `put` advances `inputBuffer` to its limit, which tells Media3 the input was
            // consumed; `flip` readies the output for reading.
            put(inputBuffer); flip()
        }
    }
}
