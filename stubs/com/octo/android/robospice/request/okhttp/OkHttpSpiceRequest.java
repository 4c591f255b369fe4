// Stand-in for robospice's OkHttp module (robospice-okhttp), which no registry here serves.
package com.octo.android.robospice.request.okhttp;

import com.octo.android.robospice.request.SpiceRequest;
import com.squareup.okhttp.OkHttpClient;

/**
 * A SpiceRequest that runs over the OkHttp 1.x client handed to it by its service (or caller).
 */
public abstract class OkHttpSpiceRequest<RESULT> extends SpiceRequest<RESULT> {

    private OkHttpClient okHttpClient;

    public OkHttpSpiceRequest(Class<RESULT> clazz) {
        super(clazz);
    }

    public void setOkHttpClient(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
