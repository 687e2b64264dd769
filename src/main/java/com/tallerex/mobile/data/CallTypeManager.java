/*
 * Stores whether calls use callback and prompts for an authorized number when needed. Reading the
 * setting reports false while MainActivity has no connection, and turning it on without an
 * authorized number opens MainActivity's callback dialog. getCallBack dereferences mainActivity,
 * so setMainActivity must be called first.
 */
package com.tallerex.mobile.data;

import com.tallerex.mobile.activities.MainActivity;

public class CallTypeManager {

    private MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity activity) {
        this.mainActivity = activity;
    }

    /**
     * Returns false offline whatever is saved; the saved value defaults to false.
     */
    public boolean getCallBack(){

        if(!mainActivity.checkConnection()){
            return false;
        }

        return Prefs.getBoolean("PREFS_CALL_BACK", false);
    }

    /**
     * The value is saved even when the dialog is shown.
     */
    public void setCallBack(boolean b){
        if(b && AuthNumberManager.isAuthNumberEmpty()){
            if(mainActivity!= null){
                mainActivity.showCallBackDialog(null);
            }
        }
        Prefs.save("PREFS_CALL_BACK", b);
    }

    /**
     * Returns true only when the dialog was actually shown, which needs callback on, no authorized
     * number, and an activity set.
     */
    public boolean checkCallBackWithoutNumber(){
        if(getCallBack() && AuthNumberManager.isAuthNumberEmpty()){
            if(mainActivity!= null){
                mainActivity.showCallBackDialog(null);
                return true;
            }
        }
        return false;
    }
}
