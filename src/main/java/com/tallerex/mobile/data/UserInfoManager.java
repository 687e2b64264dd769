/*
 * Fetches the signed-in user's data after sign-up or login and stores it locally through a chain
 * of three asynchronous requests. The first request gets the user record for the saved user name,
 * the second gets the application parameters, and the third gets the access numbers for all
 * regions. Each step starts only after the previous one was parsed and saved, so a failure at any
 * step ends the chain with infoErrorCallback. stopProgressCallback runs only when all three
 * results have been stored.
 */
package com.tallerex.mobile.data;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.tallerex.mobile.App;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import java.util.List;

public class UserInfoManager {


    /**
     * The user name comes from preferences. A user record that does not parse ends the chain with
     * infoErrorCallback before any parameters are requested.
     */
    public static void loadUserInfo(final App app, final Runnable infoErrorCallback, final Runnable stopProgressCallback) {
        final ApiClient apiClient = app.getApiClient();
        TallerexLogger.log("SignUp / Login", "Api", "Internet connection: " + NetUtils.isNetworkAvailable(app) + " Before GetUserByUserName");
        apiClient.getUserInfo(Prefs.getString("PREFS_USER_NAME"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log("SignUp / Login", "Api", "GetUserByUserName Response success: " + content);
                UserInfo userInfo = ObjParser.parseUserInfo(content);
                // Only a parsed user record is saved, with saveFullInfo(true), and only then does
                // the parameters request start.
                if (userInfo != null) {
                    userInfo.saveFullInfo(true);
                    apiClient.getAppParams(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String content) {
                            TallerexLogger.log("SignUp / Login", "Api", "GetApplicationParams Response success: " + content);
                            AppParams params = ObjParser.parseAppParams(content);

                            // Stored parameters are replaced as a whole: the old AppParams rows
                            // are deleted before the new one is saved. Access numbers are fetched
                            // only after that save.
                            if (params == null) {
                                infoErrorCallback.run();
                            } else {
                                Delete.from(AppParams.class).execute();
                                params.save();
                                updateAccessNumbers(app, infoErrorCallback, stopProgressCallback);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            TallerexLogger.log("SignUp / Login", "Api", "GetApplicationParams Response fail: " + content);
                            infoErrorCallback.run();
                        }
                    });
                } else {
                    infoErrorCallback.run();
                }


            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                infoErrorCallback.run();
                TallerexLogger.log("SignUp / Login", "Api", "GetUserByUserName Response fail: " + content);
            }

        });
    }


    /**
     * Requests access numbers with a null region, which the log labels as ALL. Parsing and saving
     * run on a new thread, so stopProgressCallback, or infoErrorCallback after an exception there,
     * runs off the HTTP callback's thread.
     */
    private static void updateAccessNumbers(final App app, final Runnable infoErrorCallback, final Runnable stopProgressCallback) {
        app.getApiClient().getAccessNumberForRegion(null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TallerexLogger.log("SignUp / Login", "Api", "GetAccessNumberForRegion ALL Response success: " + content);
                            // Existing AccessCountry rows are deleted before parsing. A null parse
                            // result therefore leaves the table empty, yet it still counts as
                            // success and calls stopProgressCallback.
                            Delete.from(AccessCountry.class).execute();
                            List<AccessCountry> countries = ObjParser.parseAccessCountries(content);
                            if (countries != null) {
                                for (AccessCountry accessCountry : countries) {
                                    accessCountry.save();
                                }
                            }
                            stopProgressCallback.run();
                        } catch (Exception ex) {
                            infoErrorCallback.run();
                        }

                    }
                }).start();


            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                // A failed request leaves the existing AccessCountry rows untouched.
                infoErrorCallback.run();
                TallerexLogger.log("SignUp / Login", "Api", "GetAccessNumberForRegion ALL Response fail: " + content);

            }
        });


    }


}
