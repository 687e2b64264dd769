/*
 * Sends this device's push token to the server on a background thread, and later tells the server
 * to drop it. register reads the stored user name and password, builds an ApiClient and loads the
 * user info once. It then loops up to MAX_ATTEMPTS times: it saves the token to Prefs, gathers the
 * locale and app version, and calls updateREGID, treating a null response as a failure. A success
 * sets GCMRegistrar's registered-on-server flag and stops the loop. unregister makes a single call
 * with an empty token and clears that flag whatever the server answers; both methods return before
 * any network work runs.
 */
package com.tallerex.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

/**
 * Helper class used to send the push token to the server.
 */
public final class GCMServerUtilities {

    /**
     * At most three attempts. An exception from Prefs.save or from the server call is logged
     * and leads to a retry.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base wait before a retry. With the random 0–999 ms added, the first wait falls between 2000
     * and 2999 ms and doubles after each failure. For example, at 2500 ms: attempt 1 fails and
     * waits 2500, attempt 2 fails and waits 5000, and attempt 3 fails and gives up with no further
     * wait.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * One shared generator supplies the jitter for every register call.
     */
    private static final Random random = new Random();

    /**
     * Register this account/device pair within the server.
     */
    public static void register(final Context context, final String regId) {

        // The work runs on a new thread, so the caller never sees a failure or the result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userEmail = Prefs.getString("PREFS_USER_NAME", "");
                // Only an empty stored user name skips registration. Nothing is saved or sent in
                // that case.
                if (userEmail != null && userEmail.length() == 0) return;

                String password = Prefs.getString("PREFS_USER_PASS");
                ApiClient client = new ApiClient(context.getApplicationContext());
                client.setPassName(userEmail, password);
                // Read once, before the loop, so every attempt sends the same user details. If it
                // is null, the first getter call throws inside the inner try and counts as a
                // failed attempt.
                UserInfo uif = UserInfo.getFullInfo(false);

                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

                for (int i = 1; i <= MAX_ATTEMPTS; i++) {

                    try {
                        // Saved again on every attempt and before the server call, so the token is
                        // stored even when all attempts fail.
                        Prefs.save("GCM_REG_ID", regId);
                        try{
                            String language = context.getResources().getConfiguration().locale.getDisplayLanguage(new Locale("en"));
                            String language_code = context.getResources().getConfiguration().locale.getLanguage();
                            // Built from language and country, for example "en" and "US" give
                            // "en-us". It is sent together with the English display name as
                            // "English;en-us".
                            String language_value = language_code + "-" + context.getResources().getConfiguration().locale.getCountry().toLowerCase();

                            // versionCode and versionName are combined below as "name (code)", for
                            // example "1.2 (34)".
                            String version = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode);
                            String vn = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
                            TallerexLogger.log(null,"Api","Internet connection: " + NetUtils.isNetworkAvailable(context) + " Before UpdateDeviceToken");
                            String response = client.updateREGID(context, uif.getAccountId(), uif.getFirstName(), uif.getLastName(), uif.getUserName(), regId,
                                        vn + " (" + version + ")", "android", language + ";" + language_value);
                            // A null response is turned into an exception so that the outer catch
                            // handles it as a retry.
                            if (response == null) throw new IOException("UpdateDeviceToken failed");
                            TallerexLogger.log(null,"Api"," Response success: UpdateDeviceToken; response: " + response);
                        } catch (Exception ex) {
                            TallerexLogger.log(null,"Api"," Response fail: UpdateDeviceToken; ");
                            // Rethrown after logging so that the retry loop, not this block,
                            // decides what happens next.
                            throw ex;
                        }

                        // Set only when the inner try completed without an exception.
                        GCMRegistrar.setRegisteredOnServer(context, true);
                        return;
                    } catch (Exception e) {
                        // After the last failed attempt the loop ends at once without sleeping.
                        // The registered-on-server flag is left unchanged.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag and abandons the remaining attempts.
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // Doubling gives the 2x, 4x growth between attempts.
                        backoff *= 2;
                    }
                }
            }
        }).start();
    }

    /**
     * Unregister this account/device pair within the server.
     */
    static void unregister(final Context context, final String regId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure while building the client or loading user info is swallowed here,
                // and the flag below is then not cleared.
                try {
                    ApiClient client = new ApiClient(context.getApplicationContext());
                    client.setPassName(Prefs.getString("PREFS_USER_NAME"), Prefs.getString("PREFS_USER_PASS"));
                    UserInfo uif = UserInfo.getFullInfo(false);
                    try{

                        TallerexLogger.log(null,"Api","Internet connection: " + NetUtils.isNetworkAvailable(context) + " Before UpdateDeviceToken");
                        String version = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode);
                        String vn = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
                        // A single attempt with no retry. The response is logged as success even
                        // when it is null. The token argument is sent as an empty string.
                        TallerexLogger.log(null,"Api"," Response success: UpdateDeviceToken; response: " +
                                client.updateREGID(context, uif.getAccountId(),  uif.getUserName(), "", "", "",
                                        vn + " (" + version + ")", "android", ""));
                    } catch (Exception ex) {
                        TallerexLogger.log(null,"Api"," Response fail: UpdateDeviceToken; ");
                    }
                    // Reached whether the server call succeeded or failed, because the inner catch
                    // swallows the failure.
                    GCMRegistrar.setRegisteredOnServer(context, false);
                } catch (Exception e) {
                }
            }
        }).start();
    }

}
