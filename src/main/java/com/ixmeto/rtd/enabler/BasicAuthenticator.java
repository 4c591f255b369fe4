/*
 * Supplies HTTP Basic credentials when OkHttp reports an authentication challenge, retrying a
 * request once with an Authorization header built from the stored username and password.
 */
package com.ixmeto.rtd.enabler;

import java.io.IOException;
import java.util.logging.Level;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class BasicAuthenticator implements Authenticator {
    private String username;
    private String password;

    BasicAuthenticator(final String username, final String password) {
        this.username = username;
        this.password = password;
    }
    
    /**
     * Returning null makes OkHttp stop retrying and hand the challenge response to the caller.
     * Otherwise the original request is rebuilt with the header added.
     */
    @Override
    public final Request authenticate(final Route route, final Response response) throws IOException {
        // Credentials were already sent with this request; give up.
        if (response.request().header("Authorization") != null) {
            return null;
        }
        ConfigManager.logger().log(Level.FINE, "Authenticating for response: " + response);
        final String credential = Credentials.basic(this.username, this.password);
        return response.request().newBuilder().header("Authorization", credential).build();
    }
}
