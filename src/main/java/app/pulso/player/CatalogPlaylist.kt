/*
 * Named playlist holding its tracks; radioSnapshot is a flag that defaults to false.
 */
package app.pulso.player

data class CatalogPlaylist(
  val url: String,
  val title: String,
  val tracks: List<CatalogTrack>,
  val radioSnapshot: Boolean = false,
)
