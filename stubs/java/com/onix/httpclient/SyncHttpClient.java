// Stands in for the HTTP library's blocking client: returns the body, or what onRequestFailed makes of a failure.
package com.onix.httpclient;

import android.content.Context;

import org.apache.http.HttpEntity;

public abstract class SyncHttpClient extends AsyncHttpClient {

    /** Gets an HttpResponseException and the body for a non-2xx response, or the network error and null. */
    public abstract String onRequestFailed(Throwable error, String content);

    public String get(String url) {
        return run(url, false, null, null);
    }

    public String post(Context context, String url, HttpEntity entity, String contentType) {
        return run(url, true, entity, contentType);
    }

    private String run(String url, boolean post, HttpEntity entity, String contentType) {
        try {
            Result r = execute(url, post, entity, contentType);
            return r.ok() ? r.body : onRequestFailed(r.error(), r.body);
        } catch (Exception e) {
            return onRequestFailed(e, null);
        }
    }
}
