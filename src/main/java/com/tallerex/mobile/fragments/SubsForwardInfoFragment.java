/*
 * Collects the phone number the subscription forwards to, with its country prefix, and saves it on
 * the pending SubscriptionItem before opening the summary screen. The chosen country lives in the
 * PREFS_TEMP_ISO and PREFS_TEMP_COUNTRY preferences. They are cleared the first time the view is
 * built, filled from the SIM, network or locale by fillGui, and their keys are passed to the
 * country dial list opened from the flag. setInternationalPrefix parses the number on a background
 * thread and fills the prefix label and the number field. mCurrentPhone carries the typed number
 * across the trip to that list and back.
 */
package com.tallerex.mobile.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;

import java.util.Locale;

public class SubsForwardInfoFragment extends SecondaryFragment implements View.OnClickListener {

    private SubscriptionItem mSubscriptionItem;

    private EditText mEdtxPhone;
    private TextView mEdxtPhoneCode;
    private ImageView mImgvCountryFlag;
    /**
     * Country calling code digits without "+", such as "1", set by setInternationalPrefix and
     * joined with the national number in next.
     */
    private String mCurrentInternetionalCode;
    /**
     * Three-letter region code, such as "USA", used to name the flag drawable and converted to two
     * letters for parsing.
     */
    private String mCurrentISO;
    /**
     * Holds the two-letter region from Locale.getCountry, such as "US", when derived from the
     * device; it is the region passed to the phone parser.
     */
    private String mCurrentCountryName;
    private Button mBtnNext;
    private String nationalPhone;
    /**
     * Number to prefill; it is null only before the first view creation, which is how onCreateView
     * tells a fresh screen from a return.
     */
    private String mCurrentPhone;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_subscr_forward, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

