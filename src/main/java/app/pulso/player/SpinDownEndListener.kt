/*
 * Finishes a spin-down animation only when it ended without being cancelled. It clears the braking
 * flag, resets the spin progress, and pauses the controller at normal speed, pitch and volume. It
 * then redraws and refreshes playback. The shared BooleanRef is set in onAnimationCancel, which
 * Android calls before onAnimationEnd.
 */
package app.pulso.player

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.media3.common.PlaybackParameters
import kotlin.jvm.internal.Ref

class SpinDownEndListener(
    private val cancelled: Ref.BooleanRef,
    private val activity: MainActivity,
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator) {
                       cancelled.element = true
                   }

    override fun onAnimationEnd(animation: Animator) {
                       if (!cancelled.element) {
                           activity.vinylBraking = false
                           ClubAudioState.vinylSpinProgress = 0f
                           activity.controller?.let { p ->
                               p.pause()
                               p.playbackParameters = PlaybackParameters(1f, 1f)
                               p.volume = 1f
                           }
                           activity.mechanical?.invalidate()
                           activity.updatePlayback()
                       }
                   }
}
