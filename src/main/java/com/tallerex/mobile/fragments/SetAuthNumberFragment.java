/*
 * Lets the user view, change, verify or reset the number authorized for SIM calls, and toggle the
 * always-use-DTMF option. onCreateView wires the buttons and requests the server's authorized
 * numbers, then init fills the form from stored state whether or not that request succeeds. A
 * changed number is saved directly if the server already lists it. Otherwise an SMS code is
 * requested, and the code entered in a dialog is checked with the server; success saves the number
 * and failure resets it. numz, startNumber and mCurrentISO are shared across these steps, and
 * leaving clears the temporary country preferences.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AuthNumber;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.interfaces.AuthNumberSelectionCallback;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetAuthNumberFragment extends SecondaryFragment implements View.OnClickListener {

    private CheckBox mSwitch;
    private PhoneNumberView phoneNumberEditText;
    /**
     * startNumber stays null until init runs, which keeps hasNumberChanged false before the
     * authorized list request finishes.
     */
    private String mCurrentISO, startNumber, mCurrentInternetionalCode, mCurrentPhone;

    private boolean setCallBack = false;
    private AuthNumberSelectionCallback authNumberSelectionCallback;
    private AlertDialog verDialog;
    private EditText verificationCode;
    private List<AuthNumber> numz = new ArrayList<>();
    /**
     * Set while an SMS code request is in flight. It is cleared in both callbacks, so repeated
     * taps on save or back send only one request.
     */
    private boolean isVerifying = false;

    /**
     * Create the View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_set_auth_number, null);

        final View backVw = mRootElement.findViewById(R.id.back_view);

        backVw.setOnClickListener(this);

        mRootElement.findViewById(R.id.saveButton).setOnClickListener(this);
        mRootElement.findViewById(R.id.authButton).setOnClickListener(this);
        phoneNumberEditText = (PhoneNumberView) mRootElement.findViewById(R.id.phoneNumberLayout);

        phoneNumberEditText.setCountryCodeSelectionListener(this);
        phoneNumberEditText.setHint(R.string.forward_hint_sim);

        View b = mRootElement.findViewById(R.id.recent_auth_button);
        b.setOnClickListener(this);

        mSwitch = (CheckBox) mRootElement.findViewById(R.id.authSwitch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,
                                         final boolean isChecked) {

                // init sets the checkbox from the stored value. Acting only when the new state
                // differs from that value keeps that sync from sending a request.
                if (isChecked != AuthNumberManager.alwaysUseDTMF()) {
                    // The transparent dialog is hidden in both the success and the failure
                    // callback of the server request. That request is made from the Runnable given
                    // to setAlwaysUseDTMF.
                    getMainActivity().showTransparrentDialog();
                    AuthNumberManager.setAlwaysUseDTMF(isChecked, new Runnable() {
                        @Override
                        public void run() {

                            getMainActivity().getApiClient().setDTMFOption(isChecked,
                                    new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, String response) {
                                            super.onSuccess(statusCode, response);
                                            getMainActivity().hideTransparrentDialog();
                                            TallerexLogger.log("SIM Authorization", "Api",
                                                    "SetUserShortDialingOptions Response success: " + response);
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable, String response) {
                                            super.onFailure(throwable, response);
                                            getMainActivity().hideTransparrentDialog();
                                            TallerexLogger.log("SIM Authorization", "Api",
                                                    "SetUserShortDialingOptions Response fail: " + response);
                                        }
                                    });
                        }
                    });
                }

            }
        });

        // init is called from both callbacks, so the form is filled even when the authorized list
        // cannot be fetched.
        getMainActivity().getApiClient().getAuthorizedCLIs(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                super.onSuccess(statusCode, response);

                TallerexLogger.log(null, " Response success: ",
                        "Request: GetAuthorizedCLIs; " + response);

                try {
                    final JSONArray listsArray = new JSONArray(response);
                    // The list is cleared only after the response parses as an array. An
                    // unparsable response leaves the previous entries in place.
                    numz.clear();
                    for (int i = 0; i < listsArray.length(); i++) {
                        // An entry lacking CallerID or Iso3 is skipped alone, without dropping the
                        // rest.
                        try {
                            final JSONObject obj = listsArray.getJSONObject(i);
                            final AuthNumber num = new AuthNumber();
                            num.setCallerID(obj.getString("CallerID"));
                            num.setIso3(obj.getString("Iso3"));
                            numz.add(num);
                        } catch (Exception e) {

                        }
                    }
                    // The recent-numbers button is shown only when at least one authorized number
                    // was read.
                    if (!(numz.isEmpty())) {
                        mRootElement.findViewById(R.id.recent_auth_button).setVisibility(View.VISIBLE);
                    } else {
                        mRootElement.findViewById(R.id.recent_auth_button).setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
                init();
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                super.onFailure(throwable, response);
                TallerexLogger.log(null, " Response fail: ",
                        "Request: GetAuthorizedCLIs; " + response);
                init();
            }
        });
        return mRootElement;
    }

    private boolean hasNumberChanged() {
        // Compares against the number shown when init ran. For example, start "12345" and field
        // "12345" gives false, while field "123456" gives true.
        return startNumber != null && !startNumber.equals(phoneNumberEditText.getText());
    }

    /**
     * Clearing the temporary ISO and country means the next opening of this screen does not pick
     * up a country chosen during this visit.
     */
    private void prepareToExit() {
        try {
            UiUtils.hideKeyboard(getMainActivity(), phoneNumberEditText);
        } catch (Exception ex) {
        }
        Prefs.save("PREFS_TEMP_ISO", "");
        Prefs.save("PREFS_TEMP_COUNTRY", "");
    }

    private void init() {
        // Checking the box here calls its listener, but the listener does nothing because the
        // state matches the stored flag.
        mSwitch.setChecked(AuthNumberManager.alwaysUseDTMF());
        // The country is taken from the first non-empty source in this order: the temporarily
        // picked country, the authorized number's ISO, the profile's selected ISO, the last SIM
        // country, and finally the SIM or device locale.
        mCurrentISO = Prefs.getString("PREFS_TEMP_ISO");

        Log.i("ISO3", "from temp: " + mCurrentISO + "(" + mCurrentISO.length() + ")");

        if (mCurrentISO.isEmpty()) {
            final String auth = AuthNumberManager.getAuthIso();
            mCurrentISO = auth;
            Log.i("ISO3", "from auth: " + mCurrentISO + "(" + mCurrentISO.length() + ")");
        }


        if (mCurrentISO.isEmpty()) {
            final String fromProfile = Prefs
                    .getString("PREFS_PROFILE_SELECTED_ISO");
            mCurrentISO = fromProfile;
            Log.i("ISO3", "from profile: " + mCurrentISO + "(" + mCurrentISO.length() + ")");
        }

        if (mCurrentISO.isEmpty()) {
            final String saved = Prefs
                    .getString("PREFS_LAST_SIM_COUNTRY_ISO");
            mCurrentISO = saved;
            Log.i("ISO3", "from last sim: " + mCurrentISO + "(" + mCurrentISO.length() + ")");
        }

        if (mCurrentISO.isEmpty()) {
            final String fromSim = PhoneUtils.getCountryISO(getMainActivity());
            Locale locale;
            if (fromSim != null && !fromSim.isEmpty()) {
                // The SIM gives a two-letter region, so it is wrapped in a Locale to get the
                // three-letter code, e.g. "US" gives "USA". Without a SIM region, the device
                // locale's country is used.
                locale = new Locale("", fromSim);
            } else {
                locale = getResources().getConfiguration().locale;
            }

            mCurrentISO = locale.getISO3Country();
            Log.i("ISO3", "from locale: " + mCurrentISO + "(" + mCurrentISO.length() + ")");
        }

        Log.i("ISO3", "result: " + mCurrentISO);

        PhoneUtils.parseNumber(App.iso3TOiso2(mCurrentISO), AuthNumberManager.getAuthNumber());
        // Conversions to the two-letter code are needed because the phone number library works
        // with two-letter regions, while mCurrentISO holds three letters.
        setInternationalPrefix(App.iso3TOiso2(mCurrentISO));

        final String savedPhone = AuthNumberManager.getAuthNumber();

        phoneNumberEditText.setText(savedPhone);
        // Read back from the view rather than taken from savedPhone, so later comparisons use the
        // same text form that getText returns.
        startNumber = phoneNumberEditText.getText();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {

            // When a changed number is left empty, the authorization is reset. When more than 6
            // characters remain, it goes to verification. With 6 or fewer characters, e.g.
            // "12345", the screen is left without saving.
            case R.id.back_view:
                if (hasNumberChanged()) {
                    if (phoneNumberEditText.getText().isEmpty()) {
                        resetNumber();
                    } else {
                        if (phoneNumberEditText.getText().length() > 6) {
                            verifyAuthNumber();
                        } else {
                            prepareToExit();
                            getMainActivity().popFragments();
                        }
                    }
                } else {
                    prepareToExit();
                    getMainActivity().popFragments();
                }

                break;
            case R.id.recent_auth_button:
                showAuthList();
                break;

            // This button resets the authorization whatever the field contains.
            case R.id.authButton:
                resetNumber();
                break;

            case R.id.saveButton:
                verifyAuthNumber();
                break;
        }
    }

    private void verifyAuthNumber() {

        if (isVerifying) {
            return;
        }

        String phone = phoneNumberEditText.getText();

        // Numbers already authorized on the server are saved without verification
        boolean needVerify = true;
        // Matching is case-insensitive and on the exact text, so the field must hold the same form
        // as the server's CallerID.
        for (AuthNumber authNumber : numz) {
            if (authNumber.getCallerID().equalsIgnoreCase(phone)) {
                needVerify = false;
                break;
            }
        }

        if (needVerify) {
            isVerifying = true;
            String finalPhone = phone;
            getMainActivity().getApiClient().getVerificationCodeAuth(finalPhone, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String response) {
                    super.onSuccess(statusCode, response);
                    TallerexLogger.log(null, " Response success: ",
                            "Request: SendSMSAuthorization");

                    // The code field starts empty because null is passed for the code.
                    showVerifyDialog(finalPhone, null);

                    isVerifying = false;
                }

                @Override
                public void onFailure(Throwable throwable, String response) {
                    super.onFailure(throwable, response);
                    TallerexLogger.log(null, " Response fail: ",
                            "Request: SendSMSAuthorization; " + response);

                    getMainActivity().showFailAlert(getString(R.string.auth_fail_get_code), null);

                    isVerifying = false;
                }
            });
        } else {
            // Numbers already listed by the server skip the SMS step and the isVerifying guard.
            saveNumber();
        }
    }

    private void showVerifyDialog(String phone, String code) {

        View v = getMainActivity().getLayoutInflater().inflate(R.layout.dialog_verify, null);
        verificationCode = (EditText) v.findViewById(R.id.verify_et);
        verificationCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        if(code != null && !code.isEmpty()) {
            verificationCode.setText(code);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                verifyCode(phone);

            }
        });
        builder.setView(v);
        builder.setNegativeButton(R.string.cancel_lower, null);
        builder.setMessage(R.string.auth_verify_text);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancelled dialog drops its code field.
                verificationCode = null;
            }
        });
        verDialog = builder.show();
    }

    private void verifyCode(String phone) {
        // The code is read when OK is pressed. A rejected code resets the authorization and leaves
        // the screen, rather than letting the user retry.
        getMainActivity().getApiClient().verifyCodeAuth(phone, verificationCode.getText().toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                saveNumber();
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                resetNumber();
            }
        });
    }

    private void showAuthList() {
        AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getMainActivity(), android.R.layout.simple_list_item_1);
        for (AuthNumber n : numz) {
            // Entries are shown with a leading "+". A picked entry is put into the field in that
            // form and saved without verification.
            arrayAdapter.add("+" + n.getCallerID());
        }
        b.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        b.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);
                phoneNumberEditText.setText(strName);
                dialog.dismiss();
                saveNumber();
            }
        });

        b.show();
    }

    /**
     * Reset auth number
     */
    private void resetNumber() {

        // The reset request, the pop and the popup run one after another. The popup reports
        // success without waiting for a server answer.
        AuthNumberManager.resetAuthNumber("reset", getMainActivity().getApiClient());

        getMainActivity().popFragments();

        getMainActivity().showPopup(R.string.reset_auth_success);
    }

    /**
     * Save auth number and conutry data
     */
    private void saveNumber() {
        String num = phoneNumberEditText.getText();
        // An empty field skips storing a number, but the success popup, exit cleanup and callback
        // still follow.
        if (num != null && !num.equalsIgnoreCase("")) {
            PhoneStruct struct = PhoneUtils.parseNumber(App.iso3TOiso2(mCurrentISO), num);
            // The stored number is the parsed original phone, together with the three-letter
            // country code.
            AuthNumberManager.setAuthNumber(mCurrentISO, struct.getOriginalPhone(), false, true,
                    false, getMainActivity().getApiClient());
        }

        getMainActivity().showPopup(R.string.set_auth_success);

        // The call-back preference is only ever set to true here, never cleared.
        if (setCallBack){
            Prefs.save("PREFS_CALL_BACK", true);
        }

        // The temporary country preferences are cleared before the callback and the pop, so
        // anything they trigger sees them empty.
        prepareToExit();

        if (authNumberSelectionCallback != null) {
            authNumberSelectionCallback.onAuthNumSelected();
        }
        getMainActivity().popFragments();
    }

    @Override
    public String getTitle() {
        return getString(R.string.set_auth);
    }

    private void setInternationalPrefix(String iso) {
        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            // A short dummy number is parsed only to learn the region's calling code, e.g. region
            // "DE" gives 49. When parsing fails, the previous code is kept.
            phoneNumber = PhoneNumberUtil.getInstance().parse("111", iso);
        } catch (NumberParseException e) {
            e.printStackTrace();
            return;
        }
        phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        mCurrentInternetionalCode = String.valueOf(phoneNumber.getCountryCode());
    }

    public void setSetCallBack(boolean b) {
        setCallBack = b;
    }

    public AuthNumberSelectionCallback getAuthNumberSelectionCallback() {
        return authNumberSelectionCallback;
    }

    public void setAuthNumberSelectionCallback(AuthNumberSelectionCallback authNumberSelectionCallback) {
        this.authNumberSelectionCallback = authNumberSelectionCallback;
    }

    @Override
    public boolean onBackPressed() {
        // Follows the same rules as the back view. It returns true once a reset or a verification
        // has been started, even if a verification is already running, and false for an unchanged
        // number or a changed one of 6 or fewer characters.
        if (hasNumberChanged()) {
            if (phoneNumberEditText.getText().isEmpty()) {
                resetNumber();
            } else {
                if (phoneNumberEditText.getText().length() > 6) {
                    verifyAuthNumber();
                } else {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
