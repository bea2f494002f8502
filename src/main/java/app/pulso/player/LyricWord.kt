package app.pulso.player

/** Una palabra con su instante; [end] = fin de palabra, o null si no se conoce. */
data class LyricWord(
    val text: String,
    val start: Long,
    val end: Long? = null,
)
