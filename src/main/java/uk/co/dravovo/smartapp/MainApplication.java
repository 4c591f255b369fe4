/*
 * Android application class that gives React Native a single host, which registers NFCPackage as
 * the only package of native modules.
 */
package uk.co.dravovo.smartapp;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The React Native application: its host creates the app's native modules from NFCPackage.
 */
public class MainApplication extends Application implements ReactApplication {

    /**
     * The host is built once per application, and getReactNativeHost always returns this same
     * object.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // The returned list cannot be changed and holds one NFCPackage.
            return Collections.<ReactPackage>singletonList(new NFCPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
