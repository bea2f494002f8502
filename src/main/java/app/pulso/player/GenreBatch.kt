package app.pulso.player

/**
 * pedazo de pistas de UN género, con el momento en que se trajo (`fetchedAt`).
 */
data class GenreBatch(
    val tracks: List<CatalogTrack>,
    val fetchedAt: Long,
    /** true si el batch salió de la caché. */
    val fromCache: Boolean = false,
    val chartAvailable: Boolean = false,
)
