/*
 * Pins down VoiceActivityDetector by feeding it levels in dB with timestamps in ms: step returns
 * null while the window stays open, then "speech" or "no_speech". reset opens a window with the
 * maximum duration, the trailing quiet, the minimum speech and the threshold, in that order. The
 * helpers below feed one sample every 50 ms.
 */
package io.melredor.mobile.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceActivityDetectorTest {
  private val detector = VoiceActivityDetector()

  /** Feeds one level every 50 ms from [fromMs] through [toMs] and returns the last state. */
  private fun feed(levelDb: Double, fromMs: Int, toMs: Int) =
    (fromMs..toMs step 50).map { detector.step(levelDb, it.toDouble()) }.last()

  /** Opens a window whose floor calibrates to -100 dB, so the threshold stays at -45 dB. */
  private fun open(maxDurationMs: Double = 8000.0, minSpeechMs: Double = 50.0) {
    detector.reset(maxDurationMs, 1200.0, minSpeechMs, -45.0)
    feed(-100.0, 150, 350)
  }

  @Test
  fun tunablesAreClampedToTheirLowerBounds() {
    detector.reset(0.0, 0.0, 0.0, -45.0)
    assertNull(detector.step(-100.0, 950.0))
    // A maximum duration of zero behaves as 1,000 ms.
    assertEquals("no_speech", detector.step(-100.0, 1000.0))
    detector.reset(8000.0, 0.0, 0.0, -45.0)
    feed(-100.0, 150, 350)
    detector.step(-10.0, 400.0)
    assertNull(detector.step(-100.0, 650.0))
    // A trailing quiet of zero behaves as 300 ms: after a voiced sample at 400 ms, the window ends
    // at 700 ms.
    assertEquals("speech", detector.step(-100.0, 700.0))
  }

  @Test
  fun leadInIsIgnoredAndTheFloorIsLearnedUntil400Ms() {
    detector.reset(8000.0, 1200.0, 50.0, -45.0)
    detector.step(-100.0, 100.0)
    // The quietest level, -40 dB, becomes the floor and lifts the threshold to -30 dB.
    feed(-40.0, 150, 300)
    detector.step(-20.0, 350.0)
    // The -20 dB sample at 350 ms only calibrated the floor, and -35 dB stays under the -30 dB
    // threshold, so nothing is voiced yet.
    detector.step(-35.0, 400.0)
    assertEquals(0.0, detector.speechMs, 0.0)
    detector.step(-25.0, 450.0)
    assertTrue(detector.speechStarted)
  }

  @Test
  fun onlyAVoicedRunReachingMinSpeechStartsSpeech() {
    open(minSpeechMs = 200.0)
    feed(-10.0, 400, 450)
    feed(-100.0, 500, 600)
    // Three quiet samples split the voiced run into two 100 ms halves, and each falls short of 200
    // ms.
    feed(-10.0, 650, 700)
    assertFalse(detector.speechStarted)
    // Two quiet samples are a dip, not the end of the run.
    open(minSpeechMs = 200.0)
    feed(-10.0, 400, 450)
    feed(-100.0, 500, 550)
    feed(-10.0, 600, 650)
    assertTrue(detector.speechStarted)
  }

  @Test
  fun hysteresisKeepsSlightlyQuieterSpeechVoiced() {
    open()
    detector.step(-47.0, 400.0)
    assertFalse(detector.speechStarted)
    detector.step(-10.0, 450.0)
    // Once speech has started, -47 dB still counts as voiced, so two 50 ms samples make 100 ms.
    detector.step(-47.0, 500.0)
    assertEquals(100.0, detector.speechMs, 0.0)
    // -50 dB falls outside that margin and adds nothing.
    detector.step(-50.0, 550.0)
    assertEquals(100.0, detector.speechMs, 0.0)
  }

  @Test
  fun silenceAfterTheLastVoicedSampleEndsInSpeech() {
    open()
    detector.step(-10.0, 400.0)
    assertNull(feed(-100.0, 450, 1550))
    // At 1,600 ms, 1,200 ms of quiet have passed since the voiced sample at 400 ms.
    assertEquals("speech", detector.step(-100.0, 1600.0))
  }

  @Test
  fun maxDurationReturnsTheTerminalStateOnEveryLaterCall() {
    open(maxDurationMs = 1000.0)
    detector.step(-10.0, 400.0)
    assertEquals("speech", detector.step(-10.0, 1000.0))
    assertEquals("speech", detector.step(-100.0, 1050.0))
    open(maxDurationMs = 1000.0)
    // A voiced level that arrives at the deadline does not count as speech.
    assertEquals("no_speech", detector.step(-10.0, 1000.0))
    assertEquals("no_speech", detector.step(-10.0, 1100.0))
  }
}
