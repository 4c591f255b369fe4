// Stands in for React Native's Arguments (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

/**
 * Makes the maps that go to JavaScript.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
