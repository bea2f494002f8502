/*
 * Implements a Media3 audio processor that gives 16-bit mono or stereo PCM a gradual low-pass club
 * sound while ClubAudioState.bolicheFilterEnabled is set. Each frame moves currentMix toward 1 or
 * 0. That mix sets both the filter cutoff and the dry/wet blend, so toggling the flag sweeps the
 * sound rather than switching it. Per-channel filter state lives in fields that flush and reset
 * clear.
 */
package app.pulso.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh

class ClubFilterProcessor : BaseAudioProcessor() {
    private var lowL = 0.0; private var bandL = 0.0; private var lowR = 0.0; private var bandR = 0.0
    private var subL = 0.0; private var subR = 0.0; internal var currentMix = 0.0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Returning NOT_SET marks the processor inactive, so other encodings or channel counts
        // bypass it.
        return if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount !in 1..2) AudioProcessor.AudioFormat.NOT_SET else inputAudioFormat
    }

    /**
     * While the filter stays enabled, a flush keeps currentMix, so a seek does not restart the
     * fade-in.
     */
    override fun onFlush() { lowL = 0.0; bandL = 0.0; lowR = 0.0; bandR = 0.0; subL = 0.0; subR = 0.0; if (!ClubAudioState.bolicheFilterEnabled) currentMix = 0.0 }
    override fun onReset() { onFlush(); currentMix = 0.0 }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytes = inputBuffer.remaining(); if (bytes == 0) return
        val enabled = ClubAudioState.bolicheFilterEnabled
        // Once fully faded out, buffers are copied unchanged and the filter math is skipped.
        if (!enabled && currentMix < 0.0008) {
            currentMix = 0.0
            replaceOutputBuffer(bytes).apply { put(inputBuffer); flip() }
            return
        }
        val channels = inputAudioFormat.channelCount.coerceIn(1, 2)
        val sampleRate = inputAudioFormat.sampleRate.coerceAtLeast(8_000).toDouble()
        val output = replaceOutputBuffer(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val input = inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
        // Fade the filter in and out instead of switching abruptly
        val step = if (enabled) 1.0 / (0.14 * sampleRate) else -1.0 / (0.21 * sampleRate)
        // This is the one-pole coefficient for a 230 Hz smoother. At 44100 Hz it is about 722.6 /
        // 44822.6 ≈ 0.0161.
        val sub = (Math.PI * 230.0 / (sampleRate + Math.PI * 230.0)).coerceIn(0.002, 0.150)
        // State-variable low-pass plus a one-pole sub smoother, crossfaded with the dry signal by currentMix
        while (input.remaining() >= channels * 2) {
            currentMix = (currentMix + step).coerceIn(0.0, 1.0)
            val curve = currentMix.pow(0.75)
            // The cutoff moves exponentially from 14000 Hz at mix 0 to 240 Hz at mix 1. At mix 0.5
            // the curve value is about 0.595, which gives roughly 1250 Hz.
            val cutoff = 14_000.0 * (240.0 / 14_000.0).pow(curve)
            // Clamping f keeps the state-variable filter coefficient in a bounded range at every
            // sample rate.
            val f = (2.0 * sin(PI * (cutoff / sampleRate).coerceIn(0.002, 0.42))).coerceIn(0.010, 0.820)
            // q is 0.58 at both ends of the fade and dips to 0.40 at mix 0.5.
            val q = (0.58 - 0.18 * sin(PI * currentMix)).coerceIn(0.36, 0.75)
            // Samples are signed 16-bit little-endian, interleaved left then right, and scaled
            // into about -1 to 1.
            val dry0 = input.short / 32768.0
            lowL += f * bandL; val high0 = dry0 - lowL - q * bandL; bandL += f * high0
            // tanh soft-clips the boosted low and sub blend so the wet signal stays within ±1.
            subL += sub * (lowL - subL); val wet0 = tanh((0.88 * lowL + 0.42 * subL) * 1.18)
            output.putShort(((1.0 - currentMix) * dry0 + currentMix * wet0).let { (it * 32767.0).roundToInt().coerceIn(-32768, 32767).toShort() })
            if (channels == 2) {
                val dry1 = input.short / 32768.0
                lowR += f * bandR; val high1 = dry1 - lowR - q * bandR; bandR += f * high1
                subR += sub * (lowR - subR); val wet1 = tanh((0.88 * lowR + 0.42 * subR) * 1.18)
                // The right channel uses its own state but shares this frame's cutoff, q and mix,
                // so both channels sweep together.
                output.putShort((((1.0 - currentMix) * dry1 + currentMix * wet1) * 32767.0).roundToInt().coerceIn(-32768, 32767).toShort())
            }
        }
        output.flip()
    }
}
