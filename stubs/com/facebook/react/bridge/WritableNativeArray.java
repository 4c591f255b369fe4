// Stands in for React Native's WritableNativeArray (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * A WritableArray kept as a plain Java list.
 */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {

    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }
}
