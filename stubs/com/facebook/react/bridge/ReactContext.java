// Stands in for React Native's ReactContext (the bridge needs native libraries that can't load here).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.ReactInstanceManager;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The React context: holds the native modules, the current activity, and reaches JavaScript
 * modules. A JavaScript module's calls whose first argument is the event name (RCTDeviceEventEmitter's
 * emit) go to the host's listeners.
 */
public class ReactContext extends ContextWrapper {

    private final ReactInstanceManager reactInstanceManager;
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base, ReactInstanceManager reactInstanceManager) {
        super(base);
        this.reactInstanceManager = reactInstanceManager;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
                (proxy, method, args) -> {
                    reactInstanceManager.emit((String) args[0], args.length > 1 ? args[1] : null);
                    return null;
                }));
    }

    /** The module JavaScript knows by this name, or null. */
    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }
}
