package io.melredor.mobile.voice;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device microphone: Robolectric's recorder hears nothing and writes no file.
 * This one is fed 16-bit PCM mono audio that plays from start() on the Robolectric clock; past
 * its end, or with none fed, it hears silence. stop() writes what was captured as raw 16-bit
 * little-endian PCM, in place of the AAC a device would encode.
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
  private static short[] audio = new short[0];
  private static int sampleRate = 8_000;
  private long startedAt;
  private int heard;

  /** Feeds a WAV file: the sample rate from its fmt chunk, the samples from its data chunk. */
  public static void feed(File wav) throws IOException {
    ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    int rate = sampleRate;
    short[] samples = new short[0];
    for (int at = 12; at + 8 <= bytes.limit(); ) {
      String id = new String(bytes.array(), at, 4, StandardCharsets.US_ASCII);
      int size = bytes.getInt(at + 4);
      // Streamed WAVs leave the size unset; the chunk then runs to the end of the file.
      if (size < 0 || size > bytes.limit() - at - 8) size = bytes.limit() - at - 8;
      if (id.equals("fmt ")) rate = bytes.getInt(at + 12);
      if (id.equals("data")) {
        samples = new short[size / 2];
        bytes.position(at + 8).asShortBuffer().get(samples);
      }
      at += 8 + size + (size & 1);
    }
    feed(samples, rate);
  }

  public static void feed(short[] samples, int rate) {
    audio = samples;
    sampleRate = rate;
  }

  @Override
  @Implementation
  protected void start() {
    super.start();
    startedAt = SystemClock.elapsedRealtime();
    heard = 0;
  }

  /** The peak |sample| since the previous call, as the platform reports it. */
  @Implementation
  protected int getMaxAmplitude() {
    int now = captured();
    int peak = 0;
    for (int index = heard; index < Math.min(now, audio.length); index++) {
      peak = Math.max(peak, Math.abs(audio[index]));
    }
    heard = now;
    return peak;
  }

  @Override
  @Implementation
  protected void stop() {
    super.stop();
    int count = captured();
    ByteBuffer pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int index = 0; index < count; index++) pcm.putShort(index < audio.length ? audio[index] : 0);
    try {
      Files.write(new File(getOutputPath()).toPath(), pcm.array());
    } catch (IOException error) {
      throw new UncheckedIOException(error);
    }
  }

  private int captured() {
    return (int) ((SystemClock.elapsedRealtime() - startedAt) * sampleRate / 1_000);
  }
}
