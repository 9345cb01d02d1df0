package io.melredor.mobile.voice

import android.Manifest
import android.os.Looper

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl

import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/**
 * Plays the React Native app's and Android's part for the example and the tests: it registers
 * the module through its package, grants the permission as the system dialog would, runs the
 * service that startSession asks for and settles promises as JavaScript awaits them.
 */
class AppHost {
  val application = RuntimeEnvironment.getApplication()
  val context = BridgeReactContext(application)
  val module = VoiceQuizRecorderPackage().createNativeModules(context).single() as VoiceQuizRecorderModule
  /** The module's own thread, the newest of that name, which Robolectric runs with a paused clock. */
  val looper: Looper = ShadowLooper.getAllLoopers().filter { it.thread.name == VoiceQuizRecorderModule.NAME }.maxBy { it.thread.id }
  var service: ServiceController<VoiceQuizService>? = null

  init {
    // The fed audio outlives a Robolectric test; each new app starts with a silent microphone.
    ShadowMicrophone.feed(ShortArray(0), 8_000)
  }

  fun grantMicrophone() = shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /** Calls startSession and, as Android would, creates and starts the service it asked for. */
  fun startSession(title: String, text: String, channel: String) = call { module.startSession(title, text, channel, it) }.also {
    shadowOf(application).nextStartedService?.let {
      service = Robolectric.buildService(VoiceQuizService::class.java, it).create().startCommand(0, 1)
    }
  }

  /** Calls endSession and destroys the service if the module asked Android to stop it; tells whether it did. */
  fun endSession(): Boolean {
    module.endSession()
    idle()
    val stopped = shadowOf(application).nextStoppedService?.component?.className == VoiceQuizService::class.java.name
    if (stopped) service?.destroy()
    return stopped
  }

  /** A promise as JavaScript holds it: [done] once resolved or rejected, with its [value]. */
  class Pending {
    @Volatile var done = false
    @Volatile var value: Any? = null
    val promise: Promise = PromiseImpl(Callback { settle(it) }, Callback { settle(it) })

    private fun settle(args: Array<out Any?>) {
      value = args.firstOrNull()
      done = true
    }
  }

  /** Calls a module method with a fresh promise and runs whatever it posted. */
  fun open(method: (Promise) -> Unit) = Pending().also {
    method(it.promise)
    idle()
  }

  /** Advances the clock in 50 ms steps, idling the module's thread, until the promise settles. */
  fun await(pending: Pending): Any? {
    repeat(MAX_STEPS) {
      if (pending.done) return pending.value
      step()
    }
    throw AssertionError("promise not settled within ${MAX_STEPS * STEP_MS} ms")
  }

  fun call(method: (Promise) -> Unit) = await(open(method))

  fun step() {
    ShadowSystemClock.advanceBy(Duration.ofMillis(STEP_MS))
    idle()
  }

  fun idle() {
    if (looper.thread.isAlive) shadowOf(looper).idle()
  }

  companion object {
    private const val STEP_MS = 50L
    private const val MAX_STEPS = 1_200
  }
}
