/*
 * Shows a caller-information overlay above other apps during calls, driven by intents whose CMD
 * extra is start-call or stop-call. For outgoing calls, the serialized OutCallerInfo is shown at
 * once. For incoming calls, the service first asks the server about the number and shows the
 * overlay from the reply. The overlay is held in mViewDialog, and at most one exists because every
 * show first removes the previous one. mWaitingForServer and mInquiryId decide whether a reply may
 * still show an overlay. A timer removes the overlay 30 seconds after it appears.
 */
package com.tallerex.mobile.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.OutCallerInfo;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CallManagerService extends Service{

    /**
     * 30000 ms, or 30 seconds, counted from when the overlay is added.
     */
    private static final int POPUP_TIMEOUT=30000;

    private final String TAG = "CallManagerService";

    private Timer mPopupTimer;
    private TimerTask mPopupTimeoutTask;

    private View mViewDialog;

    /**
     * True from sending an inquiry until its reply, its failure, or a stop command. onInSuccess
     * shows the overlay only while this is still true, so a stop that arrives first suppresses it.
     * showSystemAlert refuses to draw while it is true, which is why onInSuccess clears it before
     * drawing.
     */
    private boolean mWaitingForServer;

    /**
     * Counts incoming-call inquiries so only the reply to the latest one is used.
     */
    private int mInquiryId;

    @Override
    public void onCreate() {
        super.onCreate();
        mWaitingForServer = false;
    }

    /**
     * Static entry points that other components call instead of binding. A null context is
     * ignored. The outgoing variant sends the caller info under ARG_OBJ, and only when it is
     * non-null; the incoming variant sends just the number.
     */
    public static void showPopup(Context context, OutCallerInfo info, int type){
        if(context == null){
            return;
        }

        Intent startService = new Intent(context, CallManagerService.class);
        if(info!=null)startService.putExtra("ARG_OBJ", info);
        startService.putExtra("ARG_CALL_TYPE", type);
        startService.putExtra("CMD", Constants.CMD_START_CALL);
        context.startService(startService);
    }

    public static void showPopup(Context context, String tallerexNumber, int type){
        if(context == null){
            return;
        }

        Intent startService = new Intent(context, CallManagerService.class);
        startService.putExtra("ARG_PHONE", tallerexNumber);
        startService.putExtra("ARG_CALL_TYPE", type);
        startService.putExtra("CMD", Constants.CMD_START_CALL);
        context.startService(startService);
    }

    /**
     * Sends CMD_STOP_CALL, which clears the waiting flag and removes the overlay.
     */
    public static void hidePopup(Context context){
        if(context == null){
            return;
        }
        Intent startService = new Intent(context, CallManagerService.class);
        startService.putExtra("CMD", Constants.CMD_STOP_CALL);
        context.startService(startService);
    }

    /**
     * Passing isIncoming false keeps the layout's own labels.
     */
    private void startOutCall(OutCallerInfo info){
        showSystemAlert(info, false);
    }

    public ApiClient getApiClient(){
        final App app = (App) getApplication();
        return app.getApiClient();
    }

    /**
     * Returns without a request, and without changing mWaitingForServer, if there is no network,
     * no login flag, no account ID, or no number.
     */
    private void startInCall(String tallerexNumber){

        if(!NetUtils.isNetworkAvailable(this)){
            TallerexLogger.log(null, "Api", "Internet connection: "+false+" Before IncomingCallInquiry");
            return;
        }
        else{
            TallerexLogger.log(null, "Api", "Internet connection: "+true+" Before IncomingCallInquiry");
        }

        if(!Prefs.getBoolean("PREF_IS_LOGIN")){
            return;
        }

        final String accountId = getUserAccountID();

        if(accountId == null || accountId.length() == 0){
            return;
        }

        if(tallerexNumber!=null&&tallerexNumber.length()>0){
            // The number is sent without plus signs, so "+123" becomes "123".
            tallerexNumber=tallerexNumber.replace("+", "");
        }
        else{
            return;
        }

        mWaitingForServer = true;
        // Each inquiry takes the next ID, and a reply is used only if its captured ID is still the
        // latest. For example, after inquiries 1 and 2, a late reply to 1 sees 1 ≠ 2 and is
        // ignored.
        final int requestId = ++mInquiryId;
        getApiClient().getIncomingCallInfo(accountId, tallerexNumber, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                if(requestId == mInquiryId) onInSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", "IncomingCallInquiry Response fail: "+content);
                // A failed latest inquiry ends the wait without showing anything.
                if(requestId == mInquiryId) mWaitingForServer = false;
            }
        });
    }

    private void onInSuccess(String content){
        TallerexLogger.log(null, "Api", "IncomingCallInquiry Response success: "+content);

        OutCallerInfo info = parseIncomingCallInfo(content);

        if(mWaitingForServer){
            mWaitingForServer = false;
            showSystemAlert(info, true);
        }
    }

    /**
     * A missing DIDNumber, LineName or OriginalCli key, or content that is not JSON, returns null.
     * showSystemAlert then draws nothing.
     */
    private OutCallerInfo parseIncomingCallInfo(String content){
        OutCallerInfo info = null;
        try {
            JSONObject obj = new JSONObject(content);
            String tallerexNumber = obj.getString("DIDNumber");
            String nickName = obj.getString("LineName");
            String originalCli = obj.getString("OriginalCli");

            info = new OutCallerInfo();
            info.setLineName(nickName);
            info.setmLocalPhone(originalCli);
            info.setmTallerexPhone(tallerexNumber);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns null when no user info is available; startInCall treats that like an empty ID.
     */
    public String getUserAccountID(){
        UserInfo info = UserInfo.getFullInfo(true);
        if(info!=null){
            return info.getAccountId();
        }
        return null;
    }


    /**
     * Clearing the flag first means a reply to the current inquiry that arrives later finds the
     * flag false and shows nothing.
     */
    private void endCall(){
        mWaitingForServer = false;
        hideAlert();
    }

    /**
     * Cancels both the task and the Timer and nulls the fields. A cancelled Timer cannot be
     * reused, so startTimeoutTimer creates a new one each time. Exceptions are swallowed.
     */
    public void stopTimeoutTimer(){
        try{
            if (mPopupTimer!=null){
                mPopupTimeoutTask.cancel();
                mPopupTimer.purge();
                mPopupTimer.cancel();
                mPopupTimer = null;
                mPopupTimeoutTask = null;
            }
        }
        catch(Exception e){
        }
    }


    /**
     * Replaces any running countdown with a new one-shot task that fires after POPUP_TIMEOUT.
     */
    public void startTimeoutTimer(){
        try{
            stopTimeoutTimer();

            mPopupTimer = new Timer();

            mPopupTimeoutTask = new TimerTask(){
                @Override
                public void run(){
                    // Runs on the Timer thread, which is why the work is posted to the
                    // main thread and skipped if a newer countdown has replaced this one.
                    final TimerTask task = this;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(mPopupTimeoutTask != task) return;
                            // Clears the fired timer's fields before removing the overlay, so the
                            // next show starts a fresh timer.
                            stopTimeoutTimer();
                            hideAlert();
                        }
                    });
                }
            };

            mPopupTimer.schedule(mPopupTimeoutTask, POPUP_TIMEOUT);
        }
        catch(Exception e){
        }
    }

    /**
     * Places the overlay at the top of the screen, full width, as tall as its content. The
     * system-alert window type requires the overlay permission.
     */
    private void addViewToWindows(View view){
        WindowManager window = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.gravity = Gravity.TOP;
        windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        windowParams.width = WindowManager.LayoutParams.FILL_PARENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.alpha = 1.0f;
        windowParams.packageName = getPackageName();
        windowParams.buttonBrightness = 1f;
        windowParams.windowAnimations = android.R.style.Animation_Dialog;

        // Not focusable and not touch-modal, so key input and touches outside the overlay still
        // reach the windows beneath it.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        window.addView(view, windowParams);
    }

    /**
     * Always removes the current overlay first. It then draws a new one only when info is non-null
     * and no inquiry is pending.
     */
    private void showSystemAlert(OutCallerInfo info, boolean isIncoming){
        hideAlert();

        if(info==null||mWaitingForServer) {
            return;
        }

        try {
            mViewDialog = View.inflate(getApplicationContext(), R.layout.dialog_ringing, null);

            final View containerView = mViewDialog.findViewById(R.id.main_container);
            final TextView calledNumber = (TextView) mViewDialog.findViewById(R.id.txtv_call_info);
            final TextView calledLine = (TextView) mViewDialog.findViewById(R.id.txtv_line);

            View btn = mViewDialog.findViewById(R.id.close_ringing_dialog_btn);

            TextView calledLabel = (TextView) mViewDialog.findViewById(R.id.label_calling);
            TextView lineLabel = (TextView) mViewDialog.findViewById(R.id.label_line);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    hideAlert();
                }
            });

            if(isIncoming){
                calledLabel.setText(getResources().getString(R.string.call_type_incoming));
                lineLabel.setText(getResources().getString(R.string.on_line));
            }

            UiUtils.overrideFonts(getApplicationContext(), mViewDialog, ((App)getApplication()).getGotic3Typeface(), 0);

            String name = info.getmName();

            // Sentinel codes or "unknown" show the private-number text instead of a number.
            if (info.getmLocalPhone().equalsIgnoreCase(CallManagerListener.UKNOWN_CALL_NUMBER) ||
                    info.getmLocalPhone().equalsIgnoreCase(CallManagerListener.PRIVATE_CALL_NUMBER) ||
                    info.getmLocalPhone().equalsIgnoreCase(CallManagerListener.PAYPHONE_CALL_NUMBER) ||
                    info.getmLocalPhone().equalsIgnoreCase("unknown")) {
                calledNumber.setText(getResources().getString(R.string.private_number));

            } else {

                // A blank or "null" name triggers a contact lookup by the local phone.
                if (name == null || name.length() == 0 || name.equals("") || name.equalsIgnoreCase("null")) {
                    name = PhoneUtils.getNameByPhone(getApplicationContext(), info.getmLocalPhone());
                }

                // Shows "phone / name" when a name was found, otherwise the phone alone.
                if (name == null || name.length() <= 0 || name.equalsIgnoreCase("null")) {
                    calledNumber.setText(info.getmLocalPhone());

                } else {
                    calledNumber.setText(info.getmLocalPhone() + " / " + name);
                }
            }

            String line = info.getLineName();

            // A line name one character or shorter, or "null", falls back to the server number,
            // and that becomes blank if it is also one character or shorter. For example, "A" is
            // replaced by the number.
            if (line == null || line.length() <= 1 || line.equalsIgnoreCase("null")) {
                line=info.getmTallerexPhone();
                if(line==null||line.length()<=1)line="";
            }

            calledLine.setText(line);

            containerView.setVisibility(View.VISIBLE);

            addViewToWindows(mViewDialog);

            // The timer starts only after the overlay is added, so a failure while building the
            // view leaves no countdown running.
            startTimeoutTimer();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the overlay, if any, and forgets it. Removal errors are logged.
     */
    private void hideAlert(){
        try {
            if(mViewDialog != null){
                WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
               windowManager.removeView(mViewDialog);
                mViewDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the overlay so it does not outlive the service.
        hideAlert();
        super.onDestroy();
    }

    /**
     * An unknown CMD (the default is -1) or an unknown call type does nothing. The return value is
     * left to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            try{
                int cmd = intent.getIntExtra("CMD", -1);
                switch (cmd) {
                    case Constants.CMD_START_CALL:

                        // ARG_PHONE is read for every start command but used only on the incoming
                        // path.
                        String tallerexNumber = intent.getStringExtra("ARG_PHONE");
                        int type = intent.getIntExtra("ARG_CALL_TYPE", -1);
                        if(type == CallManagerListener.TYPE_INCOMING){
                            startInCall(tallerexNumber);
                        }
                        else if(type == CallManagerListener.TYPE_OUTCOMING){
                            try {
                                // If the extra is missing, startOutCall gets null: the current
                                // overlay is hidden and nothing new is drawn. A failed cast is
                                // logged.
                                startOutCall((OutCallerInfo) intent.getSerializableExtra("ARG_OBJ"));
                            }
                            catch(Exception e){
                                TallerexLogger.log(null, TAG, "empty call info bundle");
                            }
                        }
                        break;
                    case Constants.CMD_STOP_CALL:
                        endCall();
                        break;
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
