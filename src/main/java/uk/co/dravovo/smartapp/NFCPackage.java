/*
 * Tells React Native which native modules to create: one NFCModule bound to the given context.
 */
package uk.co.dravovo.smartapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers NFCModule with React Native.
 */
public class NFCPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new NFCModule and puts it in a list that cannot be changed.
        return Collections.<NativeModule>singletonList(new NFCModule(reactContext));
    }
}
