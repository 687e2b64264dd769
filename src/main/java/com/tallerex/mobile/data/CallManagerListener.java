/*
 * Turns call-state events into commands for CallManagerService. A started incoming call asks the
 * service to show the caller popup for that number, finished calls of either direction ask it to
 * hide the popup, and a started outgoing call only raises AuthNumberManager's check-auth flag. The
 * static isPrivateCall test marks numbers that should not be treated as a real caller.
 */
package com.tallerex.mobile.data;

import android.content.Context;
import android.util.Patterns;

public class CallManagerListener {

    /**
     * Sentinel caller values. CallManagerService compares the local phone against these codes to
     * show the private-number text.
     */
    public static final String PRIVATE_CALL_NUMBER="-2";
    public static final String UKNOWN_CALL_NUMBER="-1";
    public static final String PAYPHONE_CALL_NUMBER="-3";

    /**
     * Sent as ARG_CALL_TYPE; CallManagerService uses it to choose between the incoming and
     * outgoing popup paths.
     */
    public static final int TYPE_INCOMING = 0;
    public static final int TYPE_OUTCOMING = 1;

    private final String TAG = "CallManagerListener";

    private Context mContext;

    public CallManagerListener(Context context){
        mContext = context;
    }

    /**
     * Replaces the context that later popup intents are sent from.
     */
    public void updateContext(Context context){
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void onStartedOutgoing(String phone){
        AuthNumberManager.setCheckAuth(true);
    }

    public void onFinishedOutgoing(String phone){
        CallManagerService.hidePopup(mContext);
    }

    public void onStartedIncoming(String phone){
        TallerexLogger.log(null, TAG, "onStartedIncoming. phone: "+phone);
        CallManagerService.showPopup(mContext, phone, TYPE_INCOMING);
    }

    public void onFinishedIncoming(String phone){
        TallerexLogger.log(null, TAG, "onFinishedIncoming. phone: "+phone);
        CallManagerService.hidePopup(mContext);
    }

    /**
     * A null phone, text not matching Patterns.PHONE, or any of the three sentinel codes counts as
     * private.
     */
    public static boolean isPrivateCall(String phone){
        if(phone==null) return true;

        return !Patterns.PHONE.matcher(phone).matches() || phone.equals(UKNOWN_CALL_NUMBER)|| phone.equals(PRIVATE_CALL_NUMBER)|| phone.equals(PAYPHONE_CALL_NUMBER);
    }

}
