/*
 * Turns phone call-state broadcasts into start and finish events for one shared
 * CallManagerListener, telling incoming calls from outgoing ones. State is kept in static fields
 * so it survives from one broadcast to the next. RINGING marks an incoming call, OFFHOOK without a
 * prior RINGING marks an outgoing one, and IDLE after either fires the matching finish event and
 * clears isCallStarted. The number for an outgoing call comes from the NEW_OUTGOING_CALL broadcast
 * that precedes off-hook.
 */
package com.tallerex.mobile.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.tallerex.mobile.interfaces.CallbackPopupInterface;

public class InOutCallReceiver  extends BroadcastReceiver{
    private static CallbackPopupInterface cbpuIface = null;
    private static CallManagerListener mCallMamaner;

    /**
     * Lazily creates one listener on the application context and refreshes its context on every
     * call.
     */
    public static CallManagerListener getCallManager(Context ctx){
        if(mCallMamaner == null){
            mCallMamaner = new CallManagerListener(ctx.getApplicationContext());
        }
        mCallMamaner.updateContext(ctx.getApplicationContext());

        return mCallMamaner;
    }

    private static final String unknownForServer = "unknown";
    private static String incoming_number = null;
    private static boolean isCallStarted = false;
    private static String outNumber = null;
    private static boolean isIncomingStarted = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
                outNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            }

            TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reads the telephony manager's current state rather than any state carried in the
            // intent.
            int stateSwitch = telephony.getCallState();

            switch (stateSwitch){
                case TelephonyManager.CALL_STATE_IDLE: {
                    // Example incoming call: RINGING sets both flags and fires onStartedIncoming,
                    // OFFHOOK then sees isCallStarted and does nothing, and IDLE fires
                    // onFinishedIncoming with the stored number.
                    if(isCallStarted){
                        isCallStarted = false;
                        if(outNumber==null)
                            outNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                        if(isIncomingStarted){
                            isIncomingStarted = false;
                            getCallManager(context).onFinishedIncoming(incoming_number);
                        }else{
                            getCallManager(context).onFinishedOutgoing(outNumber);
                        }
                    }
                }break;
                case TelephonyManager.CALL_STATE_RINGING: {
                    incoming_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    // Private numbers are reported as "unknown"; a RINGING while a call is already
                    // started replaces incoming_number but fires no start event.
                    if(CallManagerListener.isPrivateCall(incoming_number))
                        incoming_number = unknownForServer;
                    if(!isCallStarted){
                        isCallStarted = true;
                        getCallManager(context).onStartedIncoming(incoming_number);
                        if(cbpuIface!=null)
                            cbpuIface.hideWaitingForCallback();

                        isIncomingStarted = true;
                    }
                }break;
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    if(!isCallStarted){
                        getCallManager(context).onStartedOutgoing(outNumber);
                        isCallStarted = true;
                    }
                }break;
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Resets call tracking so the next broadcast is treated as if no call were in progress.
     */
    public static void clearVars() {
        incoming_number = null;
        isCallStarted = false;
        outNumber = null;
        isIncomingStarted = false;
    }

    public static CallbackPopupInterface getCbpuIface() {
        return cbpuIface;
    }

    public static void setCbpuIface(CallbackPopupInterface _cbpuIface) {
        InOutCallReceiver.cbpuIface = _cbpuIface;
    }

}
