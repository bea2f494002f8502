/*
 * Immutable result of a recommendation load: the tracks and a caption.
 */
package app.pulso.player

data class RecommendationBatch(
    val tracks: List<CatalogTrack>,
    val caption: String,
)
