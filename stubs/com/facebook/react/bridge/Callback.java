// Stands in for React Native's Callback (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

/**
 * A JavaScript function handed to a native method.
 */
public interface Callback {

    void invoke(Object... args);
}
