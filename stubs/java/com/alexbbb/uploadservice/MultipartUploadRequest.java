// Stand-in for the upload service's multipart request: POSTs files and fields as multipart/form-data on a background thread.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MultipartUploadRequest {
    private final String mUploadId;
    private final String mUrl;
    private final List<String[]> mFiles = new ArrayList<>();
    private final List<String[]> mHeaders = new ArrayList<>();
    private final List<String[]> mParams = new ArrayList<>();
    private int mMaxRetries;
    private int mLastPercent;

    /**
     * The context is not used here; the library starts its upload service with it, while this stub
     * uploads on a plain thread started by startUpload.
     */
    public MultipartUploadRequest(Context context, String uploadId, String serverUrl) {
        mUploadId = uploadId;
        mUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        mFiles.add(new String[]{path, parameterName, fileName, contentType});
        return this;
    }

    public MultipartUploadRequest addHeader(String name, String value) {
        mHeaders.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        mParams.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        mMaxRetries = maxRetries;
        return this;
    }

    /**
     * The config is ignored, so no notification appears, unlike the library, which shows the
     * upload's progress in a notification built from this config.
     */
    public MultipartUploadRequest setNotificationConfig(UploadNotificationConfig config) {
        return this;
    }

    public void startUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int attempt = 0; ; attempt++) {
                    try {
                        upload();
                        return;
                    } catch (final IOException e) {
                        if (attempt >= mMaxRetries) {
                            UploadServiceBroadcastReceiver.post(r -> r.onError(mUploadId, e));
                            return;
                        }
                    }
                }
            }
        }, "upload-" + mUploadId).start();
    }

    private void upload() throws IOException {
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        List<byte[]> fileHeads = new ArrayList<>();
        StringBuilder fields = new StringBuilder();
        for (String[] p : mParams)
            fields.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(p[0])
                    .append("\"\r\n\r\n").append(p[1]).append("\r\n");
        mLastPercent = -1;
        long total = bytes(fields.toString()).length;
        for (String[] f : mFiles) {
            byte[] head = bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[1] + "\"; filename=\""
                    + f[2] + "\"\r\nContent-Type: " + f[3] + "\r\n\r\n");
            fileHeads.add(head);
            total += head.length + new File(f[0]).length() + 2;
        }
        byte[] end = bytes("--" + boundary + "--\r\n");
        total += end.length;

        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            for (String[] h : mHeaders) conn.setRequestProperty(h[0], h[1]);
            long sent = 0;
            try (OutputStream out = conn.getOutputStream()) {
                sent = write(out, bytes(fields.toString()), sent, total);
                for (int i = 0; i < mFiles.size(); i++) {
                    sent = write(out, fileHeads.get(i), sent, total);
                    try (InputStream in = new FileInputStream(mFiles.get(i)[0])) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            sent += n;
                            progress(sent, total);
                        }
                    }
                    sent = write(out, bytes("\r\n"), sent, total);
                }
                write(out, end, sent, total);
            }
            final int code = conn.getResponseCode();
            InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            final String message = body == null ? "" : read(body);
            UploadServiceBroadcastReceiver.post(r -> r.onCompleted(mUploadId, code, message));
        } finally {
            conn.disconnect();
        }
    }

    private long write(OutputStream out, byte[] data, long sent, long total) throws IOException {
        out.write(data);
        progress(sent + data.length, total);
        return sent + data.length;
    }

    /** Reported once per whole percent. */
    private void progress(final long sent, final long total) {
        final int percent = (int) (sent * 100 / total);
        if (percent == mLastPercent) return;
        mLastPercent = percent;
        UploadServiceBroadcastReceiver.post(r -> {
            r.onProgress(mUploadId, sent, total);
            r.onProgress(mUploadId, percent);
        });
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
