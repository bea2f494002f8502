/*
 * Immutable value pairing a stream URL with its pixel height.
 */
package app.pulso.player

data class VideoVariant(val height: Int, val url: String)
