/*
 * Runs the module through the calls a JavaScript app would make, from permission checks through
 * one listen window to endSession, and prints each result. AppHost plays the app and Android,
 * settling each promise by advancing Robolectric's clock, and ShadowMicrophone supplies the audio.
 * Listen relies on the service that startSession starts, because the host is never resumed.
 */
package io.melredor.mobile.voice

import android.net.Uri
import android.util.Base64

import com.facebook.react.bridge.ReadableMap

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's part, from registration to endSession, printed step by step. Run it with
 * `mvn -q test -Dtest=VoiceQuizExample -Dwav=FILE`; without `-Dwav` the microphone is silent.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceQuizExample {
  @Test
  fun run() {
    val host = AppHost()
    val module = host.module
    println("module: ${module.name}")
    println("getRecordPermission: ${host.call(module::getRecordPermission)}")
    host.grantMicrophone()
    println("requestRecordPermission: ${host.call(module::requestRecordPermission)}")

    val started = host.startSession("Voice quiz", "Listening for your answer", "Voice quiz microphone")
    println("startSession: $started, service running: ${VoiceQuizService.isRunning()}")

    // A file URI to a cached 20-second silent WAV, so the printed length is 320,044 bytes.
    val silence = host.call(module::getSilenceUri) as String
    println("getSilenceUri: $silence (${File(Uri.parse(silence).path!!).length()} bytes)")

    // An empty wav property counts as absent, so AppHost's silent feed stays in place.
    System.getProperty("wav")?.takeIf { it.isNotEmpty() }?.let { ShadowMicrophone.feed(File(it)) }
    // Waits up to 8,000 ms, and a window with speech ends after 1,200 ms of quiet.
    val result = host.call { module.listen(8000.0, 1200.0, 200.0, -45.0, true, it) } as ReadableMap
    // For no_speech the base64 string is empty, so 0 bytes are printed.
    println(
      "listen: status=${result.getString("status")} message=${result.getString("message")} " +
        "durationMs=${result.getDouble("durationMs").toLong()} speechMs=${result.getDouble("speechMs").toLong()} " +
        "audio=${Base64.decode(result.getString("base64"), Base64.DEFAULT).size} bytes",
    )

    println("endSession: service stopped: ${host.endSession()}, running: ${VoiceQuizService.isRunning()}")
  }
}
