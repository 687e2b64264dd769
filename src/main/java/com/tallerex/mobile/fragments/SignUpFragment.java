/*
 * Shows the registration form and forwards its actions to the hosting SignActivity, to which every
 * handler casts getActivity(). Register trims all four fields and passes them to signUp in name,
 * email, password and confirmation order. The fb button and sign-in link call the activity's
 * handlers. The email field also acts as a debug switch: each edit is checked by DebugManager
 * while debug mode is off.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.data.DebugManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.models.AppParams;

public class SignUpFragment extends Fragment {

    private EditText fullNameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.view_register_user, null);
        fullNameEditText = root.findViewById(R.id.nameEditText);
        emailEditText = root.findViewById(R.id.emailEditText);
        passwordEditText = root.findViewById(R.id.passwordEditText);
        confirmPasswordEditText = root.findViewById(R.id.confirmPasswordEditText);

        Button registerButton = root.findViewById(R.id.registerButton);
        Button fb = root.findViewById(R.id.fbLoginButton);
        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the same event name as the login screen's fb button before handing off.
                TallerexFacebookLogger.fbLogCustom("TryFacebookLogin/Signup", null);
                ((SignActivity) getActivity()).onClickFBLogin();
            }
        });
        TextView registerTitleLabel = root.findViewById(R.id.registerTitleTextView);
        // The title also serves as a tap target for the activity's debugOcl listener, as on the
        // login screen.
        registerTitleLabel.setOnClickListener(((SignActivity) getActivity()).debugOcl);

        TextView signInTxv = root.findViewById(R.id.txv_signin);
        // ORs in the underline flag so the paint flags already set are kept.
        signInTxv.setPaintFlags(signInTxv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signInTxv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SignActivity) getActivity()).onClickLogin();
            }
        });

        emailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks only while debug mode is off. Once checkCommand turns it on, the alert is
                // shown, and later edits skip the check while it stays on.
                if (!DebugManager.isDebugMode()) {
                    DebugManager.checkCommand(getActivity(), emailEditText.getText().toString());
                    if (DebugManager.isDebugMode()) {
                        DebugManager.showDebugEnabledAlert(getActivity(), false);
                    }
                }
            }
        });
        if (Select.from(AppParams.class).fetchSingle() != null) {
            getString(R.string.terms_accept_click_label);
        }

        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves false under FROM_FB_BUTTON before an email sign-up, as the login screen
                // does.
                Prefs.save("FROM_FB_BUTTON", false);
                // Logs the attempt before calling signUp. All four values are trimmed, so a
                // password of only spaces reaches signUp as an empty string.
                TallerexFacebookLogger.fbLogCustom("TryEmailSignUp", null);
                ((SignActivity) getActivity())
                        .signUp(fullNameEditText.getText().toString().trim(),
                                emailEditText.getText().toString().trim(),
                                passwordEditText.getText().toString().trim(),
                                confirmPasswordEditText.getText().toString().trim());
            }
        });
        return root;
    }

}
