// Stands in for React Native's ReactApplication (the bridge needs native libraries that can't load here).
package com.facebook.react;

/**
 * An application that holds a React Native host.
 */
public interface ReactApplication {

    ReactNativeHost getReactNativeHost();
}
