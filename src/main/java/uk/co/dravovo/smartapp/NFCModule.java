/*
 * Exposes NFC control to the React Native JavaScript layer under the name returned by getName.
 * getInfo initialises the card SDK's configuration and reports the platform and software build
 * version through callbacks. startNFC, stopNFC, deductStoredUse and performPendingRequests log
 * their call and forward it to the current activity, cast to MainActivity. The platform and
 * buildVersion fields hold placeholder text until getInfo runs with an activity present, then keep
 * the last values read.
 */
package uk.co.dravovo.smartapp;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.ixmeto.rtd.enabler.AndroidConfigManager;
import com.ixmeto.rtd.enabler.ConfigManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

/**
 * NFC package JS interface
 *
 */
public class NFCModule extends ReactContextBaseJavaModule {

    /**
     * Static, so each construction replaces it and it holds the context of the most recently
     * created module.
     */
    private static ReactApplicationContext reactContext;
    private static final String DURATION_SHORT_KEY = "SHORT";
    private static final String DURATION_LONG_KEY = "LONG";

    /**
     * Mode codes; startNFC passes its integer mode argument unchanged to MainActivity.startNFC.
     */
    public static final int VIEWING_PRODUCTS = 0x00000001;
    public static final int LOADING_PRODUCTS = 0x00000002;
    public static final int FLEXI_ACTIVATION = 0x00000003;

    protected String platform;
    protected String buildVersion;

    NFCModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        platform = "wrong platform";
        buildVersion = "wrong build version";

    }

    @Override
    public Map<String, Object> getConstants() {
        // Publishes the Toast durations to JavaScript as the constants SHORT and LONG.
        final Map<String, Object> constants = new HashMap<>();
        constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
        constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
        return constants;
    }

    // ######################################
    // Methods to be used by JavaScript layer
    // ######################################

    @ReactMethod
    public void getInfo(final Callback error, final Callback success) {

        try {
            // With no activity, the SDK is not touched and success still fires with the current
            // field values, which are the placeholders on a first call.
            final Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                // Initialise SDK
                AndroidConfigManager.initialise(
                        currentActivity.getApplication());
                // Test mode is switched off before the platform and build version are read from
                // the same ConfigManager instance.
                ConfigManager.getInstance().setTestMode(false);
                platform = ConfigManager.getInstance().getPlatform();
                buildVersion =
                        ConfigManager.getInstance().getSoftwareBuildVersion();
            }
            success.invoke(platform, buildVersion);
        } catch (Exception e) {
            // Any exception, including one from SDK initialisation, reaches JavaScript only as the
            // string "Error", and success is not invoked.
            error.invoke("Error");
        }
    }

    @ReactMethod
    public void startNFC(String message, int mode) {
        Log.d("OTRL", "startNFC: " + message + ", mode: " + mode);
        // Requires the current activity to be a MainActivity; with no activity or another type the
        // call throws, since nothing here checks or catches.
        MainActivity activity = (MainActivity) getCurrentActivity();
        activity.startNFC(mode);
    }

    @ReactMethod
    public void stopNFC(String message) {
        Log.d("OTRL", "stopNFC: " + message);
        MainActivity activity = (MainActivity) getCurrentActivity();
        activity.stopNFC();
    }

    @ReactMethod
    public void deductStoredUse(String message) {
        Log.d("OTRL", "deductStoredUse: " + message);
        MainActivity activity = (MainActivity) getCurrentActivity();
        activity.deductStoredUse();
    }

    @ReactMethod
    public void performPendingRequests() {
        Log.d("OTRL", "performPendingRequests");
        MainActivity activity = (MainActivity) getCurrentActivity();
        activity.performPendingRequests();
    }


    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string.
        return "NFCModule";
    }
}
