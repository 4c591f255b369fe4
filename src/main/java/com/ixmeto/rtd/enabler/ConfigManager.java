package com.ixmeto.rtd.enabler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

/**
 * Holds the SDK's settings and the objects shared by its operations: the one TransactionController
 * and the HTTP client for the RTD server's request and download interfaces. A platform layer
 * (AndroidConfigManager) creates it from the settings file and installs it.
 * <p>
 * Settings read: requestInterfaceURL, downloadInterfaceURL, user, password (HTTP Basic
 * credentials), messageVersion, connectRetries, retryDelay (ms), softwareBuildVersion.
 */
public class ConfigManager {
    private static final Logger logger = Logger.getLogger(ConfigManager.class.getName());
    /**
     * Parent of every SDK logger; test mode lowers its level. Held here so the level stays set.
     */
    private static final Logger sdkLogger = Logger.getLogger("com.ixmeto.rtd.enabler");
    private static ConfigManager instance;

    private final Properties settings;
    private final String deviceId;
    private final String platform;
    private final URL requestInterfaceURL;
    private final URL downloadInterfaceURL;
    private final OkHttpClient httpClient;
    private ITransactionController transactionController;

    protected ConfigManager(final Properties settings, final String deviceId, final String platform) {
        this.settings = settings;
        this.deviceId = deviceId;
        this.platform = platform;
        try {
            this.requestInterfaceURL = new URL(settings.getProperty("requestInterfaceURL"));
            this.downloadInterfaceURL = new URL(settings.getProperty("downloadInterfaceURL"));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad interface URL in the settings", e);
        }
        // The cookie jar keeps the download interface's session cookies between rounds; the
        // authenticator answers a 401 once with Basic credentials.
        this.httpClient = new OkHttpClient.Builder()
                .cookieJar(new DownloadCookieJar())
                .authenticator(new BasicAuthenticator(settings.getProperty("user"), settings.getProperty("password")))
                .build();
    }

    /**
     * @throws IllegalStateException before the SDK has been initialised
     */
    public static ConfigManager getInstance() {
        final ConfigManager manager = instance;
        if (manager == null) {
            throw new IllegalStateException("SDK not initialised");
        }
        return manager;
    }

    protected static synchronized void setInstance(final ConfigManager manager) {
        instance = manager;
    }

    protected static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * The one TransactionController, created on first use.
     */
    public synchronized ITransactionController getTransactionControllerInstance() {
        if (this.transactionController == null) {
            this.transactionController = new TransactionController();
        }
        return this.transactionController;
    }

    /**
     * In test mode the SDK's loggers pass FINE records (messages sent and received) as well.
     */
    public void setTestMode(final boolean testMode) {
        sdkLogger.setLevel(testMode ? Level.FINE : Level.INFO);
        logger.info("Test mode " + testMode);
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getSoftwareBuildVersion() {
        return this.settings.getProperty("softwareBuildVersion");
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public URL getDownloadInterfaceURL() {
        return this.downloadInterfaceURL;
    }

    URL getRequestInterfaceURL() {
        return this.requestInterfaceURL;
    }

    OkHttpClient getHttpClient() {
        return this.httpClient;
    }

    int getIntSetting(final String key) {
        return Integer.parseInt(this.settings.getProperty(key).trim());
    }

    /**
     * The logger DownloadCookieJar and BasicAuthenticator write to.
     */
    static Logger logger() {
        return logger;
    }
}
