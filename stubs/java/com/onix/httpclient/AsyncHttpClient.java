// Stands in for the app's async HTTP client library, written from its callers over Apache HttpClient 4.5.
package com.onix.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncHttpClient {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int mTimeout = 10000;
    private SSLSocketFactory mSslFactory;

    /** Connect and read timeout in milliseconds. */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /** Sent with every later request; replaces a header of the same name. */
    public void addHeader(String name, String value) {
        synchronized (mHeaders) {
            mHeaders.put(name, value);
        }
    }

    /** Used for https URLs, on port 443 unless the URL names one. */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        mSslFactory = factory;
    }

    public void get(String url, AsyncHttpResponseHandler handler) {
        send(url, false, null, null, handler);
    }

    public void post(Context context, String url, HttpEntity entity, String contentType, AsyncHttpResponseHandler handler) {
        send(url, true, entity, contentType, handler);
    }

    private void send(final String url, final boolean post, final HttpEntity entity, final String contentType,
                      final AsyncHttpResponseHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                Runnable callback;
                try {
                    final Result r = execute(url, post, entity, contentType);
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            if (r.ok()) handler.onSuccess(r.status, r.body);
                            else handler.onFailure(r.error(), r.body);
                        }
                    };
                } catch (final Exception e) {
                    callback = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e, null);
                        }
                    };
                }
                main.post(callback);
            }
        });
    }

    static final class Result {
        int status;
        String reason;
        String body;

        boolean ok() {
            return status >= 200 && status < 300;
        }

        HttpResponseException error() {
            return new HttpResponseException(status, reason);
        }
    }

    /** Runs the request on the calling thread with this client's headers, timeout and SSL factory. */
    Result execute(String url, boolean post, HttpEntity entity, String contentType) throws IOException {
        HttpRequestBase request;
        if (post) {
            HttpPost p = new HttpPost(url);
            if (entity != null) p.setEntity(entity);
            request = p;
        } else {
            request = new HttpGet(url);
        }
        synchronized (mHeaders) {
            for (Map.Entry<String, String> h : mHeaders.entrySet()) request.setHeader(h.getKey(), h.getValue());
        }
        if (contentType != null) request.setHeader("Content-Type", contentType);
        request.setConfig(RequestConfig.custom().setConnectTimeout(mTimeout).setSocketTimeout(mTimeout)
                .setConnectionRequestTimeout(mTimeout).build());

        ConnectionSocketFactory https = new LegacySocketFactory(
                mSslFactory != null ? mSslFactory : SSLSocketFactory.getSocketFactory(), mTimeout);
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", https).build());
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager).build();
             CloseableHttpResponse response = client.execute(request)) {
            Result r = new Result();
            r.status = response.getStatusLine().getStatusCode();
            r.reason = response.getStatusLine().getReasonPhrase();
            r.body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            return r;
        }
    }

    /**
     * Connects through the given SSLSocketFactory by its scheme-socket methods only, which the
     * Android framework's class of the same name also has.
     */
    private static final class LegacySocketFactory implements ConnectionSocketFactory {
        private final SSLSocketFactory mFactory;
        private final int mTimeout;

        LegacySocketFactory(SSLSocketFactory factory, int timeout) {
            mFactory = factory;
            mTimeout = timeout;
        }

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return mFactory.createSocket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remote,
                                    InetSocketAddress local, HttpContext context) throws IOException {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, mTimeout);
            return mFactory.connectSocket(socket, host.getHostName(), remote.getPort(),
                    local != null ? local.getAddress() : null, local != null ? local.getPort() : 0, params);
        }
    }
}
