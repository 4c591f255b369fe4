// Stands in for React Native's ReactContextBaseJavaModule (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

/**
 * A native module that keeps its React context.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /** Constants JavaScript reads from the module; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }

    protected final Activity getCurrentActivity() {
        return reactContext.getCurrentActivity();
    }
}
