/*
 * Volatile fields that share the latest audio frame and analysis flags between threads.
 */
package app.pulso.player

object AudioLevels {
    @Volatile var frame = AudioFrame(FloatArray(20), 0f)
    @Volatile var energyOnly = false
    @Volatile var visible = false
    @Volatile var analyzedBuffers = 0L
}
