package io.melredor.mobile.voice

import kotlin.math.max
import kotlin.math.min

/**
 * Small VAD state machine used by native recorders.
 *
 * Native code supplies microphone levels and monotonic elapsed time. This
 * class owns the policy for ignoring the first 150 ms, learning a noise
 * floor, requiring sustained speech before arming endpointing, and emitting a
 * terminal state.
 */
class VoiceActivityDetector {
  private var maxDurationMs = 10000.0
  private var silenceMs = 1200.0
  private var minSpeechMs = 200.0
  private var thresholdDb = -45.0
  private var noiseFloorDb = -60.0
  private var hasNoiseFloor = false
  private var runMs = 0.0
  private var quietRunMs = 0.0
  private var lastLoudMs = 0.0
  var speechMs = 0.0
    private set
  var speechStarted = false
    private set

  /** Start a new window. Tunables are clamped to lower bounds. */
  fun reset(maxDurationMs: Double, silenceMs: Double, minSpeechMs: Double, thresholdDb: Double) {
    this.maxDurationMs = maxOf(1_000.0, maxDurationMs)
    this.silenceMs = maxOf(300.0, silenceMs)
    this.minSpeechMs = maxOf(50.0, minSpeechMs)
    this.thresholdDb = thresholdDb
    noiseFloorDb = -60.0
    hasNoiseFloor = false
    runMs = 0.0
    quietRunMs = 0.0
    lastLoudMs = 0.0
    speechMs = 0.0
    speechStarted = false
  }

  /**
   * Feed one sample.
   *
   * @param levelDb Microphone level normalized to a decibel-like range. Values
   *   outside [-100, 0] are clamped.
   * @param elapsedMs Milliseconds since the current window opened. Must be
   *   monotonic and must not restart inside a window.
   * @return `"speech"` or `"no_speech"` once the window ends; `null` while the
   *   window is still active.
   */
  fun step(levelDb: Double, elapsedMs: Double): String? {
    // Checked first, so every call at or past the limit returns the terminal state again, even
    // during lead-in or calibration.
    if (elapsedMs >= maxDurationMs) return if (speechStarted) "speech" else "no_speech"
    // Ignore the acoustic start/open transient instead of learning a false floor.
    if (elapsedMs < IGNORE_LEAD_MS) return null

    val normalizedLevel = levelDb.coerceIn(-100.0, 0.0)
    if (elapsedMs < CALIBRATE_UNTIL_MS) {
      // Calibration keeps the quietest level seen between 150 and 400 ms.
      noiseFloorDb = if (hasNoiseFloor) min(noiseFloorDb, normalizedLevel) else normalizedLevel
      hasNoiseFloor = true
      return null
    }

    // The configured threshold remains authoritative for good microphones. The
    // floor-relative margin arms quiet-but-nonzero devices without lowering the
    // absolute ceiling enough to false-trigger on room noise.
    val effectiveThreshold = max(thresholdDb, min(noiseFloorDb + NOISE_MARGIN_DB, MAX_THRESHOLD_DB))
    // Once speech has started, levels up to 4 dB under the threshold still count as voiced.
    val triggerThreshold = if (speechStarted) effectiveThreshold - HYSTERESIS_DB else effectiveThreshold

    if (normalizedLevel >= triggerThreshold) {
      // Each voiced sample counts as a fixed 50 ms, not the real elapsed gap.
      runMs += INTERVAL_MS
      quietRunMs = 0.0
      speechMs += INTERVAL_MS
      lastLoudMs = elapsedMs
      // Brief taps and acoustic spikes restart debounce; only a voiced run
      // reaching minSpeechMs promotes the window into speech.
      if (!speechStarted && runMs >= minSpeechMs) speechStarted = true
      return null
    }

    quietRunMs += INTERVAL_MS
    // The run resets only after three quiet samples; shorter dips keep accumulating toward
    // minSpeechMs.
    if (quietRunMs >= LOUD_GAP_MS) runMs = 0.0
    // Fall quickly, rise slowly: quiet samples adapt the floor without treating
    // the start of speech as background noise enough to disarm endpointing.
    noiseFloorDb = (noiseFloorDb + (normalizedLevel - noiseFloorDb) * if (normalizedLevel < noiseFloorDb) 0.5 else 0.03).coerceIn(-90.0, -25.0)
    // Silence is measured from the last voiced sample's time.
    if (speechStarted && elapsedMs - lastLoudMs >= silenceMs) return "speech"
    return null
  }

  companion object {
    const val INTERVAL_MS = 50.0
    private const val IGNORE_LEAD_MS = 150.0
    private const val CALIBRATE_UNTIL_MS = 400.0
    private const val LOUD_GAP_MS = 150.0
    private const val NOISE_MARGIN_DB = 10.0
    private const val MAX_THRESHOLD_DB = -20.0
    private const val HYSTERESIS_DB = 4.0
  }
}
