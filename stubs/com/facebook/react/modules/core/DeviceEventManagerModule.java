// Stands in for React Native's DeviceEventManagerModule (the bridge needs native libraries that can't load here).
package com.facebook.react.modules.core;

/**
 * Holds the JavaScript module that device events are emitted through.
 */
public class DeviceEventManagerModule {

    /** JavaScript's device event emitter. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
