/*
 * Loads application parameters, caches them in the local database and uses their production URL to
 * configure ApiClient and TallerexConstants. firstLoadAppParams prefers a fresh server copy
 * whenever the network is up and falls back to the stored row only when offline.
 * updateUserLanguage separately reports the device language and app version to the server from a
 * background thread.
 */
package com.tallerex.mobile.data;

import android.content.pm.PackageManager;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.common.TallerexConstants;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.interfaces.AppParamsManagerCallback;
import com.tallerex.mobile.utils.NetUtils;

import java.util.Locale;

public class AppParamsManager {
    /**
     * There are four cases. Online with a good response, it replaces the cache, configures the
     * URLs and calls onSuccess. Online with an unparseable response, it calls onSuccess with null
     * and leaves the cache and URLs alone. Online with a failed request, it calls onFailure
     * without using the cache. Offline, it uses the cached row, and offline with nothing cached it
     * calls neither callback method.
     */
    public static void firstLoadAppParams(final App app, final AppParamsManagerCallback callback) {
        TallerexLogger.log("SignUp / Login", "Api", "Internet connection: " + NetUtils.isNetworkAvailable(app.getApplicationContext()) + " Before GetApplicationParams");

        final AppParams appParams = Select.from(AppParams.class).fetchSingle();
        boolean networkAvailable = NetUtils.isNetworkAvailable(app.getApplicationContext());

        if (appParams != null || networkAvailable) {
            if (networkAvailable) {
                app.getApiClient().getAppParams(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String responseBody) {
                        TallerexLogger.log("SignUp / Login", "Api", "GetApplicationParams Response success: " + responseBody);
                        AppParams newAppParams = ObjParser.parseAppParams(responseBody);
                        if (newAppParams != null) {
                            // All stored rows are deleted first, so the table keeps one row and
                            // fetchSingle reads the new one.
                            Delete.from(AppParams.class).execute();
                            newAppParams.save();
                            initApis(newAppParams);
                        }
                        if (callback != null)
                            callback.onSuccess(newAppParams);
                    }

                    @Override
                    public void onFailure(Throwable t, String content) {
                        TallerexLogger.log("SignUp / Login", "Api", "GetApplicationParams Response fail: " + content);
                        if (callback != null)
                            callback.onFailure(t, content);
                    }
                });
            } else {
                if (appParams != null) {
                    initApis(appParams);

                    if (callback != null)
                        callback.onSuccess(appParams);
                }
            }

        }
    }

    /**
     * Points both ApiClient and TallerexConstants at the production URL from the params, so this
     * must run before requests that rely on them.
     */
    public static void initApis(AppParams appParams) {
        ApiClient.initApiUrls(appParams.getAPI_PROD_TallerexURL());
        TallerexConstants.initApiUrls(appParams.getAPI_PROD_TallerexURL());
    }

    public static void updateUserLanguage(final App app) {
        // Runs on a new thread because updateREGID returns its response directly instead of
        // through a handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiClient apiClient = app.getApiClient();
                String accountID = Prefs.getString("account_id", "");
                String emailAddress = Prefs.getString("EmailAddress", "");
                try {
                    // Combines the English display name of the language with the language and
                    // lower-cased country, so a Spanish-Mexico locale gives "Spanish;es-mx".
                    String displayLanguage = app.getResources().getConfiguration().locale.getDisplayLanguage(new Locale("en")) + ";" + app.getResources().getConfiguration().locale.getLanguage() + "-" + app.getResources().getConfiguration().locale.getCountry().toLowerCase();
                    String versionCode = Integer.toString(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA).versionCode);
                    String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_META_DATA).versionName;

                    TallerexLogger.log(null, "Api", "Internet connection: " + NetUtils.isNetworkAvailable(app) + " Before UpdateDeviceToken");
                    // The version is sent as "name (code)", such as "2.3 (45)". Any exception,
                    // including a missing package, logs only a generic failure.
                    String response = apiClient.updateREGID(app.getApplicationContext(), accountID, emailAddress, "", "", "", versionName + " (" + versionCode + ")", "android", displayLanguage);
                    TallerexLogger.log(null, "Api", " Response success: UpdateDeviceToken; response: " + response);

                } catch (Exception e) {
                    TallerexLogger.log(null, "Api", " Response fail: UpdateDeviceToken; ");
                }
            }
        }).start();
    }
}
