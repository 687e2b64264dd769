/*
 * Walks sign-in and sign-up from the tutorial screen's Login and Join buttons through
 * SignActivity's pages in sign_container. Each test checks prefs, the server's account records and
 * the next started activity. The helpers chain: fromTutorial launches the app and taps a button,
 * toPhonePage fills sign-up and registers, toCodePage types a phone, and askForCode confirms it.
 * Each test starts at the page it needs. alertAfter resets the dialog shadow before tapping, so it
 * returns only the alert raised by that tap.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.fragments.AgreeFragment;
import com.tallerex.mobile.fragments.SendSMSVerificationFragment;
import com.tallerex.mobile.fragments.VerifySMSCodeFragment;
import com.tallerex.mobile.fragments.VideoForCreditsFragmentSign;
import com.tallerex.standin.StandInServer;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Sign in and sign up, from the tutorial's Login and Join buttons. */
public class SignTest extends AppTestSupport {
    /**
     * The number used to reach the code page in the wrong-code test.
     */
    private static final String PHONE = "12025550147";

    @Test
    public void signInFromTheSignInScreenLandsOnMainWithItsBalance() throws Exception {
        // A balance of 7.5 set on the server is expected on the bar as "$7.50".
        server.createAccount("ruth@example.com", "secret7", "Ruth", "Cohen").balance = 7.5;
        SignActivity sign = fromTutorial(R.id.login_button);
        type(sign, R.id.emailEditText, "ruth@example.com");
        type(sign, R.id.passwordEditText, "secret7");
        sign.findViewById(R.id.loginButton).performClick();
        // The login reply arrives asynchronously, so the started intent is polled for rather than
        // read once.
        Intent next = waitForStart();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Prefs.getBoolean("PREF_IS_LOGIN"));
        // The stored account_id must match the one the server gave this account.
        assertEquals(server.state.account("ruth@example.com").accountId, Prefs.getString("account_id"));
        MainActivity main = open(next);
        TextView balance = main.findViewById(R.id.bar_balance_text);
        waitFor(() -> "$7.50".equals(balance.getText().toString()));
    }

    @Test
    public void aNewUserSignsUpWithAVerifiedPhoneAndGoesToBuyANumber() throws Exception {
        // Sign-up uses the name "Noa Mizrahi". The account checks below expect it split into first
        // and last name.
        SignActivity sign = toPhonePage("noa@example.com");
        sign.findViewById(R.id.originCountryImageViewContainer).performClick();
        // A one-element array lets the polling lambda keep the list it found for the click below.
        ListView[] countries = new ListView[1];
        // Waits until the country list exists and contains an Israel row.
        waitFor(() -> (countries[0] = sign.findViewById(R.id.countriesListView)) != null && row(countries[0], "Israel") >= 0);
        shadowOf(countries[0]).performItemClick(row(countries[0], "Israel"));
        // Picking Israel fills the phone field with the prefix 972 shown for that country.
        waitFor(() -> top(sign) instanceof SendSMSVerificationFragment && "972".equals(phone(sign).getText().toString()));
        ImageView flag = sign.findViewById(R.id.originCountryImageView);
        assertEquals(R.drawable.isr, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // Appending keeps the prefix, giving 97235551234, the key under which the server files its
        // code.
        phone(sign).append("35551234");
        askForCode(sign);
        type(sign, R.id.varificationCodeEditText, server.lastCode("97235551234"));
        sign.findViewById(R.id.continueButton).performClick();
        waitFor(() -> top(sign) instanceof AgreeFragment);
        ((CheckBox) sign.findViewById(R.id.agree_box)).setChecked(true);
        sign.findViewById(R.id.next_button).performClick();
        waitFor(() -> top(sign) instanceof VideoForCreditsFragmentSign);
        State.Account a = server.state.account("noa@example.com");
        assertTrue(a.verified);
        assertEquals("97235551234", a.phone);
        assertEquals("Noa", a.firstName);
        assertEquals("Mizrahi", a.lastName);
        assertEquals("noa@example.com", Prefs.getString("PREFS_USER_NAME"));
        // Skipping the video page starts BuyNumberActivity with the onboarding flag and needUpdate
        // set.
        sign.findViewById(R.id.later_tv).performClick();
        Intent next = nextStarted();
        assertEquals(BuyNumberActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(BuyNumberActivity.FLAG_FROM_ONBOARDING, false));
        assertTrue(next.getBooleanExtra("needUpdate", false));
        BuyNumberActivity buy = open(next);
        idle(1000);
        // The purchase screen stays open, rather than finishing straight away, when started this
        // way.
        assertFalse(buy.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheAlertAndStaysSignedOut() throws Exception {
        server.createAccount("eli@example.com", "secret7", "Eli", "Ben");
        SignActivity sign = fromTutorial(R.id.login_button);
        type(sign, R.id.emailEditText, "eli@example.com");
        type(sign, R.id.passwordEditText, "secret8");
        // A wrong password raises the wrong_email_or_password alert and starts no activity.
        assertEquals(sign.getString(R.string.service_error_wrong_email_or_password), alertAfter(sign, R.id.loginButton));
        assertNull(nextStarted());
        assertFalse(Prefs.getBoolean("PREF_IS_LOGIN"));
    }

    @Test
    public void aWrongCodeIsRefusedAndAnExistingEmailFailsRegistration() throws Exception {
        server.createAccount("taken@example.com", "secret7", "Tom", "Taken");
        // An email already in use can still reach the code page. The clash is only reported at the
        // agree step.
        SignActivity sign = toCodePage("taken@example.com", PHONE);
        String code = server.lastCode(PHONE);
        // The wrong code is chosen to differ from the real one, whatever it is.
        type(sign, R.id.varificationCodeEditText, code.equals("0000") ? "0001" : "0000");
        // Any non-empty refusal is accepted here, but the code page has to stay on top.
        assertFalse(alertAfter(sign, R.id.continueButton).isEmpty());
        assertTrue(top(sign) instanceof VerifySMSCodeFragment);
        type(sign, R.id.varificationCodeEditText, code);
        sign.findViewById(R.id.continueButton).performClick();
        waitFor(() -> top(sign) instanceof AgreeFragment);
        ((CheckBox) sign.findViewById(R.id.agree_box)).setChecked(true);
        // Registration is refused with user_exists, and the existing account keeps its first name.
        assertEquals(sign.getString(R.string.service_error_user_exists), alertAfter(sign, R.id.next_button));
        assertEquals("Tom", server.state.account("taken@example.com").firstName);
        assertNull(nextStarted());
    }

    @Test
    public void fromTheSecondResendTheCodeComesByACall() throws Exception {
        String uk = "447700900123";
        SignActivity sign = toCodePage("ivy@example.com", uk);
        // The first resend keeps the SMS label, and the second turns the button into a request for
        // a call.
        for (int resend = 1; resend <= 2; resend++) {
            sign.findViewById(R.id.txtv_send_again).performClick();
            waitFor(() -> top(sign) instanceof SendSMSVerificationFragment);
            assertEquals(sign.getString(resend < 2 ? R.string.verification_get_code : R.string.verification_get_call),
                    ((TextView) sign.findViewById(R.id.okButton)).getText().toString());
            askForCode(sign);
        }
        // The server writes phone messages to phone.log, and the last line is the call made by the
        // second resend.
        List<String> phone = Files.readAllLines(Paths.get(StandInServer.DIR, "phone.log"));
        String call = phone.get(phone.size() - 1);
        assertTrue(call, call.contains("CALL to +" + uk + ": "));
        // The code is taken as the last four characters of that log line.
        type(sign, R.id.varificationCodeEditText, call.substring(call.length() - 4));
        sign.findViewById(R.id.continueButton).performClick();
        waitFor(() -> top(sign) instanceof AgreeFragment);
    }

    @Test
    public void emptyOrMismatchedFieldsAreRefused() throws Exception {
        SignActivity sign = fromTutorial(R.id.login_button);
        // Submitting empty login fields raises the same alert as a wrong password.
        assertEquals(sign.getString(R.string.service_error_wrong_email_or_password), alertAfter(sign, R.id.loginButton));
        sign.findViewById(R.id.txv_signup).performClick();
        idle(300);
        // Each case breaks one field of an otherwise valid sign-up and is matched by index to its
        // refusal below.
        String[][] cases = {{"", "a@example.com", "secret7", "secret7"}, {"Ann", "a@example", "secret7", "secret7"},
                {"Ann", "a@example.com", "abc", "abc"}, {"Ann", "a@example.com", "secret7", "secret8"}};
        String[] refusals = {sign.getString(R.string.error_user_name), sign.getString(R.string.sign_error_email),
                sign.getString(R.string.sign_error_password_short, 6), sign.getString(R.string.error_pass_not_match)};
        for (int i = 0; i < cases.length; i++) {
            fillSignUp(sign, cases[i]);
            assertEquals(refusals[i], alertAfter(sign, R.id.registerButton));
            assertFalse(top(sign) instanceof SendSMSVerificationFragment);
        }
        // No refused sign-up ever asked the server for a code.
        assertTrue(server.state.codes.isEmpty());
    }

    // ---- the screens as a user goes through them ----

    private static SignActivity fromTutorial(int button) throws Exception {
        Activity tutorial = launch();
        // The tutorial's buttons only count as ready once the Join button is visible, so the tap
        // waits for that.
        waitFor(() -> tutorial.findViewById(R.id.join_button).getVisibility() == View.VISIBLE);
        tutorial.findViewById(button).performClick();
        SignActivity sign = open(nextStarted());
        idle(300);
        return sign;
    }

    /** Sign-up details, then the phone and its confirmation, up to the page that takes the code. */
    private static SignActivity toCodePage(String email, String phone) throws Exception {
        SignActivity sign = toPhonePage(email);
        phone(sign).setText(phone);
        // Returns the same activity once the code page is on top.
        return askForCode(sign);
    }

    private static SignActivity toPhonePage(String email) throws Exception {
        SignActivity sign = fromTutorial(R.id.join_button);
        fillSignUp(sign, new String[]{"Noa Mizrahi", email, "secret7", "secret7"});
        sign.findViewById(R.id.registerButton).performClick();
        waitFor(() -> top(sign) instanceof SendSMSVerificationFragment);
        return sign;
    }

    private static EditText phone(SignActivity sign) {
        return sign.findViewById(R.id.phoneNumberEditText);
    }

    /** The phone page's button and the confirmation of the number; returns once the code page shows. */
    private static SignActivity askForCode(SignActivity sign) {
        // Waiting first lets this also follow a resend, which goes back to the phone page.
        waitFor(() -> top(sign) instanceof SendSMSVerificationFragment);
        sign.findViewById(R.id.okButton).performClick();
        // Confirms the dialog that asks to confirm the number before the code is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> top(sign) instanceof VerifySMSCodeFragment);
        return sign;
    }

    private static void fillSignUp(SignActivity sign, String[] fields) {
        type(sign, R.id.nameEditText, fields[0]);
        type(sign, R.id.emailEditText, fields[1]);
        type(sign, R.id.passwordEditText, fields[2]);
        type(sign, R.id.confirmPasswordEditText, fields[3]);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when no page is attached to sign_container.
     */
    private static Fragment top(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.sign_container);
    }

    /** The message of the alert that a tap on the button brings up. */
    private static String alertAfter(Activity a, int button) {
        // Clearing the shadow's latest dialog makes the wait below see only an alert raised by
        // this tap.
        ShadowAlertDialog.reset();
        a.findViewById(button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static Intent waitForStart() {
        Intent[] next = new Intent[1];
        // Polls the next started intent until one appears, keeping it in a one-element array for
        // the return.
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }
}
