package com.ixmeto.rtd.enabler;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * ConfigManager for Android: reads the SDK's settings file (classpath resource
 * /rtd-enabler.properties, shipped with the SDK), takes the device id from the Android ID (the
 * settings' deviceId when there is none) and sends java.util.logging records to logcat.
 */
public class AndroidConfigManager extends ConfigManager {
    static final String SETTINGS = "/rtd-enabler.properties";

    private AndroidConfigManager(final Properties settings, final String deviceId) {
        super(settings, deviceId, "Android " + Build.VERSION.RELEASE);
    }

    /**
     * Sets the SDK up. Later calls keep the manager (and TransactionController) already set up.
     */
    public static synchronized void initialise(final Application application) {
        if (isInitialised()) {
            return;
        }
        final Properties settings = new Properties();
        try (InputStream in = AndroidConfigManager.class.getResourceAsStream(SETTINGS)) {
            if (in == null) {
                throw new IOException("Missing settings " + SETTINGS);
            }
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        setInstance(new AndroidConfigManager(settings, androidId != null ? androidId : settings.getProperty("deviceId")));
        Logger.getLogger("").addHandler(new LogcatHandler());
    }
}
