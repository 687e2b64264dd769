/*
 * Refreshes the signed-in user's account data from the API for MainActivity and formats the
 * balance for display. refreshBalance fetches the user by the stored user name and parses the
 * reply on a new thread. It then stores the result on the activity and, when a remote auth value
 * is waiting, looks up the caller ID and acknowledges it. The caller's Runnable always goes back
 * to the UI thread, on failure as well. getBalance later reads the balance that refreshBalance
 * stored on the activity.
 */
package com.tallerex.mobile.widgets;

import android.util.Log;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class BalanceDelegate {

    private MainActivity activity;

    public BalanceDelegate(MainActivity activity) {
        this.activity = activity;
    }

    public void refreshBalance(final Runnable callback) {
        TallerexLogger.log("Dialer","Api","Internet connection: " + NetUtils.isNetworkAvailable(activity) + " Before GetUserByUserName");
        final ApiClient apiClient = activity.getApiClient();
        apiClient.getUserInfo(Prefs.getString("PREFS_USER_NAME"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log("Dialer","Api"," Response success: GetUserByUserName; " + "response: " + content);
                // Parsing and saving happen off the UI thread; only the callback is posted back to
                // it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        UserInfo userInfo = ObjParser.parseUserInfo(content);
                        if(userInfo != null) {
                            userInfo.saveFullInfo(false);
                            activity.setUserInfo(userInfo);
                            // Any selection type other than "0" clears the last access number that
                            // was sent.
                            if(!userInfo.getAccessNumberSelectionType().equalsIgnoreCase("0"))
                                Prefs.save("PREFS_LAST_SENT_ACCESS_NUMBER", "");
                            // Only a remote auth value longer than six characters starts the
                            // caller-ID lookup.
                            if(AuthNumberManager.getAuthRemote() != null && !AuthNumberManager.getAuthRemote().isEmpty() && AuthNumberManager.getAuthRemote().length() > 6) {
                                handleRemoteAuthNumber(apiClient);
                            }
                        }
                        // This runs even when parsing gave null, so the caller is always notified
                        // once per successful response.
                        activity.runOnUiThread(callback);
                    }
                }).start();

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log("Dialer","Api"," Response fail: GetUserByUserName; " + "response: " + content);
                activity.runOnUiThread(callback);
            }
        });

    }

    /**
     * The caller ID is fetched and its ISO3 code used to store the remote auth number. The
     * override is then acknowledged with ackRemoteAuth. Every outcome clears the stored remote
     * value: an ack success or failure, a failed request, or a reply that can't be parsed.
     */
    private void handleRemoteAuthNumber(final ApiClient apiClient){
        apiClient.getAuthCallerID(new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                TallerexLogger.log(null,"Api", "GetAuthenticatedCallerId Response success: " + content);
                try {
                    JSONObject obj = new JSONObject(content);
                    // The value is thrown away, but getString throws when CallerID is missing,
                    // which sends control to the catch block.
                    obj.getString("CallerID");
                    final String iso3 = obj.getString("Iso3");
                    Log.i("ISO3", "from api: " + iso3 + "(" +iso3.length()+")");
                    if(iso3 != null && !iso3.isEmpty()){
                        AuthNumberManager.setAuthNumber(iso3,AuthNumberManager.getAuthRemote(),false,false,true,apiClient);
                        apiClient.ackRemoteAuth(AuthNumberManager.getAuthRemote(), new AsyncHttpResponseHandler(){
                            @Override
                            public void onSuccess(int statusCode, String content) {
                                super.onSuccess(statusCode, content);
                                TallerexLogger.log("AuthOverride","Api","ClearAuthenticatedCallerIdOverride Response success: " + content);
                                AuthNumberManager.setAuthRemote("");
                            }
                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                TallerexLogger.log("AuthOverride","Api","ClearAuthenticatedCallerIdOverride Response fail: "+content);
                                AuthNumberManager.setAuthRemote("");
                            }
                        });
                    }
                } catch (Exception ex) {
                    // The handler's own onFailure logs and clears the remote value, and it is
                    // cleared again here; super.onSuccess below still runs afterwards.
                    onFailure(ex, "COULD NOT CONVERT TO JSONOBJECT");
                    AuthNumberManager.setAuthRemote("");
                }
                super.onSuccess(content);

            }
            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                TallerexLogger.log(null,"Api", "GetAuthenticatedCallerId Response fail: "+content);
                super.onFailure(error, content);
                AuthNumberManager.setAuthRemote("");
            }
        },true);
    }

    /**
     * Returns an empty string when the activity is gone or finishing, or when there is no user
     * info or balance yet.
     */
    public String getBalance() {
        if(activity == null || activity.isFinishing() || activity.getUserInfo() == null || activity.getUserInfo().getCurrentBalance() == null)
            return "";

        Double balance = activity.getUserInfo().getCurrentBalance();
        // For 12.5 the string is "12.5", which splits into "12" and "5", so the result is
        // "$12.50"; 3.25 stays "$3.25".
        String strBalance = "" + balance;
        String[] arr = strBalance.split("\\.");
        // pad a single decimal digit to two, e.g. 1.5 -> 1.50
        if (arr != null && arr[1].length() == 1)
            strBalance = balance + "0";

        return "$" + strBalance;
    }
}
