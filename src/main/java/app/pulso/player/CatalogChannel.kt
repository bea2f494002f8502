/*
 * Channel record holding page url, display name, verification flag and avatar reference.
 */
package app.pulso.player

data class CatalogChannel(
  val url: String,
  val name: String,
  val verified: Boolean = false,
  val avatar: String = "",
)
