/*
 * Places outgoing calls for a MainActivity and manages the caller ID that goes with them. initCall
 * asks the API for a request id. It then passes the listener either the country code argument,
 * with the id appended when required, or a locally built fallback number. call() registers a
 * call-state listener, dials through makeCallFiltered and shows the caller popup. Caller mode and
 * caller id live in Prefs: saveCallerInfo and syncCallerID write them, and initCall,
 * getActiveCallerId and call() read them. The call-started flag and the last phone state in Prefs
 * link call() to CallListener, which reopens MainActivity once the call goes idle.
 */
package com.tallerex.mobile.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.CallManagerService;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.OutCallerInfo;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.fragments.AccessNumberFragment;
import com.tallerex.mobile.interfaces.PhoneProcessingListener;

import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class CallManager {

    /**
     * The owning activity; supplies the API client, dialogs, user info and the context for
     * telephony and intents.
     */
    private MainActivity mActivity;

    public CallManager(MainActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Fetches the IP-based location and stores country ISO, latitude and longitude in Prefs. On a
     * parse error, an HTTP failure or no connection it stores "", "0" and "0" instead. The
     * optional yay runnable runs after the values are saved on each of these paths, so it can read
     * them straight away.
     */
    public void refreshIpLocation(final Runnable yay) {
        if (mActivity.checkConnection()) {
            mActivity.getApiClient().getIpLocation(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String responseString) {
                    super.onSuccess(statusCode, responseString);
                    TallerexLogger.log("CallManager", "SUCCESS", "IP2Location: " + responseString);
                    try {
                        // All three fields are read before any is saved, so a missing key throws
                        // before Prefs changes and the catch writes the reset values; the stored
                        // location is never partly updated.
                        JSONObject object = new JSONObject(responseString);
                        String CountryISO = object.getString("CountryShort");
                        String LatLoc = object.getString("Latitude");
                        String LanLoc = object.getString("Longitude");
                        Prefs.save("PREFS_LAST_IP_COUNTRY_ISO", CountryISO);
                        Prefs.save("PREFS_LAST_IP_LAT", LatLoc);
                        Prefs.save("PREFS_LAST_IP_LON", LanLoc);
                    } catch (JSONException e) {
                        Prefs.save("PREFS_LAST_IP_COUNTRY_ISO", "");
                        Prefs.save("PREFS_LAST_IP_LAT", "0");
                        Prefs.save("PREFS_LAST_IP_LON", "0");
                        e.printStackTrace();
                    }
                    if (yay != null) yay.run();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log("CallManager", "FAIL", "IP2Location: " + content);
                    Prefs.save("PREFS_LAST_IP_COUNTRY_ISO", "");
                    Prefs.save("PREFS_LAST_IP_LAT", "0");
                    Prefs.save("PREFS_LAST_IP_LON", "0");
                    if (yay != null) yay.run();
                }
            });
        } else {
            TallerexLogger.log("CallManager", "SUCCESS", "IP2Location: " + "OFFLINE");
            Prefs.save("PREFS_LAST_IP_COUNTRY_ISO" , "");
            Prefs.save("PREFS_LAST_IP_LAT", "0");
            Prefs.save("PREFS_LAST_IP_LON", "0");
            if (yay != null) yay.run();
        }
    }

    /**
     * Passes a null useDtmf, so the API call is made through the overload without the DTMF flag.
     */
    public void initCall(final String _realPhone,
                         final String _countryCode,
                         final String _pinCode,
                         final String _iso3,
                         final PhoneProcessingListener _listener) {
        initCall(_realPhone, _countryCode, _pinCode, _iso3, _listener, null);
    }

    /**
     * Resolves the number to dial and reports it through the listener. When offline, or when the
     * request or its response cannot be used, the listener gets the number
     * PhoneUtils.generatePhone builds from country code, pin and phone.
     */
    public void initCall(final String _realPhone,
                         final String _countryCode,
                         final String _pinCode,
                         final String _iso3,
                         final PhoneProcessingListener _listener,
                         final Boolean useDtmf) {
        try {

            boolean isInet = NetUtils.isNetworkAvailable(mActivity);
            TallerexLogger.log(null, "Api", "Internet connection: " + isInet + " Before InitiateOutgoingCallRequest");

            // Saved before the connection check, so the access contact is updated on the offline
            // path too.
            ContactUpdater.saveAccessContact(mActivity, _countryCode);

            if (!isInet) {
                _listener.phoneProcessed(
                        PhoneUtils.generatePhone(_countryCode, _pinCode, _realPhone),
                        _iso3);

                return;
            }

            AsyncHttpResponseHandler o = new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    TallerexLogger.log(null, "Api", " Response success: InitiateOutgoingCallRequest; response: " + content);
                    try {
                        JSONObject object = new JSONObject(content);
                        String error;
                        // getString throws when the key is missing, which lands in the catch below
                        // and yields the fallback number.
                        error = object.getString("Error");
                        if (error == null || error.isEmpty()) {
                            String id = object.getString("RequestId");

                            // A non-numeric id throws here, and ids outside 10..99999 are rejected
                            // below; either way the catch passes the fallback number, so RequestId
                            // "9" falls back while "10" is used.
                            long requestId = Long.valueOf(id);
                            if (requestId >= 10 && requestId <= 99999) {
                                String result = _countryCode;
                                // The id follows a comma only when DTMF is forced or no auth
                                // number is set; with id 12345 the listener gets the country code
                                // followed by ",12345".
                                if (AuthNumberManager.alwaysUseDTMF() || AuthNumberManager.isAuthNumberEmpty())
                                    result += "," + id;
                                _listener.phoneProcessed(
                                        result,
                                        _iso3);
                            } else {
                                throw new Exception();
                            }
                        } else {
                            // An API-reported error only shows an alert; the listener is not
                            // called on this path.
                            mActivity.showFailAlert(error, null);
                        }
                    } catch (Exception e) {
                        _listener.phoneProcessed(
                                PhoneUtils.generatePhone(_countryCode, _pinCode, _realPhone),
                                _iso3);
                    }

                    // Placed after the try/catch so the dialog shown before the request also
                    // closes when the fallback number was used.
                    mActivity.hideTransparrentDialog();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log(null, "Api", " Response fail: InitiateOutgoingCallRequest; response: " + content);

                    mActivity.hideTransparrentDialog();
                    // Blank messages are only printed, HTTP 300 failures close without an alert,
                    // and any other failure shows its message; failedProcessPhone runs in each
                    // case.
                    if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                        // status 300 gets no alert
                        if (!(error instanceof HttpResponseException)
                                || ((HttpResponseException) error).getStatusCode() != 300) {
                            mActivity.showFailAlert(error.getMessage(), null);
                        }
                    } else
                        error.printStackTrace();
                    _listener.failedProcessPhone();

                }
            };

            // Closed again by the response handler's onSuccess or onFailure.
            mActivity.showTransparrentDialog();
            String callerIdentity = "";
            // Maps the stored mode to the identity sent with the request: SIM sends "1", not-send
            // sends the blocked caller id from AppParams or "anonymous", always sends the stored
            // caller id, and default mode leaves it empty.
            int callerMode = getCurrentCallerMode();
            switch (callerMode) {
                case CALLER_MODE_SIM:
                    callerIdentity = "1";
                    break;
                case CALLER_MODE_NOT_SEND:
                    AppParams appParams = Select.from(AppParams.class).fetchSingle();
                    // A stored value that is null, empty or the text "null" counts as absent.
                    if(appParams != null && appParams.getBlockedCallerIdString() != null && !appParams.getBlockedCallerIdString().isEmpty() && !appParams.getBlockedCallerIdString().equalsIgnoreCase("null"))
                        callerIdentity = appParams.getBlockedCallerIdString();
                    else
                        callerIdentity = "anonymous";
                    break;
                case CALLER_MODE_ALWAYS:
                    callerIdentity = getCurrentCallerId();
                    break;
            }

            if(useDtmf == null) {
                mActivity.getApiClient().getDTMFCode(_realPhone, callerIdentity, o);
            }else{
                mActivity.getApiClient().getDTMFCode(_realPhone, callerIdentity, o, useDtmf);
            }

        } catch (Exception e) {
            _listener.phoneProcessed(
                    PhoneUtils.generatePhone(_countryCode, _pinCode, _realPhone),
                    _iso3);
        }
    }


    /**
     * Stores caller mode, id, ISO and display name under the keys the getters below read.
     */
    public void saveCallerInfo(int mode, String id, String iso, String name) {

        Prefs.save("PREFS_CALLER_MODE", mode);
        Prefs.save("PREFS_CURRENT_CALLER_ID", id);
        Prefs.save("PREFS_CURRENT_CALLER_ID_ISO", iso);
        Prefs.save("PREFS_CURRENT_CALLER_ID_NAME", name);
    }

    public static String getCurrentCallerId() {
        return Prefs.getString("PREFS_CURRENT_CALLER_ID");
    }

    public static String getCurrentCallerIdName() {
        return Prefs.getString("PREFS_CURRENT_CALLER_ID_NAME");
    }

    public String getCurrentCallerIso() {
        return Prefs.getString("PREFS_CURRENT_CALLER_ID_ISO");
    }

    /**
     * Defaults to 1, which is CALLER_MODE_DEFAULT, when no mode has been saved.
     */
    public int getCurrentCallerMode() {
        return Prefs.getInt("PREFS_CALLER_MODE", 1);
    }

    /**
     * Returns the caller id for a call to the given ISO2 country under the stored mode. Always
     * mode gives the stored id. Default mode gives the DID of the first package whose first
     * product is located in that country, else the last SIM phone. SIM mode gives the last SIM
     * phone. Not-send and unknown modes give an empty string.
     */
    public String getActiveCallerId(String countryISO2Code) {
        int current_mode = getCurrentCallerMode();
        String result = "";
        switch(current_mode){
            case CALLER_MODE_ALWAYS:
                result = getCurrentCallerId();
                break;
            case CALLER_MODE_DEFAULT:
                try {
                    for (com.tallerex.mobile.data.models.userinfo.Package p : mActivity.getUserInfo().getPackages()) {

                        // A package without products or fields throws here and is skipped, so the
                        // remaining packages are still checked.
                        try {

                            if (p.getProduct().get(0).getDIDLocationISO().equals(countryISO2Code)) {
                                return p.getProduct().get(0).getDID();
                            }
                        }catch (Exception ex){
                            continue;
                        }

                    }
                } catch (Exception ex) {
                }

                // Reached when user info is missing or no package matches the country.
                result = Prefs.getString("PREFS_LAST_SIM_PHONE");
                break;
            case CALLER_MODE_SIM:
                result = Prefs.getString("PREFS_LAST_SIM_PHONE");
                break;
            case CALLER_MODE_NOT_SEND:
                result = "";
                break;
        }
        return result;
    }

    /**
     * Sends the caller id for the chosen mode to the account; on success it stores the sent value
     * as PREFS_DEFAULT_CALLER_ID, then runs callbackSuccess. Offline it returns at once without
     * running either callback. Both runnables are invoked directly, so a null one makes its
     * response path throw.
     */
    public void syncCallerID(int callerMode, String newCallerID, final Runnable callbackSuccess, final Runnable callbackFail) {
        if (!NetUtils.isNetworkAvailable(mActivity)) return;

        int current_mode = getCurrentCallerMode();

        // Only always mode keeps the passed id; not-send sends "Blocked", SIM sends "1", and
        // default or unknown modes send an empty string.
        switch(callerMode){
            case CALLER_MODE_NOT_SEND:
                newCallerID = "Blocked";
                break;
            case CALLER_MODE_SIM:
                newCallerID = "1";
                break;
            case CALLER_MODE_DEFAULT:
                newCallerID = "";
                break;
            case CALLER_MODE_ALWAYS:
                break;
            default:
                newCallerID = "";
                break;
        }

        // Final copy so the response handler can save the value that was actually sent.
        final String fOutCallerID = new String(newCallerID);


        TallerexLogger.log(null, "Api", "Internet connection: " + NetUtils.isNetworkAvailable(mActivity) + " Before UpdateAccountCallerId");
        mActivity.getApiClient().updateCallerID(mActivity.getUserInfo().getAccountId(), newCallerID,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        TallerexLogger.log(null, "Api", "UpdateAccountCallerId Response success: " + content);
                        Prefs.save("PREFS_DEFAULT_CALLER_ID", fOutCallerID);
                        callbackSuccess.run();
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        TallerexLogger.log(null, "Api", "UpdateAccountCallerId Response fail: " + content);
                        callbackFail.run();
                    }
                });
    }

    /**
     * Watches call state for one outgoing call and reopens MainActivity on the originating tab
     * once the call has ended.
     */
    private class CallListener extends PhoneStateListener {

        /**
         * Tab id saved for restoring after the call: 1 from callContact, 2 from callDial, 3 from
         * callHistory.
         */
        private int callFromTab = -1;

        public CallListener(int callFormTab) {
            this.callFromTab = callFormTab;
        }

        @Override
        public void onCallStateChanged(int state, String number) {
            // Every state is recorded, so the next callback can tell whether an earlier state was
            // seen.
            int lastState = Prefs.getInt("PREFS_LAST_PHONE_STATE", -1);
            Prefs.save("PREFS_LAST_PHONE_STATE", state);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // An idle report counts as the call's end only when a state was recorded before it
                // and call() set the started flag; an idle report while the stored state is still
                // -1, such as the first one after call() resets it, only records the state.
                if (lastState != -1 && Prefs.getBoolean("PREFS_CALL_STARTED")) {
                    // Clearing the flag and the state first means further idle reports do nothing
                    // until the next call().
                    Prefs.save("PREFS_CALL_STARTED", false);
                    Prefs.save("PREFS_LAST_PHONE_STATE", -1);
                    if (mActivity != null) {
                        // Stops the listener call() registered, so no more state reports arrive
                        // for this call.
                        if (mCurrentPhoneListner != null)
                            ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE)).listen(mCurrentPhoneListner, LISTEN_NONE);

                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {

                                try {
                                    // Waits 450 ms off the main thread; onPostExecute then reopens
                                    // the app on the main thread.
                                    Thread.sleep(450);
                                } catch (InterruptedException e) {}

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // NEW_TASK is needed because the intent starts from the
                                // application context, and CLEAR_TOP clears activities above an
                                // existing MainActivity instead of stacking another.
                                Prefs.save("PREFS_RESTORE_AFTER_CALL_TAB", callFromTab);
                                Intent i = new Intent(mActivity.getApplicationContext(), MainActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The debug alert check is turned off both on the current activity
                                // and through the intent extra.
                                mActivity.setNeedCheckDebugAlert(false);
                                i.putExtra("ARG_NEED_DEBUG_ALERT_CHECK", false);
                                mActivity.getApplicationContext().startActivity(i);

                            }
                        }.execute();
                    }
                }
            }
        }
    }

    /**
     * Dials number and tracks the call with psl. The first block only prepares the caller line
     * label and swallows its own exceptions, so a failure there still lets the call go ahead with
     * whatever label outCallerInfo already has.
     */
    public void call(String number, final String iso, PhoneStateListener psl, boolean transform,
                     OutCallerInfo outCallerInfo, boolean dtmf) {
        String reflectCallerId;

        try {


            boolean isFirstCallSettings = Prefs.getBoolean("PREFS_IS_FIRST_CALL_SETTINGS");
            // Read before the first-call block may reset the mode, so the label uses the mode in
            // force when call() began.
            int current_mode = getCurrentCallerMode();

            // On the first DTMF call, the caller settings are reset to default mode with empty id,
            // ISO and name, and the saved flag stops this happening again.
            if(!isFirstCallSettings && dtmf){
                Prefs.save("PREFS_IS_FIRST_CALL_SETTINGS", true);
                saveCallerInfo(CALLER_MODE_DEFAULT, "", "", "");
                reflectCallerId = getActiveCallerId(iso);
                if(reflectCallerId.equals("")){
                    reflectCallerId = Prefs.getString("PREFS_LAST_SIM_PHONE");
                }
            } else {
                reflectCallerId = null;
            }

            if(reflectCallerId == null){
                getActiveCallerId(iso);
            }

            // Default label, kept when always mode has neither a usable name nor a stored number
            // and ISO.
            String cliDisplayText = mActivity.getString(R.string.call_item_default);

            // Online, the label is built from the stored mode; offline, the CLI manager supplies
            // it.
            if (mActivity.checkConnection()) {

                switch(current_mode){
                    case CALLER_MODE_NOT_SEND:
                        cliDisplayText = mActivity.getString(R.string.call_item_not_send);
                        break;
                    case CALLER_MODE_SIM:
                        String simPhone = PhoneUtils.getPhoneNumber(mActivity);
                        String iso3 = PhoneUtils.getCountryISO(mActivity);
                        // Both a SIM number and an ISO are needed to format "(+code) phone";
                        // otherwise the generic SIM label is shown.
                        if(simPhone.length() != 0 && iso3.length() != 0) {
                            PhoneStruct phoneStruct = PhoneUtils.parseNumber(iso3, simPhone);
                            cliDisplayText = "(+" + phoneStruct.getCode() + ") " + phoneStruct.getPhone();
                        } else {
                            cliDisplayText = mActivity.getString(R.string.call_item_sim);
                        }
                        break;
                    case CALLER_MODE_ALWAYS:
                        String phone = getCurrentCallerId();
                        String phoneiso3 = getCurrentCallerIso();
                        String phoneName = getCurrentCallerIdName();
                        // A stored name wins unless it is empty or contains "null"; otherwise the
                        // stored number is formatted after its ISO3 is converted to ISO2.
                        if(phoneName != null && !phoneName.equals("") && !phoneName.contains("null")){
                            cliDisplayText = phoneName;
                        } else if(phone.length() != 0 && phoneiso3.length() != 0) {

                            PhoneStruct phoneStruct = PhoneUtils.parseNumber(App.iso3TOiso2(phoneiso3), phone);
                            cliDisplayText = "(+" + phoneStruct.getCode() + ") " + phoneStruct.getPhone();
                        }
                        break;
                }

            } else {
                cliDisplayText = mActivity.getCliManager().getCliModeText();
            }

            outCallerInfo.setLineName(cliDisplayText);

            boolean isInet = NetUtils.isNetworkAvailable(mActivity);
            TallerexLogger.log(null, "Api", "Internet connection: " + isInet + " Before UpdateAccountCallerId");


        }catch (Exception e){}

        try {
            // Set before listening begins, so CallListener starts from a clean state and
            // recognises this call.
            Prefs.save("PREFS_LAST_PHONE_STATE", -1);
            Prefs.save("PREFS_CALL_STARTED", true);

            TelephonyManager telephony = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // Only one listener stays registered: the previous one is stopped before psl is added
            // and remembered.
            if (mCurrentPhoneListner != null) telephony.listen(mCurrentPhoneListner, PhoneStateListener.LISTEN_NONE);

            telephony.listen(psl, PhoneStateListener.LISTEN_CALL_STATE);
            mCurrentPhoneListner = psl;

            // numbers with DTMF digits get an encoded '#' at the end
            if(number.contains(",")) number = number + "%23";
            makeCallFiltered(mActivity, Uri.parse("tel:" + number));
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // No call was placed, so the listener and the started flag are dropped.
                telephony.listen(psl, PhoneStateListener.LISTEN_NONE);
                mCurrentPhoneListner = null;
                Prefs.save("PREFS_CALL_STARTED", false);
            }

            // The event log, the debug alert switch-off and the caller popup run even when the
            // permission check stopped the call.
            TallerexFacebookLogger.fbLogCustom("outcall", null);

            mActivity.setNeedCheckDebugAlert(false);

            CallManagerService.showPopup(mActivity, outCallerInfo, 1);

        } catch (Exception e) {
        }

    }


    /**
     * Contact calls restore to tab 1 and use DTMF handling, which can trigger the first-call
     * settings reset in call().
     */
    public void callContact(String number, String iso, OutCallerInfo outCallerInfo) {
        call(number, iso, new CallListener(1), false, outCallerInfo, true);
    }

    /**
     * Dial-pad calls restore to tab 2 and skip the first-call settings block.
     */
    public void callDial(String number, String iso, OutCallerInfo outCallerInfo) {
        call(number, iso, new CallListener(2), true, outCallerInfo, false);
    }

    /**
     * History calls restore to tab 3, also without DTMF handling.
     */
    public void callHistory(String number, String iso, OutCallerInfo outCallerInfo) {
        call(number, iso, new CallListener(3), true, outCallerInfo, false);
    }

    /**
     * Starts ACTION_CALL for uri. If exactly one activity handles it, that one is targeted. If
     * several do, the first whose package contains "com.android.phone" is targeted, and if none
     * match, the intent stays implicit. Without CALL_PHONE permission it only logs, and any
     * exception, such as no handler, is swallowed.
     */
    public static void makeCallFiltered(Context context, Uri uri) {
        try {

            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(uri);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                if (list.size() == 1) {
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    break;
                } else {
                    if (resolveInfo.activityInfo.packageName.toLowerCase().contains("com.android.phone")) {
                        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                        break;
                    }
                }
            }

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                TallerexLogger.log("makeCallFiltered", "Api", "You don't have permission CALL_PHONE");
                return;
            }

            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the roaming message with a call button that runs onClickListener and a cancel button
     * that only dismisses.
     */
    public void showRoamingAlert(final DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.alert_roaming);
        builder.setPositiveButton(R.string.btn_call, onClickListener);
        builder.setNegativeButton(R.string.cancel_lower, null);
        builder.show();
    }

    /**
     * Same two-button layout as the roaming alert, with the non-local message.
     */
    public void showNonLocalAlert(final DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(R.string.alert_non_local);
        builder.setPositiveButton(R.string.btn_call, onClickListener);
        builder.setNegativeButton(R.string.cancel_lower, null);
        builder.show();
    }

    /**
     * Shows currentNumber after the body text. The positive button clears the temporary ISO and
     * country prefs and opens AccessNumberFragment, while the negative button runs the caller's
     * listener.
     */
    public void showLocationAlert(final DialogInterface.OnClickListener onClickListener, String currentNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.alert_nogps_title);
        builder.setMessage(mActivity.getResources().getString(R.string.alert_nogps_body) + "\n" + mActivity.getResources().getString(R.string.alert_nogps_current_number) + (currentNumber));
        builder.setPositiveButton(R.string.alert_nogps_goto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs.save("PREFS_TEMP_ISO", "");
                Prefs.save("PREFS_TEMP_COUNTRY", "");
                mActivity.pushFragments(new AccessNumberFragment(), true, true);
            }
        });
        builder.setNegativeButton(R.string.alert_nogps_call, onClickListener);
        builder.show();
    }

    //caller modes
    public static final int CALLER_MODE_DEFAULT = 0x1;
    /**
     * Caller modes are stored under PREFS_CALLER_MODE and switched on by initCall,
     * getActiveCallerId, syncCallerID and call().
     */
    public static final int CALLER_MODE_SIM = 0x2;
    public static final int CALLER_MODE_NOT_SEND = 0x3;
    public static final int CALLER_MODE_ALWAYS = 0x4;

    public static final int CALL_TYPE_INCOMING = 0x1;
    public static final int CALL_TYPE_OUTCOMING = 0x2;

    /**
     * The listener call() last registered with TelephonyManager. It is stopped before the next one
     * is registered and when CallListener sees the call end, and it is cleared when CALL_PHONE is
     * missing.
     */
    private PhoneStateListener mCurrentPhoneListner;
}
