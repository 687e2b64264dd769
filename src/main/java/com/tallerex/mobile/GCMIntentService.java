/*
 * Receives Firebase Cloud Messaging pushes, turns each into a PushItem and hands it on in one of
 * two ways. onMessageReceived takes the text from the data payload or, only when that is empty,
 * from the notification payload, copies type, SMSFrom and packageRegistrationId from the data,
 * then checks PREFS_APP_IS_LAUNCHED: false posts a notification that opens MainActivity, true
 * sends an in-app broadcast. onNewToken passes each refreshed token to
 * GCMServerUtilities.register.
 */
package com.tallerex.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.PushItem;

import java.util.Calendar;
import java.util.Map;

public class GCMIntentService extends FirebaseMessagingService {

    private static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());

        String messageContent = null;
        Map<String, String> data = null;

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            data = remoteMessage.getData();

            Log.d(TAG, "Message data payload: " + data);

            if (data.containsKey("content")) {
                messageContent = data.get("content");
            }

        }
        // Check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {

            messageContent = remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + messageContent);
        }

        // A push with null or empty text is neither shown nor broadcast.
        if (messageContent == null || messageContent.isEmpty()) {
            return;
        }

        PushItem pushItem = new PushItem();
        pushItem.setContent(messageContent);

        // Notification-only messages leave data null, so they keep the regular type and carry no
        // SMS sender or registration id.
        String pushType = "regular";

        if (data != null) {

            if (data.containsKey("type")) {
                pushType = data.get("type");
            }

            if (data.containsKey("SMSFrom")) {
                pushItem.setSmsFrom(data.get("SMSFrom"));
            }

            if (data.containsKey("packageRegistrationId")) {
                pushItem.setPackageRegistrationId(data.get("packageRegistrationId"));
            }
        }

        if (!Prefs.getBoolean(Constants.PREFS_APP_IS_LAUNCHED)) {
            generateNotification(this, pushItem, pushType);
        } else {
            sendBroadcastPush(this, pushItem, pushType);
        }

    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "onNewToken");
        // Send the new token to the server
        GCMServerUtilities.register(getApplicationContext(), refreshedToken);
    }

    private void sendBroadcastPush(Context context, PushItem pushItem, String pushType) {
        Intent intentRegister = new Intent(Constants.ACTION_PUSH_RECEIVED);
        // setPackage limits delivery to receivers in this app; putExtra accepts the PushItem only
        // as a Parcelable or Serializable.
        intentRegister.setPackage(context.getPackageName());
        intentRegister.putExtra(Constants.ARG_PUSH, pushItem);
        intentRegister.putExtra(Constants.INTENT_ARG_PUSH_TYPE, pushType);
        context.sendBroadcast(intentRegister);
    }

    private void sendBroadcastRegister(Context context) {
        Intent intentRegister = new Intent(Constants.ACTION_GCM_REGISTERED);
        context.sendBroadcast(intentRegister);
    }

    public static void generateNotification(Context context, PushItem pushItem,
            String pushType) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentMain = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running MainActivity, which then receives the push through
        // onNewIntent instead of being recreated.
        intentMain.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMain.putExtra(Constants.ARG_PUSH, pushItem);
        intentMain.putExtra(Constants.INTENT_ARG_PUSH_TYPE, pushType);

        // The request code keeps the low 28 bits of the clock, a non-negative int up to 268435455,
        // so each notification gets its own PendingIntent; with a fixed code FLAG_UPDATE_CURRENT
        // would overwrite older notifications' extras with the newest push.
        PendingIntent intentPending = PendingIntent.getActivity(context, (int)(System.currentTimeMillis() & 0xfffffff),
                intentMain, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Constants.NOTIFICATIONS_CHANNEL);
        builder.setContentText(pushItem.getContent());
        builder.setWhen(System.currentTimeMillis());

        if (pushType.equalsIgnoreCase("sms")) {
            builder.setContentTitle(context.getString(R.string.app_name) + " SMS");
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
        }
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        // -1 sets every bit, the same as Notification.DEFAULT_ALL, turning on default sound,
        // vibration and lights.
        builder.setDefaults(-1);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(intentPending);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (mNotificationManager != null) {
            // The id is the clock cast to int, keeping only its low 32 bits, so it can be
            // negative; a new id per call makes each push a separate notification instead of
            // replacing the last one.
            mNotificationManager.notify((int) Calendar.getInstance().getTimeInMillis(),
                    notification);
        }
    }
}
