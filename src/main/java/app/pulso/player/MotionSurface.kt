/*
 * Lets a view receive the tilt offsets MotionSheen sends while it is shown.
 */
package app.pulso.player

import android.view.View

interface MotionSurface {
    val surface: View
    fun onTilt(x: Float, y: Float)
}
