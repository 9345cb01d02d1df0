package io.melredor.mobile.voice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge on the JVM: the real createMap builds a
 * WritableNativeMap, which needs React Native's Android-only native library, so every result map
 * would fail. React Native's own JavaOnlyMap holds the same values in plain Java.
 */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
