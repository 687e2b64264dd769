// Stand-in for the upload service's status receiver: registered receivers get each upload's progress and result on the main looper.
package com.alexbbb.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UploadServiceBroadcastReceiver {
    private static final Set<UploadServiceBroadcastReceiver> sRegistered = new CopyOnWriteArraySet<>();

    interface Event {
        void deliver(UploadServiceBroadcastReceiver receiver);
    }

    static void post(final Event event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UploadServiceBroadcastReceiver r : sRegistered) event.deliver(r);
            }
        });
    }

    /**
     * The context is ignored here; the library's class is a BroadcastReceiver that registers
     * itself with that context.
     */
    public void register(Context context) {
        sRegistered.add(this);
    }

    public void unregister(Context context) {
        sRegistered.remove(this);
    }

    public void onProgress(String uploadId, int progress) {
    }

    public void onProgress(String uploadId, long uploadedBytes, long totalBytes) {
    }

    public void onError(String uploadId, Exception exception) {
    }

    public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
    }
}
