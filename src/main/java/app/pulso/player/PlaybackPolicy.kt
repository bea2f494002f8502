package app.pulso.player

/**
 * Pure playback decision from the available sources, the listening mode and the
 * network state.
 */
object PlaybackPolicy {
    fun choose(
        s: SourceOptions,
        mode: ListeningMode,
        metered: Boolean,
        offline: Boolean,
    ): PlaybackChoice {
        // AUTO on a metered network takes the audio path.
        val wantAudio = mode == ListeningMode.AUDIO || (mode == ListeningMode.AUTO && metered)
        if (wantAudio) {
            s.localAudio?.let { return PlaybackChoice.Ready(it, true, true) }
            // A downloaded video can stand in as an audio-only source.
            s.localVideo?.let { return PlaybackChoice.Ready(it, true, true) }
            // Offline never falls through to a streaming source.
            if (offline) return PlaybackChoice.Unavailable("No hay una descarga disponible para escuchar sin conexión.")
            return s.audio?.let { PlaybackChoice.Ready(it, true, false) }
                ?: PlaybackChoice.Unavailable("Este elemento no tiene una fuente de solo audio. Añádela o elige Videoclip para usar datos de video.")
        }

        s.localVideo?.let { return PlaybackChoice.Ready(it, false, true) }
        // Streaming video is used only when online; a download always wins first.
        if (!offline) s.video?.let { return PlaybackChoice.Ready(it, false, false) }

        // AUTO falls back to audio when no usable video source exists.
        if (mode == ListeningMode.AUTO) {
            s.localAudio?.let { return PlaybackChoice.Ready(it, true, true) }
            if (!offline) s.audio?.let { return PlaybackChoice.Ready(it, true, false) }
        }
        // The message depends on offline because an offline listener can still switch to audio.
        return PlaybackChoice.Unavailable(
            if (offline) "No hay un videoclip descargado. Prueba Solo audio."
            else "Este elemento no tiene videoclip.",
        )
    }
}
