/*
 * Holds volatile flags and a spin value shared between the UI and audio code; for example, the
 * filter reads bolicheFilterEnabled once per buffer.
 */
package app.pulso.player

object ClubAudioState {
    @Volatile var bolicheFilterEnabled = false
    @Volatile var previaModeEnabled = false
    @Volatile var vinylBrakeEnabled = true
    @Volatile var vinylSpinProgress = 0f
}
