// Stands in for the HTTP library's response callbacks: AsyncHttpClient calls them on the main thread.
package com.onix.httpclient;

public class AsyncHttpResponseHandler {

    public void onSuccess(String content) {
    }

    /** Called for a 2xx response; by default passes the body on to onSuccess(String). */
    public void onSuccess(int statusCode, String content) {
        onSuccess(content);
    }

    /** An HttpResponseException with the status for any other response, or the network error with a null body. */
    public void onFailure(Throwable error, String content) {
    }
}
