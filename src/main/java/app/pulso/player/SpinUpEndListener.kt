/*
 * Finishes a spin-up animation without pausing. When the animation was not cancelled, it resets
 * the spin progress, restores normal speed, pitch and volume, then redraws and refreshes playback.
 */
package app.pulso.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.media3.common.PlaybackParameters
import kotlin.jvm.internal.Ref

class SpinUpEndListener(
    private val cancelled: Ref.BooleanRef,
    private val activity: MainActivity,
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
                        cancelled.element = true
                    }

    override fun onAnimationEnd(animation: Animator) {
                        // Cancellation sets the flag before onAnimationEnd runs, so a cancelled
                        // spin-up leaves speed and volume where the animation left them.
                        if (!cancelled.element) {
                            ClubAudioState.vinylSpinProgress = 0f
                            activity.controller?.let { p ->
                                p.playbackParameters = PlaybackParameters(1f, 1f)
                                p.volume = 1f
                            }
                            activity.mechanical?.invalidate()
                            activity.updatePlayback()
                        }
                    }
}
