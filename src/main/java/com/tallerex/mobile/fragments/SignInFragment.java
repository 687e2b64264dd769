/*
 * Shows the email login form and hands each action to the hosting SignActivity, to which every
 * handler casts getActivity(). Login trims both fields and calls login, while the fb button and
 * sign-up link call their SignActivity handlers. The forgot-password link opens
 * ForgotPasswdActivity only when the network is up. App params are loaded when the view is
 * created, to decide whether the sign-up row is shown.
 */
package com.tallerex.mobile.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.ForgotPasswdActivity;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.data.AppParamsManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.interfaces.AppParamsManagerCallback;
import com.tallerex.mobile.utils.NetUtils;

import java.util.Objects;

public class SignInFragment extends Fragment {
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_login, null);
        emailEditText = view.findViewById(R.id.emailEditText);
        passwordEditText = view.findViewById(R.id.passwordEditText);

        TextView loginTitle = view.findViewById(R.id.loginTitleTextView);

        // The title also serves as a tap target for the activity's debugOcl listener.
        loginTitle.setOnClickListener(((SignActivity) getActivity()).debugOcl);

        Button loginButton = view.findViewById(R.id.loginButton);
        Button fb = view.findViewById(R.id.fbLoginButton);
        fb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Logs the attempt before handing off to onClickFBLogin.
                TallerexFacebookLogger.fbLogCustom("TryFacebookLogin/Signup", null);
                ((SignActivity) getActivity()).onClickFBLogin();
            }
        });

        TextView forgetPasswordTxv = view.findViewById(R.id.txv_forget_passwd);
        // ORs in the underline flag so the paint flags already set are kept.
        forgetPasswordTxv.setPaintFlags(forgetPasswordTxv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordTxv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a network, shows the activity's alert instead of opening the reset
                // screen.
                if (NetUtils.isNetworkAvailable(getActivity())) {
                    // The activity is held in a local so the fade transition can be applied right
                    // after startActivity.
                    Activity act = getActivity();
                    Intent newLogin = new Intent(getActivity(), ForgotPasswdActivity.class);
                    startActivity(newLogin);
                    act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    ((SignActivity) getActivity()).showInetAlert();
                }
            }
        });

        TextView signUpTxv = view.findViewById(R.id.txv_signup);
        signUpTxv.setPaintFlags(signUpTxv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signUpTxv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((SignActivity) getActivity()).onClickSignUp();
            }
        });

        final View signUpLine = view.findViewById(R.id.signUpLine);
        // The sign-up row shows only when params load and the allow-signup value is exactly the
        // string "1". A null result or any other value hides it, and a failure leaves the row's
        // layout visibility unchanged.
        AppParamsManager.firstLoadAppParams((App) getActivity().getApplication(), new AppParamsManagerCallback() {
            @Override
            public void onSuccess(AppParams result) {
                if (result != null && Objects.equals(result.getAppTallerexAllowSignup(), "1")) {
                    signUpLine.setVisibility(View.VISIBLE);
                } else {
                    signUpLine.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t, String message) {

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saves false under FROM_FB_BUTTON, marking this attempt as not started from the
                // fb button.
                Prefs.save("FROM_FB_BUTTON", false);
                // Email and password are trimmed before login, so surrounding spaces never reach
                // it.
                TallerexFacebookLogger.fbLogCustom("TryEmailLogin", null);
                ((SignActivity) getActivity()).login(emailEditText.getText().toString().trim(), passwordEditText.getText().toString().trim());
            }
        });
        return view;
    }
}
