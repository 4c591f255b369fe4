// Stands in for React Native's ReactActivity (the bridge needs native libraries that can't load here).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity that starts the React application and tells the host when it resumes and ends,
 * so that modules find it as their current activity.
 */
public abstract class ReactActivity extends Activity {

    /** The name of the JavaScript component this activity shows. */
    protected String getMainComponentName() {
        return null;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }
}
