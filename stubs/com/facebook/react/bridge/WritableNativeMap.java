// Stands in for React Native's WritableNativeMap (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * A WritableMap kept as a plain Java map, in the order the keys were put.
 */
public class WritableNativeMap extends LinkedHashMap<String, Object> implements WritableMap {

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }
}
