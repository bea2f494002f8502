package app.pulso.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import java.nio.ByteBuffer

/**
 * A transparent media3 sink decorator.
 *
 * Forwards everything to [delegate] and records the input and audible
 * timestamps in [meter].
 */
@OptIn(UnstableApi::class)
internal class MeteredAudioSink(
    private val delegate: AudioSink,
    private val meter: PcmMeter,
) : ForwardingAudioSink(delegate) {
    @Throws(AudioSink.InitializationException::class, AudioSink.WriteException::class)
    override fun handleBuffer(
        buffer: ByteBuffer,
        presentationTimeUs: Long,
        encodedAccessUnitCount: Int,
    ): Boolean {
        // Recorded before delegating, so it is set even when the sink refuses the buffer and it is
        // offered again.
        meter.inputTimeUs = presentationTimeUs
        return delegate.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
    }

    override fun getCurrentPositionUs(sourceEnded: Boolean): Long {
        val current = delegate.getCurrentPositionUs(sourceEnded)
        // A missing or negative position keeps the last value in the meter rather than overwriting
        // it.
        if (current != AudioSink.CURRENT_POSITION_NOT_SET && current >= 0L) {
            meter.audibleTimeUs = current
        }
        return current
    }

    /** Refreshes the audible time from the sink and returns the meter's value. */
    fun syncAudibleTime(sourceEnded: Boolean = false): Long {
        val current = delegate.getCurrentPositionUs(sourceEnded)
        if (current != AudioSink.CURRENT_POSITION_NOT_SET && current >= 0L) {
            meter.audibleTimeUs = current
        }
        // May be the last known position when the sink currently reports none.
        return meter.audibleTimeUs
    }

}
