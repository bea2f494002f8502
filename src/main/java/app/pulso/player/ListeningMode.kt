/*
 * Declares the three listening modes, AUTO, AUDIO and VIDEO, as enum constants.
 */
package app.pulso.player

enum class ListeningMode { AUTO, AUDIO, VIDEO }
