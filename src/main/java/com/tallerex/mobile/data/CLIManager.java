/*
 * Builds and labels the caller-ID choices shown by MainActivity. One mode number runs through the
 * file: 1 is the default caller ID, 2 is the SIM number, 3 means the number is not sent, and 4 is
 * a specific number. These match a saved PREFS_DEFAULT_CALLER_ID of empty, "1", "Blocked", or any
 * other value. fillCallerList puts the fixed entries into mItems at once, adds the server's
 * numbers when the API replies, and then passes the finished list to the callback. getCliModeText
 * and updateCurrentCallerInfo turn the saved or live choice into display text.
 */
package com.tallerex.mobile.data;

import android.util.Log;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.models.CLINumber;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.utils.CallManager;

import java.util.ArrayList;
import java.util.List;

public class CLIManager {

    private MainActivity mainActivity;

    /**
     * Replaced by a new list on every fillCallerList call. The API response adds to whichever list
     * this field holds when the response arrives.
     */
    private List<CallerItem> mItems;

    public CLIManager(MainActivity activity){
        mainActivity = activity;
    }

    /**
     * Maps the saved preference to a label: empty gives the default text, "1" the SIM text, and
     * "Blocked" (any case) the not-send text. Any other value, which is a stored number, is
     * returned unchanged.
     */
    public String getCliModeText(){
        String mode = Prefs.getString("PREFS_DEFAULT_CALLER_ID", mainActivity.getString(R.string.call_item_default));
        if(mode.isEmpty()){
            mode = mainActivity.getString(R.string.call_item_default);
        }
        else if(mode.equalsIgnoreCase("1")) {
            mode = mainActivity.getString(R.string.call_item_sim);
        }
        else if (mode.equalsIgnoreCase("Blocked")){
            mode = mainActivity.getString(R.string.call_item_not_send);
        }
        return mode;
    }

