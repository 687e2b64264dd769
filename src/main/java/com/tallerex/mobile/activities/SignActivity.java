/*
 * Swaps one page at a time in sign_container, and the pages call back into its public methods:
 * login, signUp, signUp2, resendSms and signUp3. Each network step checks connectivity, shows the
 * transparent dialog and clears the stored error. It then runs a blocking BackendManager call on a
 * plain thread and comes back to the UI thread to hide the dialog, then moves on or shows the
 * stored error. Steps share state through fields: mUser from signUp or an unknown Facebook login
 * is registered by registerUser, mPhone and mCountryCode from signUp2 are used by signUp3, and
 * resendCount decides between SMS and call.
 */
package com.tallerex.mobile.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.Account;
import com.tallerex.mobile.common.ExternalIP;
import com.tallerex.mobile.common.LoginResult;
import com.tallerex.mobile.common.TallerexConstants;
import com.tallerex.mobile.common.User;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.UserInfoManager;
import com.tallerex.mobile.fragments.AgreeFragment;
import com.tallerex.mobile.fragments.SendSMSVerificationFragment;
import com.tallerex.mobile.fragments.SignInFragment;
import com.tallerex.mobile.fragments.SignUpFragment;
import com.tallerex.mobile.fragments.VerifySMSCodeFragment;
import com.tallerex.mobile.fragments.VideoForCreditsFragmentSign;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.network.BackendManager;
import com.tallerex.mobile.utils.DebugTapListener;
import com.tallerex.mobile.utils.NetUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Sign-in and sign-up host. Sign-up runs: details, phone, SMS code (or a call after two resends),
 * terms, registration and login, bonus videos, then the first number purchase. A Facebook identity
 * logs in, or signs up through the same steps when the server does not know it.
 */
public class SignActivity extends BaseActivity {

    /**
     * Tag under which every TallerexLogger line of this screen is filed.
     */
    private static final String TAG = "SignUp / Login";

    /**
     * Taken from the launching intent and only handed on to BuyNumberActivity in startMapActivity.
     */
    private boolean needUpdate;
    /**
     * The account being signed up. It stays null until signUp or an unknown Facebook user builds
     * it, and registerUser reads it.
     */
    private User mUser;
    /**
     * Display name from the last Facebook login, used as the full name when the server does not
     * know that user.
     */
    private String mFbName = "";
    private String mPhone = "";
    /**
     * Calling code of the number given to signUp2, for example "44" for "447700900123"; signUp3
     * sends it with the code.
     */
    private String mCountryCode = "";
    /**
     * Three-letter device country set by getCurrentCountryFlag; it stays "" until that runs.
     */
    private String mCurrentISO = "";
    /**
     * Resend taps since the phone step opened; at 2 or more signUp2 asks for a verification call
     * instead of an SMS.
     */
    private int resendCount = 0;
    /**
     * Code-entry page that the countdown updates; a new one is made when this one is no longer
     * added.
     */
    private VerifySMSCodeFragment mVerifyFragment;
    /**
     * The running 60-second countdown, or null; stopCountdown cancels any old one before a new one
     * starts.
     */
    private CountDownTimer mCountdown;

