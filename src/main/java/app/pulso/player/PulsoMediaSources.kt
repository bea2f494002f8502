/*
 * Chooses how each media item is loaded. Ordinary URIs use a default factory over OfflineStore's
 * upstream. YouTube URIs are resolved through the Library entry with the same media id and rebuilt
 * as progressive sources, one per role. A video item merges a video source with an audio source.
 * Each source reads through OfflineStore with a cache key built from the entry id, the role and
 * any quality.
 */
package app.pulso.player

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

@OptIn(UnstableApi::class)
class PulsoMediaSources(private val context: Context) : MediaSource.Factory {
    private val normal = DefaultMediaSourceFactory(OfflineStore.upstream(context, true))

    /**
     * These settings are forwarded to the default factory alone.
     */
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = apply { normal.setDrmSessionManagerProvider(provider) }
    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = apply { normal.setLoadErrorHandlingPolicy(policy) }
    override fun getSupportedTypes(): IntArray = normal.supportedTypes

    override fun createMediaSource(item: MediaItem): MediaSource {
        val local = item.localConfiguration!!
        if (!YouTubeGateway.isYouTube(local.uri.toString())) return normal.createMediaSource(item)
        // A YouTube item whose media id has no Library entry cannot be played and throws here.
        val entry = Library(context).entries().firstOrNull { it.id == item.mediaId }
            ?: throw IllegalStateException("Elemento no encontrado")
        val offlineMode = Library(context).prefs.getBoolean("offline", false)
        val role = local.uri.getQueryParameter("pulso_role")
        // A missing pulso_role parameter, or any value other than video, yields an audio-only
        // source.
        if (role != "video") return sourceFor(offlineMode, entry, item, "audio")
        // Video items play a separate video stream merged with its audio stream
        return MergingMediaSource(true,
            sourceFor(offlineMode, entry, item, "video"),
            sourceFor(offlineMode, entry, item, "audio"))
    }

    private fun sourceFor(
        offlineMode: Boolean,
        entry: LibraryEntry,
        item: MediaItem,
        role: String,
    ): MediaSource {
        // A role counts as complete in offline mode or once OfflineStore reports its download as
        // finished. Complete sources never get a quality override.
        val complete = offlineMode || OfflineStore.completed(context, entry.id, role)
        val quality = if (role == "video" && !complete) Library(context).prefs.getInt("videoQuality", 0) else 0
        val uri = Uri.parse(OfflineStore.uri(entry, role)).buildUpon().apply {
            if (quality > 0) appendQueryParameter("pulso_quality", quality.toString())
        }.build()
        // With videoQuality 480 the key is id:video:q480 and the URI gets pulso_quality=480. With
        // 720 the URI gets the parameter but the key stays id:video, and 0 also gives id:video.
        // Audio is always id:audio.
        val cacheKey = entry.id + ":" + role + if (quality > 0 && quality != 720) ":q$quality" else ""
        val adaptedItem = item.buildUpon()
            .setUri(uri)
            .setCustomCacheKey(cacheKey)
            .build()
        return ProgressiveMediaSource.Factory(OfflineStore.playbackFactory(context, complete))
            .createMediaSource(adaptedItem)
    }
}
