/*
 * One playlist entry: title, subtitle used as artist, duration in seconds.
 */
package app.pulso.player

data class SpotifySong(val title: String, val artist: String, val duration: Long)
