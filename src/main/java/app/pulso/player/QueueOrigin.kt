/*
 * String constants for an origin key and its two values.
 */
package app.pulso.player

object QueueOrigin {
    const val KEY = "pulso.queue.origin"
    const val EXPLICIT = "explicit"
    const val RADIO = "radio"
}
