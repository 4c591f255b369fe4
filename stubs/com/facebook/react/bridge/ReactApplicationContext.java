// Stands in for React Native's ReactApplicationContext (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * The React context on the application, handed to the native modules.
 */
public class ReactApplicationContext extends ReactContext {

    public ReactApplicationContext(Context context, ReactInstanceManager reactInstanceManager) {
        super(context.getApplicationContext(), reactInstanceManager);
    }
}
