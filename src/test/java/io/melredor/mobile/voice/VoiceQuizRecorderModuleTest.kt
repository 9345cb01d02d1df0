/*
 * Drives VoiceQuizRecorderModule through AppHost, as JavaScript would, while ShadowMicrophone
 * plays fed audio on Robolectric's clock. Each test gets a fresh host, so permission starts
 * ungranted and the microphone starts silent. Listen results are reduced to "status/message"
 * strings, and an empty message leaves nothing after the slash. The tests show that listen records
 * only while the host is resumed or the foreground service runs.
 */
package io.melredor.mobile.voice

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceQuizRecorderModuleTest {
  private val host = AppHost()
  private val module = host.module

  /**
   * Defaults are 1,200 ms of trailing quiet, 200 ms of minimum speech and a -45 dB threshold.
   */
  private fun listen(maxDurationMs: Double = 8000.0): (Promise) -> Unit =
    { module.listen(maxDurationMs, 1200.0, 200.0, -45.0, true, it) }

  private fun outcome(result: Any?) = (result as ReadableMap).let { "${it.getString("status")}/${it.getString("message")}" }

  /** The service's running flag outlives a Robolectric test, so no test leaves it set. */
  @After
  fun destroyRunningService() {
    if (VoiceQuizService.isRunning()) host.service?.destroy()
  }

  @Test
  fun permissionIsGrantedOnlyOnceRecordAudioIs() {
    assertEquals("undetermined", host.call(module::getRecordPermission))
    // Requesting changes nothing here; only grantMicrophone, which acts as the system dialog,
    // does.
    assertEquals("undetermined", host.call(module::requestRecordPermission))
    host.grantMicrophone()
    assertEquals("granted", host.call(module::getRecordPermission))
    assertEquals("granted", host.call(module::requestRecordPermission))
  }

  @Test
  fun startSessionRunsTheForegroundServiceUntilEndSession() {
    // Without permission the session resolves false and no service starts.
    assertEquals(false, host.startSession("Quiz", "Listening", "Microphone"))
    assertFalse(VoiceQuizService.isRunning())
    host.grantMicrophone()
    assertEquals(true, host.startSession("Question 3", "Say your answer", "Quiz microphone"))
    // The strings reach the notification through the intent extras that onStartCommand reads.
    val notification = shadowOf(host.service!!.get()).lastForegroundNotification
    assertEquals("Question 3", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Say your answer", notification.extras.getString(Notification.EXTRA_TEXT))
    val channel = host.application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
    assertEquals("Quiz microphone", channel.name)
    assertTrue(VoiceQuizService.isRunning())
    // True only when the module asked Android to stop the service; onDestroy then clears the
    // running flag.
    assertTrue(host.endSession())
    assertFalse(VoiceQuizService.isRunning())
  }

  @Test
  fun silenceUriIsOneCachedTwentySecondWav() {
    val uri = host.call(module::getSilenceUri) as String
    assertTrue(uri.startsWith("file://"))
    val wav = ByteBuffer.wrap(File(Uri.parse(uri).path!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    // 44 header bytes plus 20 s × 8,000 samples × 2 bytes gives 320,044 bytes.
    assertEquals(320_044, wav.limit())
    // Header offsets 22, 24 and 34 hold the channels, sample rate and bits per sample: mono, 8 kHz
    // and 16 bits.
    assertEquals(listOf(1, 8_000, 16), listOf(wav.getShort(22).toInt(), wav.getInt(24), wav.getShort(34).toInt()))
    assertEquals(uri, host.call(module::getSilenceUri))
  }

  @Test
  fun speechResolvesWithTheRecordedAudio() {
    host.grantMicrophone()
    // Resuming the host lets listen record without a session.
    host.context.onHostResume(null)
    // One second quiet, one second loud, then quiet, at 8 kHz.
    val audio = ShortArray(40_000) { if (it in 8_000 until 16_000) 12_000 else 20 }
    ShadowMicrophone.feed(audio, 8_000)
    val result = host.call(listen()) as ReadableMap
    assertEquals("speech/", outcome(result))
    // The window closes on the trailing quiet after the loud second, well before the 8 s limit.
    assertTrue(result.getDouble("durationMs") < 8000.0)
    assertTrue(result.getDouble("speechMs") > 0.0)
    val recorded = Base64.decode(result.getString("base64"), Base64.DEFAULT)
    // 8,000 samples of 2 bytes a second.
    assertEquals(result.getDouble("durationMs").toInt() * 16, recorded.size)
    val expected = ByteBuffer.allocate(recorded.size).order(ByteOrder.LITTLE_ENDIAN)
    // Recording starts at the first fed sample and the shadow writes raw PCM, so the bytes must
    // match the head of the fed audio exactly.
    expected.asShortBuffer().put(audio, 0, recorded.size / 2)
    assertArrayEquals(expected.array(), recorded)
    // No .m4a recording is left in the cache directory.
    assertTrue(host.application.cacheDir.list()!!.none { it.endsWith(".m4a") })
  }

  @Test
  fun silenceResolvesNoSpeechAtMaxDuration() {
    host.grantMicrophone()
    // The running service takes the place of a resumed host; with silence the window runs its full
    // 2,000 ms and returns no audio.
    host.startSession("Quiz", "Listening", "Microphone")
    val result = host.call(listen(maxDurationMs = 2000.0)) as ReadableMap
    assertEquals("no_speech/", outcome(result))
    assertEquals(2000.0, result.getDouble("durationMs"), 0.0)
    assertEquals("", result.getString("base64"))
  }

  @Test
  fun cancelEndSessionAndInvalidateEachCancelTheOpenWindow() {
    host.grantMicrophone()
    host.context.onHostResume(null)
    val invalidate = {
      module.invalidate()
      // The module's thread quits inside the posted block, so it is awaited rather than idled.
      host.looper.thread.join(1_000)
    }
    for ((end, message) in listOf(module::cancel to "cancelled", module::endSession to "session_ended", invalidate to "invalidated")) {
      val pending = host.open(listen())
      // After 500 ms of silence the window is still open.
      repeat(10) { host.step() }
      assertFalse(pending.done)
      end()
      host.idle()
      assertEquals("cancelled/$message", outcome(pending.value))
    }
    // After invalidate, the module's thread has finished.
    assertFalse(host.looper.thread.isAlive)
  }

  @Test
  fun listenRefusesWithoutPermissionOrMicrophoneAndSupersedesAnOpenWindow() {
    assertEquals("permission/microphone_permission", outcome(host.call(listen())))
    host.grantMicrophone()
    // With permission granted but the host neither resumed nor in a session, listen finds no
    // microphone service.
    assertEquals("error/no_microphone_service", outcome(host.call(listen())))
    host.context.onHostResume(null)
    val first = host.open(listen())
    // Opening a second window settles the first at once as superseded and keeps the second open.
    val second = host.open(listen())
    assertEquals("cancelled/superseded", outcome(first.value))
    assertFalse(second.done)
  }
}