    /**
     * Ten quick taps on a title turn debug mode on, or show the debug actions when it is on (the
     * gesture BuyNumberActivity's title shares).
     */
    public View.OnClickListener debugOcl = new DebugTapListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sign);
        needUpdate = getIntent().getBooleanExtra("needUpdate", false);
        // Pages are added only on first creation; after a restore the fragment manager brings back
        // the shown page, and adding one here would replace it.
        if (savedInstanceState == null) {
            // An extra "to_page" of 2 opens sign-up; any other value, or no extra, opens sign-in.
            if (getIntent().getIntExtra("to_page", 1) == 2) onClickSignUp();
            else onClickLogin();
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown is cancelled so its ticks stop calling the verify page once the activity
        // is gone.
        stopCountdown();
        super.onDestroy();
    }

    private void showFragment(Fragment fragment, boolean withBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The first pair animates going forward and the second pair animates a pop back.
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.sign_container, fragment);
        // Only pages pushed here can be left with back; the first page of each flow replaces
        // without a back entry.
        if (withBackStack) ft.addToBackStack(null);
        ft.commit();
    }

    public void onClickLogin() {
        showFragment(new SignInFragment(), false);
    }

    public void onClickSignUp() {
        showFragment(new SignUpFragment(), false);
    }

    public void onClickFBLogin() {
        if (!NetUtils.isNetworkAvailable(this)) {
            showInetAlert();
            return;
        }
        LoginManager.getInstance().logIn(this, new LoginManager.Callback() {
            @Override
            public void onSuccess(String id, String email, String name) {
                // The flag stays in Prefs, so doLogin and registerUser treat the account as a
                // Facebook one from here on.
                Prefs.save("FROM_FB_BUTTON", true);
                mFbName = name;
                // The Facebook id becomes the password with a "fb:" prefix, e.g. id "123" gives
                // "fb:123".
                doLogin(email, "fb:" + id, false);
            }

            @Override
            public void onCancel() {
                TallerexLogger.log(TAG, "Facebook", "login cancelled");
            }
        });
    }

    public void login(String email, String password) {
        // Empty fields are refused here, with the same message as a wrong pair, and no request is
        // sent.
        if (email.isEmpty() || password.isEmpty()) {
            showAlert(getString(R.string.service_error_wrong_email_or_password));
            return;
        }
        doLogin(email, password, false);
    }

    /**
     * A Facebook login sends the "fb:" password with the fb flag; the API calls after it use the
     * password without the prefix, as registration stores it.
     */
    private void doLogin(final String email, final String password, final boolean afterSignUp) {
        if (!NetUtils.isNetworkAvailable(this)) {
            showInetAlert();
            return;
        }
        // The flag comes from Prefs rather than a parameter, so the login that follows a Facebook
        // sign-up keeps it.
        final boolean fb = Prefs.getBoolean("FROM_FB_BUTTON");
        showTransparrentDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing first stops an error code left by an earlier request from being read as
                // this request's failure.
                clearError();
                // The blocking call runs off the UI thread; a null result means failure, with the
                // reason left in the error prefs.
                final LoginResult result = new BackendManager(SignActivity.this).login(email, password, fb);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            // For a Facebook login "fb:123" was sent and "123" is what gets stored
                            // and used afterwards.
                            onLoggedIn(email, fb ? password.replace("fb:", "") : password, result, afterSignUp);
                            return;
                        }
                        hideTransparrentDialog();
                        // Only a Facebook login that the server rejects as an unknown user turns
                        // into sign-up; every other failure shows the error.
                        if (fb && getErrorPrefs().getInt(TallerexConstants.ERROR_CODE, 0) == TallerexConstants.USER_DOES_NOT_EXISTS_CODE) {
                            // An unknown Facebook user signs up with the Facebook identity.
                            mUser = newUser(mFbName, email, password);
                            // mUser keeps the "fb:" password, so the registration and the login
                            // after it use that same prefixed value.
                            startPhoneVerification();
                        } else {
                            showServiceError();
                        }
                    }
                });
            }
        }).start();
    }

    private void onLoggedIn(String email, String password, LoginResult result, final boolean afterSignUp) {
        TallerexLogger.log(TAG, "Api", "Login Response success; account: " + result.getAccountId());
        // Credentials and account id are saved before user info loads, so they stay stored even
        // when that load fails.
        Prefs.save("PREFS_USER_NAME", email);
        Prefs.save("PREFS_USER_PASS", password);
        Prefs.save(TallerexConstants.ACCOUNT_ID, result.getAccountId());
        // The shared ApiClient gets the same pair next, so later API calls use this account
        // without a restart.
        Prefs.save(TallerexConstants.USER_EMAIL_ADDRESS, email);
        ((App) getApplication()).getApiClient().setPassName(email, password);
        // The first runnable handles a failed load with a server error, and the second marks the
        // user logged in. Each moves to the UI thread before touching the dialog or pages.
        UserInfoManager.loadUserInfo((App) getApplication(), new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTransparrentDialog();
                        showAlert(getString(R.string.error_server));
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTransparrentDialog();
                        // The logged-in flag is set only after user info has loaded.
                        Prefs.save("PREF_IS_LOGIN", true);
                        if (afterSignUp) {
                            // After sign-up the whole back stack is cleared, so back from the
                            // videos cannot return to the code or terms pages.
                            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            showFragment(new VideoForCreditsFragmentSign(), false);
                        } else {
                            startNext(new Intent(SignActivity.this, MainActivity.class));
                        }
                    }
                });
            }
        });
    }

    public void signUp(String fullName, String email, String password, String confirmPassword) {
        // The checks run in order, and only the first failure is shown.
        if (fullName.isEmpty()) {
            showAlert(getString(R.string.error_user_name));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showAlert(getString(R.string.sign_error_email));
        } else if (password.length() < TallerexConstants.PASSWORD_MIN_LENGTH) {
            // The message is formatted with the minimum length itself.
            showAlert(getString(R.string.sign_error_password_short, TallerexConstants.PASSWORD_MIN_LENGTH));
        } else if (!password.equals(confirmPassword)) {
            showAlert(getString(R.string.error_pass_not_match));
        } else {
            mUser = newUser(fullName, email, password);
            startPhoneVerification();
        }
    }

    private User newUser(String fullName, String email, String password) {
        // The name is split at its first space: "Ana Maria Lopez" gives first "Ana" and last
        // "Maria Lopez". A name with no space gives an empty last name.
        String first = fullName.trim();
        String last = "";
        int space = first.indexOf(' ');
        if (space > 0) {
            last = first.substring(space + 1).trim();
            first = first.substring(0, space);
        }
        Locale locale = Locale.getDefault();
        // A new random UUID is made on each call, and the language tag and language come from the
        // device's default locale.
        return new User(first, last, password, email, "USD", "USD", "", null,
                locale.toLanguageTag(), UUID.randomUUID().toString(), locale.getLanguage());
    }

    private void startPhoneVerification() {
        // Starting the phone step again resets the count, so a fresh sign-up begins with SMS.
        resendCount = 0;
        showFragment(new SendSMSVerificationFragment(), true);
    }

    public int getResendCount() {
        return resendCount;
    }

    public void showNumberConfirmDialog(String number, DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.sign_confirm_number, number))
                .setPositiveButton(R.string.yes, onConfirm)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * phone is the full number without "+". Until the second resend a code goes by SMS; after it
     * the code comes by a call.
     */
    public void signUp2(final String phone) {
        if (!NetUtils.isNetworkAvailable(this)) {
            showInetAlert();
            return;
        }
        final Phonenumber.PhoneNumber number;
        try {
            // The number is parsed with "+" and no default region, so its country comes from its
            // own digits; input that will not parse ends here.
            number = PhoneNumberUtil.getInstance().parse("+" + phone, null);
        } catch (Exception e) {
            showAlert(getString(R.string.error_short_number));
            return;
        }
        mPhone = phone;
        // For example, "447700900123" gives "44".
        mCountryCode = String.valueOf(number.getCountryCode());
        // The number is saved before any request goes out.
        Prefs.save("PREFS_TEMP_PHONE", phone);
        showTransparrentDialog();
        // Reached once two resends have been counted, i.e. from the third request on.
        if (resendCount >= 2) {
            String iso2 = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
            // If the number has no region, the device country from mCurrentISO is used, and that
            // is "" when getCurrentCountryFlag has not run. The call request takes the full number
            // with "+" and this region.
            if (iso2 == null) iso2 = App.iso3TOiso2(mCurrentISO);
            ((App) getApplication()).getApiClient().getVerifyCall("+" + phone, iso2, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    TallerexLogger.log(TAG, "Api", "SendVerificationCall Response success: " + content);
                    hideTransparrentDialog();
                    showVerifyFragment();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log(TAG, "Api", "SendVerificationCall Response fail: " + content);
                    hideTransparrentDialog();
                    showAlert(getString(R.string.error_server));
                }
            });
            return;
        }
        // The SMS request takes the national part apart from the calling code: "447700900123"
        // gives "44" and "7700900123".
        final String national = PhoneNumberUtil.getInstance().getNationalSignificantNumber(number);
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearError();
                final String result = new BackendManager(SignActivity.this).sendSMSVerification(mCountryCode, national);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTransparrentDialog();
                        if (result == null) showServiceError();
                        else showVerifyFragment();
                    }
                });
            }
        }).start();
    }

    private void showVerifyFragment() {
        // On a resend the same page is reused while it is still added; after back removed it, a
        // new one is pushed.
        if (mVerifyFragment == null || !mVerifyFragment.isAdded()) {
            mVerifyFragment = new VerifySMSCodeFragment();
            showFragment(mVerifyFragment, true);
        }
        // Any earlier countdown is stopped, and a fresh 60 seconds starts on each request.
        stopCountdown();
        // 60 s in 100 ms steps: progress 0..600.
        mCountdown = new CountDownTimer(60000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                mVerifyFragment.showSeekBar();
                // For example, 45000 ms left gives (60000 - 45000) / 100 = 150.
                mVerifyFragment.setProgress((int) ((60000 - millisUntilFinished) / 100));
            }

            @Override
            public void onFinish() {
                // The bar is set to full here, because the last tick can land short of 600.
                mVerifyFragment.setProgress(600);
                mVerifyFragment.hideSeekBar();
                mVerifyFragment.setAgainText(getString(R.string.sign_send_again));
            }
        }.start();
    }

    private void stopCountdown() {
        if (mCountdown != null) {
            mCountdown.cancel();
            mCountdown = null;
        }
    }

    /**
     * Back to the phone page, where the button now asks for a code again or, from the second
     * resend on, for a call.
     */
    public void resendSms() {
        // The count goes up before the pop, so getResendCount already holds the new value when the
        // phone page returns.
        resendCount++;
        stopCountdown();
        // This pops only the code page, back to the phone page.
        getSupportFragmentManager().popBackStack();
    }

    public void signUp3(final String code) {
        // An empty code is refused without a request.
        if (code.isEmpty()) {
            showAlert(getString(R.string.sign_error_code));
            return;
        }
        if (!NetUtils.isNetworkAvailable(this)) {
            showInetAlert();
            return;
        }
        showTransparrentDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearError();
                // The code is checked against the calling code saved by the last signUp2.
                final String result = new BackendManager(SignActivity.this).verifySMSCode(mCountryCode, code);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTransparrentDialog();
                        if (result == null) {
                            showServiceError();
                            return;
                        }
                        // The countdown stops only on success; after a failure it keeps running so
                        // the user can still resend.
                        stopCountdown();
                        // The verified number is stored only after the server accepts the code.
                        Prefs.save("PREFS_VERIFICATION_PHONE", mPhone);
                        AgreeFragment agree = new AgreeFragment();
                        // Registration starts only when the terms page runs this callback.
                        agree.setCallback(new Runnable() {
                            @Override
                            public void run() {
                                registerUser();
                            }
                        });
                        showFragment(agree, true);
                    }
                });
            }
        }).start();
    }

    private void registerUser() {
        if (!NetUtils.isNetworkAvailable(this)) {
            showInetAlert();
            return;
        }
        // The Facebook flag is copied from Prefs at registration time.
        mUser.setFb(Prefs.getBoolean("FROM_FB_BUTTON"));
        showTransparrentDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                clearError();
                // getExternalIP sends its request without the auth header.
                ExternalIP ip = new BackendManager(SignActivity.this).getExternalIP();
                // A failed IP lookup leaves "" and registration still goes ahead.
                mUser.setUserIp(ip != null && ip.getIpValue() != null ? ip.getIpValue() : "");
                final Account account = new BackendManager(SignActivity.this).registerUser(mUser);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (account == null) {
                            hideTransparrentDialog();
                            showServiceError();
                        } else {
                            TallerexLogger.log(TAG, "Api", "RegisterUser Response success: " + account.getAccountId());
                            // This logs in with the registered pair and afterSignUp set, so
                            // success leads to the bonus videos. The dialog stays up, because
                            // doLogin shows and hides it itself.
                            doLogin(mUser.getEmailAddress(), mUser.getPassword(), true);
                        }
                    }
                });
            }
        }).start();
    }

    public void showInetAlert() {
        showAlert(getString(R.string.error_connection_action));
    }

    /**
     * Same country choice as BuyNumberActivity: SIM, then network, then locale.
     */
    public int getCurrentCountryFlag() {
        // The country comes from the SIM first, then the network, then the configured locale.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = "";
        if (tm != null) {
            countryIso = tm.getSimCountryIso();
            if (countryIso == null || countryIso.isEmpty()) countryIso = tm.getNetworkCountryIso();
        }
        Locale loc = (countryIso != null && !countryIso.isEmpty()) ? new Locale("", countryIso) : getResources().getConfiguration().locale;
        // A two-letter code is turned into three letters, e.g. "us" gives "USA"; signUp2 falls
        // back to this value.
        mCurrentISO = loc.getISO3Country();
        // This looks up a drawable named by the lower-cased code, e.g. "usa"; getIdentifier gives
        // 0 when no such drawable exists.
        return getResources().getIdentifier("drawable/" + mCurrentISO.toLowerCase(Locale.ROOT), null, getPackageName());
    }

    public void startMapActivity() {
        Intent intent = new Intent(this, BuyNumberActivity.class);
        // The flag tells BuyNumberActivity that the user came from onboarding.
        intent.putExtra(BuyNumberActivity.FLAG_FROM_ONBOARDING, true);
        intent.putExtra("needUpdate", needUpdate);
        startNext(intent);
    }

    /**
     * Opens the next screen in a new task, so back does not return to the tour or to this screen.
     */
    private void startNext(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        // Called right after startActivity and finish, so the fade replaces the default
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackPressed() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.sign_container);
        // The videos page handles back by itself; the activity neither pops nor finishes.
        if (top instanceof VideoForCreditsFragmentSign) {
            ((VideoForCreditsFragmentSign) top).onBackPressed();
        } else if (top instanceof BackAware) {
            // False from the page means it did not consume back, so one step is popped; true
            // leaves it as is.
            if (!((BackAware) top).onBackPressed()) getSupportFragmentManager().popBackStack();
        } else {
            // Other pages get the default behaviour, which pops the back stack or finishes.
            super.onBackPressed();
        }
    }

    private SharedPreferences getErrorPrefs() {
        // BackendManager's error code and description are read from this private preferences file.
        return getSharedPreferences(TallerexConstants.PREFS_NAME, MODE_PRIVATE);
    }

    private void clearError() {
        // commit writes at once, so the removal is done before the request that follows on the
        // same thread.
        getErrorPrefs().edit().remove(TallerexConstants.ERROR_CODE).remove(TallerexConstants.ERROR_DESCRIPTION).commit();
    }

    /**
     * BackendManager leaves the server's error, already put into words by ServiceErrorDescriptions
     * where it knows the code.
     */
    private void showServiceError() {
        // An empty or missing description falls back to the generic server error.
        String description = getErrorPrefs().getString(TallerexConstants.ERROR_DESCRIPTION, "");
        showAlert(description.isEmpty() ? getString(R.string.error_server) : description);
    }
}