    public void fillCallerList(final ArgumentedRunnable callback, final boolean isDefaultMode){
        mItems = new ArrayList<>();
        CallerItem item = new CallerItem();
        item.setmTitle(getMainActivity().getString(R.string.call_item_default));

        mItems.add(item);

        int mode = getMainActivity().getCallManager().getCurrentCallerMode();

        String phone = CallManager.getCurrentCallerId();

        String defaultPhone = Prefs.getString("PREFS_DEFAULT_CALLER_ID", "");
        final String prefMode = defaultPhone;

        // Outside default mode, the selection comes from the saved preference rather than the live
        // CallManager mode. For example, a saved "Blocked" gives mode 3, which selects the
        // not-send entry.
        if(!isDefaultMode){
            Log.i("CLISTUFF", "mode: "+prefMode);
            if(prefMode.isEmpty()){
                mode = 1;
            }
            else if(prefMode.equalsIgnoreCase("Blocked")){
                mode = 3;
            }
            else if(prefMode.equalsIgnoreCase("1")){
                mode = 2;
            }
            else{
                mode = 4;
            }

        }


        final int currentMode = mode;

        if(currentMode == 1){
            item.setSelected(true);
        }

        // The SIM and not-send entries are appended below, after this request is issued. The list
        // the response sees therefore already ends with those two entries.
        getMainActivity().getApiClient().getCLINumbers(getMainActivity().getUserInfo().getAccountId(), true, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                super.onSuccess(statusCode, content);
                TallerexLogger.log(null, "Api", "GetAvailableCLIToSend_Balance Response success: "+content);

               List<CLINumber> list=ObjParser.parseCLINumbers(content);
                // Clears the stored CLINumber rows and saves the freshly parsed list in their
                // place, before the list is merged into the menu.
                Delete.from(CLINumber.class).execute();

                for(CLINumber i: list)i.save();

                for(CLINumber i: list){
                    boolean found=false; String phoneNum=i.getCLINumber();
                    // Skips a server number whose phone is already in the list, so a number
                    // repeated in the reply appears once. The fixed entries carry no phone, so
                    // they never match.
                    if(mItems!=null&&!mItems.isEmpty()&&phoneNum!=null&&!phoneNum.isEmpty())
                    for(CallerItem j: mItems){
                        if(j!=null&&j.getmPhone()!=null&&!j.getmPhone().isEmpty())
                        if(j.getmPhone().equals(phoneNum)){ found=true; break;	}
                    }
                    if(found)continue;
                    // Each new number is inserted at size-2, which keeps the reply's order and
                    // leaves SIM and not-send last. [default, SIM, not send] becomes [default, A,
                    // SIM, not send], then [default, A, B, SIM, not send].
                    CallerItem callerItem = new CallerItem();
                    callerItem.setmTitle(i.getFreeText()+"");
                    callerItem.setmPhone(phoneNum);
                    callerItem.setDidIso(i.getIso3());
                    // insert server numbers before the "SIM" and "not send" entries
                    mItems.add(mItems.size()-2, callerItem);
                    // In mode 4 the entry is selected when its number equals the live caller ID
                    // (in default mode) or the saved preference value (otherwise).
                    if(currentMode==4&&phoneNum!=null&&phoneNum.equals(isDefaultMode?phone:prefMode))callerItem.setSelected(true);
                }

                callback.setArgument(mItems);
                callback.run();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", "GetAvailableCLIToSend_Balance Response fail: " + content);

                // On failure the callback still runs, with only the default, SIM and not-send
                // entries.
                callback.setArgument(mItems);
                callback.run();
            }
        });

        item = new CallerItem();
        item.setmTitle(getMainActivity().getString(R.string.call_item_sim));

        mItems.add(item);

        if(currentMode == 2){
            item.setSelected(true);
        }

        item = new CallerItem();
        item.setmTitle(getMainActivity().getString(R.string.call_item_not_send));

        mItems.add(item);

        if(currentMode == 3){
            item.setSelected(true);
        }
    }

    /**
     * Online, the text follows the live CallManager mode and is shown in black. Offline, it falls
     * back to the saved-preference text in light gray. Online with a mode outside 1 to 4, txt
     * stays empty and the TextView keeps its previous text.
     */
    public void updateCurrentCallerInfo(TextView txtv, boolean withTxt){
        int mode = getMainActivity().getCallManager().getCurrentCallerMode();

        String phone = CallManager.getCurrentCallerId();
        String iso = getMainActivity().getCallManager().getCurrentCallerIso();

        String txt = "";

        if(getMainActivity().checkConnection()){
            txtv.setTextColor(getMainActivity().getResources().getColor(R.color.black));

            if(mode==1){
                txt = getMainActivity().getString(R.string.call_item_default);
            }
            else if(mode==3){
                txt = getMainActivity().getString(R.string.call_item_not_send);
            }
            else if(mode==2){
                txt = getMainActivity().getString(R.string.call_item_sim);
            }
            else if(mode==4){
                try {
                    // The stored ISO3 code is converted to ISO2 for the parser. A number with
                    // country code 44 and national number 1234 shows as "(+44) 1234". Any parse
                    // error shows " +" followed by the raw number instead.
                    Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(phone, App.iso3TOiso2(iso));
                    PhoneNumberUtil.getInstance().format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    txt = "(+"+number.getCountryCode()+") "+(number.getNationalNumber());

                } catch (Exception e) {
                    txt = " +"+phone;
                }

                // A saved caller name replaces the number unless it is empty or contains "null".
                String name = Prefs.getString("PREFS_CURRENT_CALLER_ID_NAME", "");

                if(name!=null&&!name.equals("")&&!name.contains("null"))txt=name;
            }
        }
        else{
            txt = getMainActivity().getCliManager().getCliModeText();
            txtv.setTextColor(getMainActivity().getResources().getColor(R.color.lightgrayfont));
        }

        if(txt!=null&&txt.length()>0){
            // withTxt puts the caller_from string and a space before the text.
            if(withTxt){
                txtv.setText(getMainActivity().getString(R.string.caller_from)+" "+txt);
            }
            else{
                txtv.setText(txt);
            }
        }
    }

    private MainActivity getMainActivity() {
        return mainActivity;
    }
}
