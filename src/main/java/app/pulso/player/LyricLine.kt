package app.pulso.player

/** Una línea de la letra con su inicio, su fin opcional y sus palabras. */
data class LyricLine(
    val text: String,
    val start: Long,                       // instante de arranque
    val end: Long? = null,                 // instante de fin de la línea; null si no se conoce
    val words: List<LyricWord> = emptyList(),
)
