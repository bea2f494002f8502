/*
 * Start and end of a highlight window, and whether it applies.
 */
package app.pulso.player

data class PreviaWindow(
    val startMs: Long,
    val endMs: Long,
    val active: Boolean,
)
