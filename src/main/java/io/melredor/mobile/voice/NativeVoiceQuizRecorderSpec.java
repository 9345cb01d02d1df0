/*
 * Declares the abstract React Native module contract for a voice quiz recorder, registered under
 * one fixed name. A concrete subclass supplies every method body. The methods that take a Promise
 * report their result to JavaScript asynchronously through it, while cancel and endSession take no
 * Promise.
 */
package io.melredor.mobile.voice;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

/**
 * TurboModule spec for VoiceQuizRecorder. The concrete module implements
 * these methods.
 */
public abstract class NativeVoiceQuizRecorderSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this value, and JavaScript looks the module up by it.
   */
  public static final String NAME = "VoiceQuizRecorder";

  public NativeVoiceQuizRecorderSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getSilenceUri(Promise promise);

  @ReactMethod
  public abstract void startSession(String notificationTitle, String notificationText, String channelName, Promise promise);

  /**
   * The numeric arguments are declared double because the bridge passes JavaScript numbers as
   * doubles.
   */
  @ReactMethod
  public abstract void listen(double maxDurationMs, double silenceMs, double minSpeechMs, double speechThresholdDb, boolean playTone, Promise promise);

  /**
   * With no Promise parameter, JavaScript callers get no result or error back from this call or
   * from endSession.
   */
  @ReactMethod
  public abstract void cancel();

  @ReactMethod
  public abstract void endSession();

  @ReactMethod
  public abstract void requestRecordPermission(Promise promise);

  @ReactMethod
  public abstract void getRecordPermission(Promise promise);
}
