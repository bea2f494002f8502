/*
 * Builds the player's audio sink: a default sink that passes PCM through the meter and then the
 * club filter, wrapped in MeteredAudioSink and published through the shared ref for other code.
 */
package app.pulso.player

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import kotlin.jvm.internal.Ref

internal class MeteredRenderersFactory(
    service: PlaybackService,
    private val meter: PcmMeter,
    private val clubFilter: ClubFilterProcessor,
    private val meteredSink: Ref.ObjectRef<MeteredAudioSink>
) : DefaultRenderersFactory(service) {

    /**
     * Float output is fixed off and output playback parameters on, whatever the arguments ask;
     * each build overwrites the ref.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioOutputPlaybackParameters: Boolean
    ): AudioSink = DefaultAudioSink.Builder(context)
        .setEnableFloatOutput(false)
        .setEnableAudioOutputPlaybackParameters(true)
        .setAudioProcessors(
            arrayOf<AudioProcessor>(
                meter,
                clubFilter
            )
        )
        .build()
        .let { MeteredAudioSink(it, meter) }
        .also { meteredSink.element = it }
}
