/*
 * Collects the phone number used for sign-up verification while hosted in SignActivity.
 * onCreateView builds the form and fills it from a temporarily stored phone. The button asks the
 * activity to confirm the "+"-prefixed number and, once confirmed, starts sign-up with the bare
 * number. A country request swaps in a country list fragment. onResume relabels the button after
 * repeated resends.
 */
package com.tallerex.mobile.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.interfaces.CountryCodeSelectionListener;
import com.tallerex.mobile.interfaces.FragmentResumeListener;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;

public class SendSMSVerificationFragment extends Fragment implements CountryCodeSelectionListener {

    private View mRootElement;
    private Button okButton;
    private PhoneNumberView numEt;

    /**
     * The label depends on the activity's resend count. Counts 0 and 1 offer a code, and from 2
     * onward a call is offered, so re-reading it on each resume keeps it current after returning
     * from a resend.
     */
    @Override
    public void onResume() {
        super.onResume();
        numEt.onResume();
        if (getSignActivity().getResendCount() < 2)
            okButton.setText(R.string.verification_get_code);
        else
            okButton.setText(R.string.verification_get_call);
    }

    /**
     * Ends the whole process when the fragment is detached or hosted by any other activity, so
     * callers may rely on a SignActivity being returned.
     */
    private SignActivity getSignActivity() {
        if (getActivity() == null || !(getActivity() instanceof SignActivity)) {
            System.exit(0);
        }
        return ((SignActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied from the
        // container.
        mRootElement = inflater.inflate(R.layout.view_send_sms_verification, null);
        okButton = (Button) mRootElement.findViewById(R.id.okButton);
        numEt = (PhoneNumberView) mRootElement.findViewById(R.id.phoneNumberLayout);
        numEt.setCountryCodeSelectionListener(this);
        setFlag();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((SignActivity) getActivity()).showNumberConfirmDialog("+" + numEt.getText().trim(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((SignActivity) getActivity()).signUp2(numEt.getText().trim());
                    }
                });
            }
        });
        // A non-empty stored phone is restored into the field, e.g. after coming back from the
        // country list.
        String tel = Prefs.getString("PREFS_TEMP_PHONE", "");
        if (!tel.equalsIgnoreCase(""))
            numEt.setText(tel);
        return mRootElement;
    }

    @Override
    public void onCountryCodeChoiceRequested() {
        try {
            UiUtils.hideKeyboard(getActivity(), numEt.getEditText());
        } catch (Exception ex) {
        }

        selectDestination();
    }

    /**
     * Replaces the sign container with a country list that is handed the temporary ISO and country
     * preference keys. It is added to the back stack, so pressing back returns to this form.
     */
    private void selectDestination() {
        Fragment fr = CountryDialListFragmentMap.createInstanse("PREFS_TEMP_ISO", "PREFS_TEMP_COUNTRY");
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.sign_container, fr, "TAG").addToBackStack("boo").commit();

    }

    @Override
    public boolean checkConnection() {
        return NetUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void setResumeListener(FragmentResumeListener listener) {
    }

    private void setFlag() {
        try {
            ((SignActivity) getActivity()).getCurrentCountryFlag();
        } catch (Exception ex) {
        }
    }


}
