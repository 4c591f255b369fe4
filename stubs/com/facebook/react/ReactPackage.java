// Stands in for React Native's ReactPackage (the bridge needs native libraries that can't load here).
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * A set of native modules that the host creates on its React context.
 */
public interface ReactPackage {

    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
