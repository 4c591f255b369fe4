/*
 * Keeps cookies only for the download interface URL held by ConfigManager. It hands them back on
 * later requests to that same URL and returns an empty list for every other URL.
 */
package com.ixmeto.rtd.enabler;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

final class DownloadCookieJar implements CookieJar {
    /**
     * The last cookie list saved for the download interface. It is null until a matching response
     * arrives, and each matching response replaces it instead of merging.
     */
    private List<Cookie> cookies;

    DownloadCookieJar() {
    }

    @Override
    public final void saveFromResponse(final HttpUrl url, final List<Cookie> cookies) {
        ConfigManager.logger().log(Level.FINER, "inside saveFromResponse " + url);
        // The URL is read from ConfigManager on each call, so the current value is used. The match
        // is exact string equality, so a different query string or trailing slash does not count.
        final URL downloadUrl = ConfigManager.getInstance().getDownloadInterfaceURL();
        // Only cookies set by the download interface are kept.
        if (downloadUrl != null && url.toString().equals(downloadUrl.toString())) {
            ConfigManager.logger().log(Level.FINE, "Saving cookies for download interface: " + cookies);
            this.cookies = cookies;
        }
    }
    
    @Override
    public final List<Cookie> loadForRequest(final HttpUrl url) {
        ConfigManager.logger().log(Level.FINER, "inside loadForRequest " + url);
        final URL downloadUrl = ConfigManager.getInstance().getDownloadInterfaceURL();
        if (downloadUrl != null && url.toString().equals(downloadUrl.toString())) {
            if (this.cookies != null) {
                ConfigManager.logger().log(Level.FINE, "Returning cookies for download interface: " + this.cookies);
                return this.cookies;
            }
        }
        // Other URLs, or the download URL before any save, get a fresh empty list, not null.
        return new ArrayList<Cookie>();
    }
}
