package app.pulso.player

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Tempo and beat phase estimated from an envelope-rate level stripe.
 * Autocorrelation of the onset flux fixes the tempo, and a least-squares fit
 * over the strong transients refines the phase (and the period, when it agrees
 * with the autocorrelation).
 *
 * @property bpm estimated tempo in beats/minute of the timestamps the estimator
 *   was fed.
 * @property phaseMs timestamp of a beat near the start of the analysed window;
 *   every beat is `phaseMs + n * period`.
 * @property confidence peak normalised autocorrelation.
 */
data class BeatGrid(val bpm: Float, val phaseMs: Long, val confidence: Float) {
  /** beat period in milliseconds */
  val period: Double get() = 60_000.0 / bpm

  companion object {
    /**
     * Minimum normalised autocorrelation to believe the detector found a rhythm
     * at all.  Below this estimate returns null.
     */
    private const val MinPeakConfidence = 0.42
    private const val MinBpm = 65.0
    private const val MaxBpm = 180.0
    private const val TransientFraction = 0.30
    private const val MinTransientSpacing = 0.45

    /**
     * estimate the beat grid from a tap stripe: [levels] holds one level sample
     * per [stepMs], and sample 0 sits at [startMs].
     */
    fun estimate(
      levels: FloatArray,
      startMs: Long = 0L,
      stepMs: Int = 20,
    ): BeatGrid? {
      // ~8 s floor at the default step: tempo resolution comes from the
      // autocorrelation lag detail.
      if (levels.size < 400) return null

      // Only the *upward* motion of the envelope is kept: a rhythm is its
      // attacks, so the flux curve is beat-shaped even where the envelope is not —
      // the standard onset-detection move.
      val flux = DoubleArray(levels.size)
      for (i in 1 until levels.size) flux[i] = max(0.0, levels[i].toDouble() - levels[i - 1])

      val mean = flux.average()
      if (mean < 0.0005) return null  // almost no upward motion: silence or a flat envelope

      var bestLag = 0
      var bestValue = 0.0
      val peaks = HashMap<Int, Double>()
      // At the default 20 ms step the lag range is 17..46 samples, i.e. beat periods of 340..920
      // ms.
      val minLag = ceil(60_000.0 / (stepMs * MaxBpm)).toInt()
      val maxLag = floor(60_000.0 / (stepMs * MinBpm)).toInt()
      for (lag in minLag..maxLag) {
        var correlation = 0.0
        var left = 0.0
        var right = 0.0
        for (i in lag until flux.size) {
          val currentDelta = flux[i] - mean
          val delayedDelta = flux[i - lag] - mean
          correlation += currentDelta * delayedDelta
          left += currentDelta * currentDelta
          right += delayedDelta * delayedDelta
        }
        // This normalisation keeps values within -1..1, and the floor avoids dividing by zero on a
        // constant stretch.
        val normalised = correlation / sqrt(left * right).coerceAtLeast(1e-10)
        peaks[lag] = normalised
        // strict comparison: on ties the smallest lag is kept
        if (normalised > bestValue) {
          bestValue = normalised
          bestLag = lag
        }
      }
      // bestLag stays 0 only when no lag in the range correlated positively.
      if (bestValue < MinPeakConfidence || bestLag == 0) return null

      // parabolic interpolation around the best lag for sub-sample resolution
      val left = peaks[bestLag - 1] ?: bestValue
      val right = peaks[bestLag + 1] ?: bestValue
      val denominator = left - 2.0 * bestValue + right
      // The clamp keeps the interpolated period within half a sample of the winning lag.
      val offset = if (abs(denominator) > 1e-5) {
        (0.5 * (left - right) / denominator).coerceIn(-0.5, 0.5)
      } else {
        0.0
      }
      var periodInSamples = bestLag + offset
      val threshold = TransientFraction * flux.max()
      val transients = ArrayList<Int>()
      // Transients are local maxima of at least 30% of the flux peak, and on a flat top the last
      // sample is taken. A later peak within 0.45 period of the last accepted one is dropped even
      // if it is larger.
      for (index in 1 until flux.lastIndex) {
        if (flux[index] < threshold ||
          flux[index] < flux[index - 1] ||
          flux[index] <= flux[index + 1]
        ) continue
        if (transients.isNotEmpty() &&
          index - transients.last() <= MinTransientSpacing * periodInSamples
        ) continue
        transients.add(index)
      }

      // With no transients the phase falls back to sample 0, i.e. startMs.
      var computedPhase = transients.firstOrNull()?.toDouble() ?: 0.0
      // With fewer than eight transients, the autocorrelation period and the first-transient phase
      // are kept unrefined.
      if (transients.size >= 8) {
        val origin = transients.first()
        // Each transient gets the nearest whole beat number, counted from the first transient.
        val beatIndices = transients.map { Math.rint((it - origin) / periodInSamples) }
        val meanBeat = beatIndices.average()
        val meanPosition = transients.average()
        var variance = 0.0
        for (beat in beatIndices) variance += (beat - meanBeat) * (beat - meanBeat)
        if (variance > 0.0) {
          var covariance = 0.0
          for (i in transients.indices) {
            covariance += (beatIndices[i] - meanBeat) * (transients[i] - meanPosition)
          }
          val refinedPeriod = covariance / variance
          val refinedPhase = meanPosition - refinedPeriod * meanBeat
          val residuals = transients.indices.map {
            abs(transients[it] - (refinedPhase + beatIndices[it] * refinedPeriod))
          }.sorted()
          // For an even count this takes the upper of the two middle residuals.
          val median = residuals[residuals.size / 2]
          // local evidence may translate the phase grid, but must not materially
          // change tempo from the global autocorrelation; noisy windows keep the
          // coarse estimate instead of overfitting onset jitter.
          if (abs(refinedPeriod - periodInSamples) < 0.04 * periodInSamples &&
            median < 0.10 * periodInSamples
          ) {
            periodInSamples = refinedPeriod
            computedPhase = refinedPhase
          }
        }
      }
      // Example: 25 samples at 20 ms is 500 ms, giving 120 bpm.
      val bpm = 60_000.0 / (stepMs * periodInSamples)
      val phaseMs = startMs + (computedPhase * stepMs).roundToLong()
      // Confidence is the autocorrelation peak and is not changed by the refinement.
      return BeatGrid(bpm.toFloat(), phaseMs, bestValue.toFloat())
    }
  }
}
