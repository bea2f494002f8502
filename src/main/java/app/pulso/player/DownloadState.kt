/*
 * Immutable progress for one id; the defaults mean not started, not active, fraction 0.
 */
package app.pulso.player

internal data class DownloadState(
    val active: Boolean = false,
    val complete: Boolean = false,
    val failed: Boolean = false,
    val fraction: Float = 0f,
    val unknown: Boolean = false,
    val waiting: Boolean = false,
)
