// Stands in for React Native's ReactInstanceManager (the bridge needs native libraries that can't load here).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the React context and the packages' modules on it, follows the activity lifecycle for
 * getCurrentActivity, and hands the events emitted to JavaScript to the registered listeners
 * (the JavaScript side, played here by a runner or a test).
 */
public class ReactInstanceManager {

    /** The JavaScript side: receives each event emitted through RCTDeviceEventEmitter. */
    public interface JSEventListener {
        void onEvent(String eventName, Object data);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<JSEventListener> listeners = new ArrayList<>();
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void addJSEventListener(JSEventListener listener) {
        listeners.add(listener);
    }

    /** Builds the React context and its modules once; the real one does this in the background. */
    public void createReactContextInBackground() {
        if (currentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(application, this);
        for (ReactPackage reactPackage : packages) {
            context.addNativeModules(reactPackage.createNativeModules(context));
        }
        currentReactContext = context;
    }

    /** Null until an activity has started the application. */
    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity) {
        if (currentReactContext != null) {
            currentReactContext.setCurrentActivity(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
            currentReactContext.setCurrentActivity(null);
        }
    }

    /** Delivers an event to the JavaScript side. */
    public void emit(String eventName, Object data) {
        for (JSEventListener listener : new ArrayList<>(listeners)) {
            listener.onEvent(eventName, data);
        }
    }
}
