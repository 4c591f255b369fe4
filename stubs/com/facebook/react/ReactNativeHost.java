// Stands in for React Native's ReactNativeHost (the bridge needs native libraries that can't load here).
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Holds the application's one ReactInstanceManager, made on first use from the packages the
 * application lists.
 */
public abstract class ReactNativeHost {

    private final Application application;
    private ReactInstanceManager reactInstanceManager;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (reactInstanceManager == null) {
            reactInstanceManager = new ReactInstanceManager(application, getPackages());
        }
        return reactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();
}
