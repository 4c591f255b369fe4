// Stands in for React Native's WritableArray (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

/**
 * An array that goes to JavaScript.
 */
public interface WritableArray {

    void pushMap(WritableMap map);
}
