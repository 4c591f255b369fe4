// Stands in for React Native's NativeModule (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

/**
 * A module that JavaScript finds by its name.
 */
public interface NativeModule {

    String getName();
}
