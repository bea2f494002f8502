/*
 * A genre with an id, a title and a list of query strings.
 */
package app.pulso.player

data class MusicGenre(
    val id: String,
    val title: String,
    val queries: List<String>,
)
