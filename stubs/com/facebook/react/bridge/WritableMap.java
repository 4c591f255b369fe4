// Stands in for React Native's WritableMap (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

/**
 * A map that goes to JavaScript.
 */
public interface WritableMap {

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putArray(String key, WritableArray value);
}
