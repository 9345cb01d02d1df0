package io.melredor.mobile.voice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.text.Charsets

/**
 * Records while the app is resumed or the microphone service is running. The
 * recorder source starts at VOICE_RECOGNITION and falls back to MIC; the module
 * owns the output file and deletes it once the window finishes.
 */
class VoiceQuizRecorderModule(reactContext: ReactApplicationContext) : NativeVoiceQuizRecorderSpec(reactContext) {
  /**
   * Recorder, promise and generation state is touched only on this thread, through handler posts.
   */
  private val thread = HandlerThread(NAME).also(HandlerThread::start)
  private val handler = Handler(thread.looper)
  private val detector = VoiceActivityDetector()
  private var recorder: MediaRecorder? = null
  private var recorderSource = MediaRecorder.AudioSource.VOICE_RECOGNITION
  private var pending: Promise? = null
  private var file: File? = null
  private var recordingStarted = false
  private var startedAt = 0L
  private var generation = 0
  private var tone: AudioTrack? = null

  override fun getName() = NAME

  /**
   * Never prompts; any state other than granted is reported as "undetermined".
   */
  override fun getRecordPermission(promise: Promise) = promise.resolve(if (hasPermission()) "granted" else "undetermined")

  override fun requestRecordPermission(promise: Promise) = promise.resolve(if (hasPermission()) "granted" else "undetermined")

  override fun startSession(notificationTitle: String, notificationText: String, channelName: String, promise: Promise) {
    if (!hasPermission()) return promise.resolve(false)
    try {
      VoiceQuizService.start(reactApplicationContext, notificationTitle, notificationText, channelName)
      promise.resolve(true)
    } catch (error: Exception) {
      Log.w(TAG, "Could not start the microphone service", error)
      promise.resolve(false)
    }
  }

  override fun endSession() {
    handler.post { finish("cancelled", "session_ended") }
    VoiceQuizService.stop(reactApplicationContext)
  }

  override fun getSilenceUri(promise: Promise) {
    handler.post {
      try {
        val target = File(reactApplicationContext.cacheDir, "voice-quiz-silence-v1.wav")
        if (!target.exists() || target.length() == 0L) writeSilence(target)
        promise.resolve(Uri.fromFile(target).toString())
      } catch (error: Exception) {
        promise.reject("silence_failed", error)
      }
    }
  }

  override fun listen(
    maxDurationMs: Double,
    silenceMs: Double,
    minSpeechMs: Double,
    speechThresholdDb: Double,
    playTone: Boolean,
    promise: Promise,
  ) {
    handler.post {
      openWindow(
        maxDurationMs = maxDurationMs,
        silenceMs = silenceMs,
        minSpeechMs = minSpeechMs,
        speechThresholdDb = speechThresholdDb,
        playTone = playTone,
        promise = promise,
      )
    }
  }

  override fun cancel() {
    handler.post { finish("cancelled", "cancelled") }
  }

  override fun invalidate() {
    handler.post {
      finish("cancelled", "invalidated")
      // Quitting inside the posted block lets finish run first; quitSafely drops meter and tone
      // callbacks not yet due.
      thread.quitSafely()
    }
    super.invalidate()
  }

  private fun openWindow(
    maxDurationMs: Double,
    silenceMs: Double,
    minSpeechMs: Double,
    speechThresholdDb: Double,
    playTone: Boolean,
    promise: Promise,
  ) {
    // An open window is resolved as cancelled with message superseded before the new one starts.
    pending?.let { finish("cancelled", "superseded") }
    if (!hasPermission()) return promise.resolve(result("permission", "", 0L, "microphone_permission"))

    val microphoneActive = reactApplicationContext.lifecycleState == LifecycleState.RESUMED ||
      VoiceQuizService.isRunning()
    if (!microphoneActive) {
      return promise.resolve(result("error", "", 0L, "no_microphone_service"))
    }

    // Delayed tone and meter callbacks carry this value and do nothing once finish has advanced
    // generation.
    val windowGeneration = ++generation
    pending = promise
    detector.reset(maxDurationMs, silenceMs, minSpeechMs, speechThresholdDb)
    if (!prepareRecorder(MediaRecorder.AudioSource.VOICE_RECOGNITION) &&
      !prepareRecorder(MediaRecorder.AudioSource.MIC)
    ) {
      return finish("error", "prepare_failed")
    }

    // Wait for the tone's duration, then a fixed 60 ms, before recording.
    val toneDuration = if (playTone) playTone() else 0L
    if (toneDuration > 0) {
      // Example: 7,938 tone samples at 44.1 kHz give 180 ms, so recording starts about 240 ms
      // after listen.
      handler.postDelayed({ if (windowGeneration == generation) startRecording() }, toneDuration + TONE_GAP_MS)
    } else {
      startRecording()
    }
  }

