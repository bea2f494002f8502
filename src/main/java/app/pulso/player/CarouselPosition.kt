/*
 * Tracks a wrapping carousel scroll as a first-item index plus a sub-stride offset; move() shifts
 * both, and index() maps pool slots onto items.
 */
package app.pulso.player

import kotlin.math.ceil
import kotlin.math.floor

internal class CarouselPosition(private val count: Int, private val stride: Int) {
  var offset = 0f
    private set
  var first = (count - 1).coerceAtLeast(0)
    private set

  init { require(count >= 0 && stride > 0) }

  fun poolSize(viewport: Int): Int =
    if (count <= 1) count else ceil(viewport.coerceAtLeast(0) / stride.toDouble()).toInt() + 3

  fun index(slot: Int): Int = Math.floorMod(first + slot, count)

  fun move(delta: Float): Int {
    if (count <= 1) return 0
    val shifted = offset + delta
    val steps = floor(shifted / stride).toInt()
    // With stride 100, offset 30 and delta -50: floor(-0.2) is -1 step, and offset becomes 80,
    // staying within [0, stride).
    offset = shifted - steps * stride
    first = Math.floorMod(first + steps, count)
    return steps
  }
}
