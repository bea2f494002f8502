/*
 * Locks a drag to one axis once slop is exceeded, until reset().
 */
package app.pulso.player

import kotlin.math.abs
import kotlin.math.max

internal class CarouselGesture(private val slop: Int) {
  var axis = 0
    private set
  fun reset() { axis = 0 }
  fun update(dx: Float, dy: Float): Int {
    // dx=30, dy=20 gives 1 since 30 > 28; dx=20, dy=15 gives -1.
    if (axis == 0 && max(abs(dx), abs(dy)) > slop) axis = if (abs(dx) > abs(dy) * 1.4f) 1 else -1
    return axis
  }
}