  /** Prepare a recorder for one source attempt without starting the microphone. */
  private fun prepareRecorder(source: Int): Boolean {
    val output = File(reactApplicationContext.cacheDir, "voice-quiz-${SystemClock.elapsedRealtime()}.m4a")
    val candidate = newRecorder()
    return try {
      candidate.apply {
        setAudioSource(source)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setAudioChannels(1)
        setAudioSamplingRate(16_000)
        setAudioEncodingBitRate(32_000)
        setOutputFile(output.absolutePath)
        prepare()
      }
      recorder = candidate
      recorderSource = source
      file = output
      true
    } catch (error: Exception) {
      Log.w(TAG, "Recorder source $source unavailable", error)
      candidate.release()
      output.delete()
      false
    }
  }

  /** Release the source-specific MediaRecorder and its unsent output file. */
  private fun discardRecorder() {
    recorder?.let {
      try {
        it.reset()
      } catch (_: Exception) {
      }
      it.release()
    }
    recorder = null
    file?.delete()
    file = null
  }

  /** Build the platform recorder, using the context constructor from API 31 on. */
  @Suppress("DEPRECATION")
  private fun newRecorder() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    MediaRecorder(reactApplicationContext)
  } else {
    MediaRecorder()
  }

  /**
   * Start the prepared recorder, falling back to the plain microphone source
   * if the first source does not start.
   */
  private fun startRecording() {
    if (recorder == null) return
    // A stale or repeated start must not restart a recorder that is already running.
    if (pending == null || recordingStarted) return

    // The tone track is released here, or by finish if the window ends first.
    releaseTone()
    var started = tryStart()
    // Only one fallback, to MIC; if MIC fails to prepare or start, the window ends as
    // record_failed.
    if (!started && recorderSource != MediaRecorder.AudioSource.MIC) {
      discardRecorder()
      started = prepareRecorder(MediaRecorder.AudioSource.MIC) && tryStart()
    }
    if (!started) return finish("error", "record_failed")

    recordingStarted = true
    startedAt = SystemClock.elapsedRealtime()
    // getMaxAmplitude reports the peak since its previous call, so this read discards the start-up
    // value and the first meter sample covers only its own 50 ms.
    recorder?.maxAmplitude
    scheduleMeter(generation)
  }

  /** Start the current recorder, logging a failed start. */
  private fun tryStart(): Boolean {
    val activeRecorder = recorder ?: return false
    return try {
      activeRecorder.start()
      true
    } catch (error: Exception) {
      Log.w(TAG, "Recorder did not start (source $recorderSource)", error)
      false
    }
  }

  /** Poll MediaRecorder amplitude at 50 ms and let the pure VAD produce a state. */
  private fun scheduleMeter(window: Int) {
    handler.postDelayed({
      if (window != generation) return@postDelayed
      val activeRecorder = recorder ?: return@postDelayed
      // MediaRecorder has no dBFS API; 1..32767 amplitude is converted to VAD's
      // decibel-like scale.
      val amplitude = try {
        activeRecorder.maxAmplitude
      } catch (_: Exception) {
        -1
      }
      // A negative value only comes from a throwing read; the window reports speech with its audio
      // if speech had already begun, otherwise interrupted.
      if (amplitude < 0) return@postDelayed finish(if (detector.speechStarted) "speech" else "interrupted", "recorder_stopped")
      // Example: 32767 maps to 0 dB, 327 to about -40 dB, 1 to about -90.3 dB; 0 maps to the VAD
      // floor of -100.
      val level = if (amplitude == 0) -100.0 else 20.0 * log10(amplitude / 32_767.0)
      // Elapsed time counts from recording start, so the tone delay is not part of maxDurationMs.
      detector.step(level, (SystemClock.elapsedRealtime() - startedAt).toDouble())?.let {
        finish(it, "")
      } ?: scheduleMeter(window)
    }, VoiceActivityDetector.INTERVAL_MS.toLong())
  }

  /**
   * Single terminal point for MediaRecorder ownership, promise settlement, audio
   * encoding, and immediate file deletion. Stop/read failure during speech is
   * surfaced as a terminal `error` rather than escaping the recorder handler.
   */
  private fun finish(status: String, message: String) {
    val promise = pending
    pending = null
    // Advancing generation even with no pending promise makes every queued callback a no-op.
    generation++
    releaseTone()

    val durationMs = if (recordingStarted) SystemClock.elapsedRealtime() - startedAt else 0L
    var finalStatus = status
    recorder?.let {
      if (recordingStarted) {
        try {
          it.stop()
        } catch (_: RuntimeException) {
          // A failed stop only changes a speech result; other statuses return no audio.
          if (finalStatus == "speech") finalStatus = "error"
        }
      }
      it.reset()
      it.release()
    }
    recorder = null
    recordingStarted = false

    var base64 = ""
    val recorded = file
    // Only speech returns audio; every other status sends an empty base64, and the file is deleted
    // either way.
    if (finalStatus == "speech" && recorded != null) {
      val bytes = try {
        recorded.readBytes()
      } catch (_: Exception) {
        ByteArray(0)
      }
      // An unreadable or empty file turns speech into error instead of returning empty audio.
      if (bytes.isEmpty()) finalStatus = "error" else base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    recorded?.delete()
    file = null
    // With nothing pending, finish still releases resources but resolves nothing.
    promise?.resolve(result(finalStatus, base64, durationMs, message))
  }

  /** Normalize every promise path to the same TypeScript result shape. */
  private fun result(status: String, base64: String, durationMs: Long, message: String): WritableMap =
    Arguments.createMap().apply {
      putString("status", status)
      putString("base64", base64)
      putString("mimeType", "audio/mp4")
      putDouble("durationMs", durationMs.toDouble())
      putDouble("speechMs", detector.speechMs.roundToLong().toDouble())
      putString("message", message)
    }

  /** Play the tone and return its duration in milliseconds, or 0 if it cannot play. */
  private fun playTone(): Long {
    val samples = toneSamples()
    return try {
      val track = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(TONE_SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(samples.size * 2)
        .build()
      // Held before write and play, so the catch below releases a track that fails to play.
      tone = track
      track.write(samples, 0, samples.size)
      track.play()
      // Example: 7,938 samples * 1,000 / 44,100 = 180 ms, truncated.
      samples.size * 1_000L / TONE_SAMPLE_RATE
    } catch (error: Exception) {
      Log.w(TAG, "Tone unavailable", error)
      releaseTone()
      0L
    }
  }

  /** Stop and release the one retained tone track, if any. */
  private fun releaseTone() {
    tone?.let {
      try {
        it.stop()
      } catch (_: Exception) {
      }
      it.release()
    }
    tone = null
  }

  private fun hasPermission() =
    ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED

  companion object {
    const val NAME = "VoiceQuizRecorder"
    private const val TAG = "VoiceQuizRecorder"
    private const val TONE_SAMPLE_RATE = 44_100
    /** Fixed quiet gap between the end of the tone and microphone opening. */
    private const val TONE_GAP_MS = 60L
    private const val TONE_SECONDS = 0.18
    private const val SILENCE_SAMPLE_RATE = 8_000
    private const val SILENCE_SECONDS = 20

    /** Generate the tone deterministically in signed PCM16. */
    private fun toneSamples(): ShortArray {
      val count = (TONE_SAMPLE_RATE * TONE_SECONDS).toInt()
      return ShortArray(count) { index ->
        val time = index.toDouble() / TONE_SAMPLE_RATE
        // 8 ms attack and 20 ms release; the exponential tail avoids clicks.
        val envelope = minOf(1.0, time / 0.008) *
          maxOf(0.0, minOf(1.0, (TONE_SECONDS - time) / 0.020)) *
          exp(-time * 9.0)
        // Partials at 880 Hz and 1320 Hz.
        val value = (sin(2.0 * PI * 880.0 * time) * 0.7 + sin(2.0 * PI * 1_320.0 * time) * 0.3) *
          envelope * 0.32
        (value * Short.MAX_VALUE).toInt().toShort()
      }
    }

    /**
     * Write a 20-second PCM silence WAV. The `.tmp` rename prevents a partial
     * file from becoming the cached URI.
     */
    private fun writeSilence(target: File) {
      // 8,000 samples/s * 20 s * 2 bytes = 320,000 bytes of zero samples.
      val dataBytes = SILENCE_SAMPLE_RATE * SILENCE_SECONDS * 2
      val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size excludes its own 8 bytes: data plus the remaining 36 header bytes.
        putInt(dataBytes + 36)
        put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
        putInt(16)
        putShort(1)
        putShort(1)
        putInt(SILENCE_SAMPLE_RATE)
        // Byte rate 16,000 and block align 2 follow from mono 16-bit samples.
        putInt(SILENCE_SAMPLE_RATE * 2)
        putShort(2)
        putShort(16)
        put("data".toByteArray(Charsets.US_ASCII))
        putInt(dataBytes)
      }
      val temporary = File(target.parentFile, "${target.name}.tmp")
      BufferedOutputStream(FileOutputStream(temporary)).use { stream ->
        stream.write(header.array())
        val zeroes = ByteArray(8_192)
        var remaining = dataBytes
        while (remaining > 0) {
          val count = minOf(remaining, zeroes.size)
          stream.write(zeroes, 0, count)
          remaining -= count
        }
      }
      // If the rename fails, the content is copied over the target and the temporary file is
      // removed.
      if (!temporary.renameTo(target)) {
        temporary.copyTo(target, overwrite = true)
        temporary.delete()
      }
    }
  }
}