        mEdxtPhoneCode = (TextView) mRootElement.findViewById(R.id.internationalPrefixTextView);
        mImgvCountryFlag = (ImageView) mRootElement.findViewById(R.id.originCountryImageView);
        mEdtxPhone = (EditText) mRootElement.findViewById(R.id.phoneNumberEditText);
        mBtnNext = (Button) mRootElement.findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);
        // On first creation the device's number is read and the temp country preferences are
        // cleared, so fillGui derives the country anew; on return from the country list they are
        // kept.
        if(mCurrentPhone == null) {
            mCurrentPhone = PhoneUtils.getPhoneNumber(getMainActivity());
            Prefs.save("PREFS_TEMP_ISO", "");
            Prefs.save("PREFS_TEMP_COUNTRY", "");
        }
        TextView txtvDescr =  (TextView)mRootElement.findViewById(R.id.txtv_get_number_title);

        Typeface typeface = getMainActivity().getGotic3RegTypeFace();
        mEdxtPhoneCode.setTypeface(typeface, Typeface.BOLD);
        mBtnNext.setTypeface(typeface);
        mEdtxPhone.setTypeface(typeface, Typeface.BOLD);

        txtvDescr.setTypeface(typeface);

        mImgvCountryFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed number is kept so setInternationalPrefix can reparse it under the
                // newly chosen country when this view is rebuilt.
                mCurrentPhone = mEdtxPhone.getText().toString();
                try {
                    UiUtils.hideKeyboard(getMainActivity(), mEdtxPhone);
                } catch (Exception e) {
                }
                getMainActivity().pushFragments(CountryDialListFragmentOld.createInstanse("PREFS_TEMP_ISO", "PREFS_TEMP_COUNTRY"), true, true);
            }
        });
        fillGui();
        return mRootElement;
    }

    private void next() {
        boolean isInternetConnectionAvailable = getMainActivity().checkConnection();
        TallerexLogger.log(null, "Api", "Internet connection: " + isInternetConnectionAvailable + " Before open subscription summary fragment");
        if (!isInternetConnectionAvailable) {
            return;
        }
        nationalPhone = mEdtxPhone.getText().toString();
        // The parsed string joins code and national digits, so "1" + "5551234" gives "15551234",
        // read under the two-letter form of mCurrentISO.
        PhoneStruct struct = PhoneUtils.parseNumber(App.iso3TOiso2(mCurrentISO), mCurrentInternetionalCode + nationalPhone);
        if(nationalPhone == null || nationalPhone.equals("")) {
            Toast.makeText(getMainActivity(), R.string.alert_choose_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a pending row the number is not saved, but the summary still opens.
        if(mSubscriptionItem != null) {
            mSubscriptionItem.setOriginal_my_phone(struct.getOriginalPhone());
            mSubscriptionItem.setOriginal_phone_code_prefix(mCurrentInternetionalCode);
            mSubscriptionItem.save();
        }
        try {
            UiUtils.hideKeyboard(getMainActivity(), mEdtxPhone);
        } catch (Exception e) {
        }
        getMainActivity().pushFragments(new SubsSummaryFragment(), true, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
            case R.id.btn_next:
                next();
                break;
        }
    }

    /**
     * Loads the pending row and the temp country. When no country is stored yet, it is derived
     * from the device and saved; otherwise the stored ISO picks the flag. Either way the prefix is
     * then parsed for that region.
     */
    private void fillGui() {
        mSubscriptionItem = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();
        mCurrentISO = Prefs.getString("PREFS_TEMP_ISO");
        mCurrentCountryName = Prefs.getString("PREFS_TEMP_COUNTRY");
        if(mCurrentCountryName.equals("")) {
            mImgvCountryFlag.setImageResource(getCurrentCountryFlag());
            Prefs.save("PREFS_TEMP_ISO", mCurrentISO);
            Prefs.save("PREFS_TEMP_COUNTRY", mCurrentCountryName);
        } else {
            int flagID = getResources().getIdentifier("drawable/" + mCurrentISO.toLowerCase(Locale.ROOT), null, getMainActivity().getPackageName());
            mImgvCountryFlag.setImageResource(flagID);
        }
        setInternationalPrefix(mCurrentCountryName);
    }

    /**
     * Picks the country from the SIM, then the network, then the configuration locale, stores it
     * in mCurrentISO and mCurrentCountryName, and returns the flag drawable ID. For SIM ISO "us"
     * the Locale gives "USA" and "US", and the lookup is drawable/usa, or 0 when that drawable is
     * absent.
     */
    public int getCurrentCountryFlag() {
        TelephonyManager tm = (TelephonyManager) getMainActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = "";
        if (tm != null) {
            countryCode = tm.getSimCountryIso();
        }
        if ((countryCode == null || countryCode.isEmpty()) && tm != null) {
            countryCode = tm.getNetworkCountryIso();
        }
        Locale loc = null;
        if (countryCode != null && !countryCode.isEmpty()) {
            loc = new Locale("", countryCode);
        } else {
            loc = getResources().getConfiguration().locale;
        }
        mCurrentISO = loc.getISO3Country();
        mCurrentCountryName = loc.getCountry();
        String iso = loc.getISO3Country().toLowerCase(Locale.ROOT);
        return  getResources().getIdentifier("drawable/" + iso, null, getMainActivity().getPackageName());
    }

    /**
     * Parsing runs in an AsyncTask; the label and the field are set in onPostExecute on the main
     * thread.
     */
    private void setInternationalPrefix(final String countryIso) {
        new AsyncTask<Void, Void, Phonenumber.PhoneNumber>() {
            @Override
            protected Phonenumber.PhoneNumber doInBackground(Void... voids) {
                try {
                    if (!mCurrentPhone.equals("")) {
                        return PhoneNumberUtil.getInstance().parse(mCurrentPhone, countryIso);
                    } else {
                        // sample local number, parsed only to get the country calling code
                        return PhoneNumberUtil.getInstance().parse("3657368", countryIso);
                    }
                } catch (NumberParseException e) {
                    // A number the parser rejects yields null, which clears the prefix label but
                    // leaves mCurrentInternetionalCode as it was.
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Phonenumber.PhoneNumber phoneNumber) {
                super.onPostExecute(phoneNumber);
                if (phoneNumber == null) {
                    mEdxtPhoneCode.setText("");
                } else {
                    PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    // For code 1 the label shows "(+1)". The field gets the national number
                    // without the code, or is cleared when there was no starting number, so the
                    // sample number's digits never appear.
                    String code = String.valueOf(phoneNumber.getCountryCode());
                    mCurrentInternetionalCode = code;
                    mEdxtPhoneCode.setText("(+" + code +")");
                    if(!mCurrentPhone.equals("")) {
                        mEdtxPhone.setText(phoneNumber.getNationalNumber() + "");
                        nationalPhone = phoneNumber.getNationalNumber() + "";
                    } else {
                        mEdtxPhone.setText("");
                        nationalPhone = "";
                    }
                }
            }
        }.execute();
    }


    @Override
    public String getTitle() {
        return getString(R.string.title_subs_forward);
    }
}
