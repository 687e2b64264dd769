/*
 * Links a host Context, which must implement PushListener, to push delivery and token
 * registration. startPush registers a receiver for the package-private PUSH_RECEIVED broadcast and
 * asks Firebase for the current token, which it hands to GCMServerUtilities.register. Each
 * broadcast is unpacked into a PushItem and a push type and passed to the listener. stopPush
 * deletes the Firebase instance ID and asks the server to unregister the last token received.
 * destroy removes the receiver and also deletes the instance ID.
 */
package com.tallerex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tallerex.mobile.data.models.PushItem;

public class GcmManager {

    private static final String TAG = "GcmManager";

    private Context mContext;
    private String token;
    private PushListener mPushListener;

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects the broadcast to carry extras with a serializable PushItem under "ARG_PUSH".
            // An intent without extras throws here.
            PushItem pushItem = (PushItem) intent.getExtras().getSerializable("ARG_PUSH");

            if (mPushListener != null)
                mPushListener.onPushReceived(pushItem, intent.getExtras().getString("INTENT_ARG_PUSH_TYPE"));
        }
    };

    public interface PushListener {
        void onPushReceived(PushItem pushItem, String pushType);
    }

    public GcmManager(Context context) {
        this.mContext = context;
        // The host context must implement PushListener; otherwise construction fails with a
        // ClassCastException.
        this.mPushListener = (PushListener) context;
    }

    public void startPush() {
        // Not exported, so only broadcasts from within this app reach the receiver.
        ContextCompat.registerReceiver(mContext, mHandleMessageReceiver, new IntentFilter("com.tallerex.mobile.PUSH_RECEIVED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new Instance ID token
                    token = task.getResult();
                    // The token is kept in the field so that stopPush can later unregister it.
                    Log.d(TAG, "PUSH TOKEN: " + token);

                    try {
                        // register starts its own thread, so this catch only covers starting that
                        // thread, not the server call.
                        GCMServerUtilities.register(mContext, token);
                    } catch (Exception aRE) {

                        Log.d(TAG, "PUSH TOKEN SERVER REGISTRATION EXCEPTION: " + aRE.getMessage());
                    }

                }
            });
        } catch (Exception aRE) {
            Log.d(TAG, "PUSH TOKEN SERVER REGISTRATION EXCEPTION: " + aRE.getMessage());
        }
    }

    public void destroy() {
        try {
            // This throws if startPush never registered the receiver. The exception is swallowed,
            // and the instance ID is then not deleted.
            mContext.unregisterReceiver(mHandleMessageReceiver);
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
        }
    }

    public void stopPush() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
            // Null when no token was ever received, in which case only the Firebase ID is deleted.
            if (token != null) {
                GCMServerUtilities.unregister(mContext, token);
            }
        } catch (Exception aRE) {
            Log.d(TAG, "stopPush EXCEPTION: " + aRE.getMessage());
        }
    }
}
