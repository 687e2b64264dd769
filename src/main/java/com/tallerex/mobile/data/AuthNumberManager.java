/*
 * Keeps the caller authentication number, its country code, the check flag, a server-supplied
 * value and a DTMF preference in Prefs. Static setters and getters each write an info line to the
 * log under AUTHMGR. Missing values read back as an empty string or false.
 */
package com.tallerex.mobile.data;

import android.util.Log;

public class AuthNumberManager {

    private static final String PREFS_CALLER_AUTH = "PREFS_CALLER_AUTH";
    private static final String PREFS_CALLER_AUTH_CHECK = "PREFS_CALLER_AUTH_CHECK";
    private static final String PREFS_CALLER_AUTH_ISO = "PREFS_CALLER_AUTH_ISO";
    private static final String PREFS_CALLER_AUTH_REMOTE = "PREFS_CALLER_AUTH_REMOTE";
    private static final String PREFS_CALLER_DTMF_ALWAYS = "PREFS_CALLER_DTMF_ALWAYS";

    private static final String TAG = "AUTHMGR";
    /**
     * Logging is on; setting this to false silences every message from log.
     */
    private static final boolean toLog = true;

    /**
     * Saves the number and code, sets the check flag and sends a user log naming the source.
     * serverOverride wins over isCellSet, so both true logs "serverOverride", only isCellSet logs
     * "manual", and neither logs "auto".
     */
    public static void setAuthNumber(String iso, String number, boolean checkAuthNumber, boolean isCellSet, boolean serverOverride, ApiClient apiClient) {
        log("Auth data set to: " + iso + ", " + number);
        Prefs.save(PREFS_CALLER_AUTH, number);
        Prefs.save(PREFS_CALLER_AUTH_ISO, iso);
        setCheckAuth(checkAuthNumber);
        apiClient.sendUserLog("SetAuthNumber " + number + " type- " + (serverOverride ? "serverOverride" : (isCellSet ? "manual" : "auto")), null);
    }

    /**
     * Clears the number and code to empty strings and turns the check off, so isAuthNumberEmpty
     * then returns true.
     */
    public static void resetAuthNumber(String reason, ApiClient apiClient) {
        log("Auth data reset due to " + reason);
        Prefs.save(PREFS_CALLER_AUTH, "");
        Prefs.save(PREFS_CALLER_AUTH_ISO, "");
        setCheckAuth(false);
        apiClient.sendUserLog("SetAuthNumber reset due to " + reason, null);
    }

    public static void setCheckAuth(boolean check) {
        log("Auth check set to: " + check);
        Prefs.save(PREFS_CALLER_AUTH_CHECK, check);
    }

    public static void setAuthRemote(String value) {
        log("Auth from server set to: " + value);
        Prefs.save(PREFS_CALLER_AUTH_REMOTE, value);
    }

    public static String getAuthRemote() {
        String authNumber = Prefs.getString(PREFS_CALLER_AUTH_REMOTE, "");
        log("Returning remote auth number: " + authNumber);
        return authNumber;
    }

    public static String getAuthNumber() {
        String authNumber = Prefs.getString(PREFS_CALLER_AUTH, "");
        log("Returning auth number: " + authNumber);
        return authNumber;
    }

    public static String getAuthIso() {
        String authIso = Prefs.getString(PREFS_CALLER_AUTH_ISO, "");
        log("Returning auth iso: " + authIso);
        return authIso;
    }

    public static boolean needAuthCheck() {
        boolean needCheck = Prefs.getBoolean(PREFS_CALLER_AUTH_CHECK, false);
        log("Returning auth check: " + needCheck);
        return needCheck;
    }

    public static boolean alwaysUseDTMF() {
        boolean alwaysUseDTMF = Prefs.getBoolean(PREFS_CALLER_DTMF_ALWAYS, false);
        log("Returning always use DTMF: " + alwaysUseDTMF);
        return alwaysUseDTMF;
    }

    /**
     * The callback, when given, runs synchronously after the value is saved.
     */
    public static void setAlwaysUseDTMF(boolean alwaysUse, Runnable callback) {
        log("Setting always use DTMF to: " + alwaysUse);
        Prefs.save(PREFS_CALLER_DTMF_ALWAYS, alwaysUse);
        if (callback != null) callback.run();
    }

    /**
     * Treats null and empty alike; the lookup through getAuthNumber writes its own log line first.
     */
    public static boolean isAuthNumberEmpty() {
        String authNumber = getAuthNumber();
        boolean isEmptyAuth = authNumber == null || authNumber.isEmpty();
        log("Returning auth number empty: " + isEmptyAuth);
        return isEmptyAuth;
    }

    private static void log(String message) {
        if (toLog) Log.i(TAG, message);
    }
}
