/*
 * Rotation, scale, shift and depth for one cover; NEUTRAL leaves it untransformed.
 */
package app.pulso.player

internal data class CarouselCoverPose(
  val rotationY: Float = 0f,
  val scaleX: Float = 1f,
  val scaleY: Float = 1f,
  val translationX: Float = 0f,
  val depth: Float = 0f
) { companion object { val NEUTRAL = CarouselCoverPose() } }
