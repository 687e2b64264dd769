/*
 * Drives the settings screens of a signed-in main screen through their drawer entries and checks
 * three things: the app's stored prefs, the server's account record, and the next call placed from
 * the home keypad. Helpers give the app a US SIM before sign-in, find the open settings fragment
 * in the secondary container, tap list rows by their text, read the latest dialog that is still
 * showing, and dial digits. `call` counts the server's call requests before dialling and returns
 * the first new one, so it relies on requests being appended in order. The language test listens
 * for activity creation so it can follow the main screen that a locale switch recreates.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.fragments.CallerSettingsFragment;
import com.tallerex.mobile.fragments.SetAuthNumberFragment;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Caller ID, access number, authorized number, language: each from its drawer entry. */
public class SettingsTest extends AppTestSupport {
    /**
     * PHONE is the number authorized by SMS code in the auth tests. DEST is the number every call
     * in this class dials.
     */
    private static final String PHONE = "12025550123", DEST = "447700900123";

    /** A US SIM with its own number, then sign-in through the app's screen. */
    private static MainActivity start(String email) throws Exception {
        // The telephony shadow is set before signIn, so the app already sees a US SIM, a US
        // network and the line's own number while signing in.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setNetworkCountryIso("us");
        shadowOf(tm).setLine1Number("+12025550123");
        return signIn(email, "secret1");
    }

    /**
     * Every settings page opened by openFragment sits in the secondary container. This returns
     * null when no fragment is attached there.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.secondary_container);
    }

    /** Taps the row of a country or region list that shows the text. */
    private static void pick(ListView list, String text) {
        // Only rows laid out as children are searched, so a matching row that is not among them is
        // missed and the method throws.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.countryTextView)).getText().toString().contains(text)) {
                // The loop index is passed as both the row's position and its id.
                list.performItemClick(list.getChildAt(i), i, i);
                // Gives the screen time to change after the click before the caller reads the page
                // again.
                idle(500);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /**
     * Returns null both when no dialog exists and when the latest one has been dismissed, so
     * waitFor loops can poll it until a new one shows.
     */
    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text "null" rather than throwing, so
        // comparisons fail with a readable value.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Dials the number from the home screen as the user does, confirming any warning; returns the stand-in's request. */
    private static State.CallRequest call(MainActivity main, String digits) {
        // The count taken before dialling makes index `before` the first request this call adds,
        // whatever earlier tests in the method left in the list.
        int before = server.state.callRequests.size();
        for (char ch : digits.toCharArray())
            main.findViewById(main.getResources().getIdentifier("btn_" + ch, "id", main.getPackageName())).performClick();
        main.findViewById(R.id.btn_call).performClick();
        // Each poll first confirms any showing warning with its positive button, then finishes
        // once the server has received a new call request.
        waitFor(() -> {
            if (dialog() != null) dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return server.state.callRequests.size() > before;
        });
        // Lets the app finish handling the server's reply, such as starting the dial intent,
        // before the caller inspects what was started.
        idle(300);
        return server.state.callRequests.get(before);
    }

    @Test
    public void callerIdChosenOnScreenIsStoredAndUsedByTheNextCall() throws Exception {
        MainActivity main = start("cid@example.com");
        // The number granted to the account in the USA is looked up by its package, and its did is
        // the caller ID expected from then on.
        String did = server.state.pkg(server.grantNumber("cid@example.com", "USA")).did;
        main.openFragment(Constants.MENU_CALLER_ID);
        idle(1500);
        assertTrue(screen(main) instanceof CallerSettingsFragment);
        ListView list = screen(main).getView().findViewById(R.id.callers_list_view);
        assertEquals(4, list.getAdapter().getCount());
        // Picking row 1 moves the choice away from row 0, which the checks below expect to return
        // to the unselected colour.
        list.getChildAt(1).findViewById(R.id.row_container).performClick();
        // The choice has to reach both the local pref and the server's account override.
        waitFor(() -> did.equals(Prefs.getString("PREFS_DEFAULT_CALLER_ID")));
        assertEquals(did, server.state.account("cid@example.com").callerIdOverride);
        idle(500);
        // A selected row's name is drawn white and an unselected one in the app's blue.
        assertEquals(Color.WHITE, ((TextView) list.getChildAt(1).findViewById(R.id.txtv_name)).getCurrentTextColor());
        assertEquals(main.getColor(R.color.blue), ((TextView) list.getChildAt(0).findViewById(R.id.txtv_name)).getCurrentTextColor());

        // Closes the settings page so the keypad buttons on the home screen are reachable again.
        main.popFragments();
        idle(500);
        State.CallRequest q = call(main, DEST);
        assertEquals(did, q.sendCli);
        Intent dial = nextStarted();
        // The dial string is the number followed by a comma, the request id and a '#', which the
        // URI writes as %23.
        assertEquals("tel:12125550100," + q.id + "%23", dial.getDataString());
    }

    @Test
    public void manualThenAutomaticAccessNumberIsStoredAndDialledByTheNextCall() throws Exception {
        MainActivity main = start("access@example.com");
        State.Account acc = server.state.account("access@example.com");
        main.openFragment(Constants.MENU_ACCESS_NUM);
        idle(1000);
        View page = screen(main).getView();
        // Manual mode has to be chosen before the country row opens the country list.
        page.findViewById(R.id.manual_container).performClick();
        page.findViewById(R.id.country_container).performClick();
        idle(1000);
        // The list is looked up on the page as it is now, because the country chooser changes what
        // the screen shows.
        pick(screen(main).getView().findViewById(R.id.countriesListView), "United Kingdom");
        // The page is read again after the pick because the screen showing the chosen city has
        // replaced the list.
        page = screen(main).getView();
        assertEquals("London (442079460100)", ((TextView) page.findViewById(R.id.txtv_state_name)).getText().toString());
        page.findViewById(R.id.btn_ok).performClick();
        // Waits for the manual selection type "1" and for the update flag to clear. The flag's
        // default of true means a missing pref keeps the wait going.
        waitFor(() -> "1".equals(main.getUserInfo().getAccessNumberSelectionType()) && !Prefs.getBoolean("PREFS_NEED_UPDATE_ACCESS_NUMBER", true));
        assertEquals("442079460100", acc.accessNumber);
        assertEquals(main.getString(R.string.alert_access_number_updated_success), ShadowToast.getTextOfLatestToast());
        State.CallRequest q = call(main, DEST);
        // The next call dials the number chosen by hand, in the same shape as the caller-ID test.
        assertEquals("tel:442079460100," + q.id + "%23", nextStarted().getDataString());

        // automatic, with location off: the country's number nearest to the IP location, not the one of highest priority
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.openFragment(Constants.MENU_ACCESS_NUM);
        idle(1000);
        // Choosing automatic leaves the choice of number to the server, which records selection
        // type "0".
        screen(main).getView().findViewById(R.id.auto_container).performClick();
        screen(main).getView().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "0".equals(acc.accessSelectionType));
        assertEquals("13105550100", acc.accessNumber);
        idle(500);
        q = call(main, DEST);
        assertEquals("tel:13105550100," + q.id + "%23", nextStarted().getDataString());
    }

    @Test
    public void smsCodeAuthorizesTheNumberAndCallbackIsThenOffered() throws Exception {
        MainActivity main = start("auth@example.com");
        // Without an authorized number, tapping the callback option shows the call_type_no_number
        // question. Its positive button opens the page for setting the number.
        main.findViewById(R.id.call_back_option).performClick();
        AlertDialog ask = dialog();
        assertEquals(main.getString(R.string.call_type_no_number), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        SetAuthNumberFragment f = (SetAuthNumberFragment) screen(main);
        // The phone field is nested inside the phoneNumberLayout, so it is found through that
        // layout.
        EditText phone = f.getView().findViewById(R.id.phoneNumberLayout).findViewById(R.id.phoneNumberEditText);
        phone.setText(PHONE);
        f.getView().findViewById(R.id.saveButton).performClick();
        // Waits until the dialog that holds the verification field is showing.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.verify_et) != null);
        ((EditText) dialog().findViewById(R.id.verify_et)).setText(server.lastCode(PHONE));
        // The code typed on the line before is the last one the server sent to PHONE, so the check
        // passes.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The number is stored locally by AuthNumberManager and on the server as the first element
        // of the first authorized entry.
        waitFor(() -> PHONE.equals(AuthNumberManager.getAuthNumber()));
        assertEquals(PHONE, server.state.account("auth@example.com").authorizedClis.get(0)[0]);
        assertEquals(main.getString(R.string.set_auth_success), message(dialog()));
        // A successful authorization also turns the callback preference on.
        assertTrue(Prefs.getBoolean("PREFS_CALL_BACK", false));

        // Dismissed so that call() does not press this success dialog's button while it polls.
        dialog().dismiss();
        State.CallRequest q = call(main, DEST);
        assertEquals("Callback", q.type);
        assertEquals(PHONE, q.callerId);
        // A callback request starts no dial intent on the device.
        assertNull(nextStarted());

        main.openFragment(Constants.MENU_AUTH);
        idle(1000);
        View page = screen(main).getView();
        // Once a number is authorized, the auth page shows the recent-numbers button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.recent_auth_button).getVisibility());
        page.findViewById(R.id.authSwitch).performClick();
        // Toggling the switch sets alwaysDtmf on the server account.
        waitFor(() -> server.state.account("auth@example.com").alwaysDtmf);
    }

    @Test
    public void aWrongCodeOrAnEmptyNumberIsRefused() throws Exception {
        MainActivity main = start("wrong@example.com");
        // back before the screen has its authorized numbers leaves it
        main.openFragment(Constants.MENU_AUTH);
        // Runs only the tasks already queued, without the longer idle, so back is tapped before
        // the page has finished loading.
        shadowOf(main.getMainLooper()).idle();
        screen(main).getView().findViewById(R.id.back_view).performClick();
        idle(500);
        assertFalse(screen(main) instanceof SetAuthNumberFragment);
        main.openFragment(Constants.MENU_AUTH);
        idle(1000);
        View page = screen(main).getView();
        ((EditText) page.findViewById(R.id.phoneNumberEditText)).setText(PHONE);
        page.findViewById(R.id.saveButton).performClick();
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.verify_et) != null);
        // The typed code is chosen to differ from the one the server sent, whatever that code is.
        String code = server.lastCode(PHONE);
        ((EditText) dialog().findViewById(R.id.verify_et)).setText(code.equals("0000") ? "1111" : "0000");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong code ends with the reset message, and the number is stored neither locally nor
        // on the server.
        waitFor(() -> dialog() != null && message(dialog()).equals(main.getString(R.string.reset_auth_success)));
        assertTrue(AuthNumberManager.isAuthNumberEmpty());
        assertTrue(server.state.account("wrong@example.com").authorizedClis.isEmpty());

        // Dismissing the old dialog means the next wait can only succeed on a new dialog.
        dialog().dismiss();
        main.openFragment(Constants.MENU_AUTH);
        idle(1000);
        page = screen(main).getView();
        ((EditText) page.findViewById(R.id.phoneNumberEditText)).setText("");
        page.findViewById(R.id.saveButton).performClick();
        // An empty number is refused with the auth_fail_get_code message.
        waitFor(() -> dialog() != null && message(dialog()).equals(main.getString(R.string.auth_fail_get_code)));
        // Only the earlier request produced a code, so the empty number asked the server for
        // nothing.
        assertEquals(1, server.state.codes.size());
        assertTrue(AuthNumberManager.isAuthNumberEmpty());
    }

    @Test
    public void aLanguageSavedOrSwitchedAndBackShowsItsTextAndKeepsCallThrough() throws Exception {
        MainActivity main = start("lang@example.com");
        // A one-element array lets the anonymous callback record the most recently created
        // activity.
        Activity[] recreated = new Activity[1];
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle b) {
                recreated[0] = a;
            }
        });
        // Saving row 0 at the start recreates nothing, so no activity is reported as created.
        saveLanguage(main, 0);
        assertNull(recreated[0]);
        main.popFragments();
        idle(500);
        State.CallRequest q = call(main, DEST);
        assertEquals("tel:12125550100," + q.id + "%23", nextStarted().getDataString());

        // Saving row 1 stores "ru-RU" and recreates the main screen, which the callback captures.
        saveLanguage(main, 1);
        assertEquals("ru-RU", Prefs.getString("UserLanguage"));
        MainActivity ru = (MainActivity) recreated[0];
        ru.openFragment(Constants.MENU_LANG);
        idle(1000);
        // The recreated screen shows the Russian save label, and the spinner keeps row 1.
        assertEquals("Сохранить", ((TextView) screen(ru).getView().findViewById(R.id.saveButton)).getText().toString());
        assertEquals(1, ((Spinner) screen(ru).getView().findViewById(R.id.locale_spinner)).getSelectedItemPosition());
        ru.popFragments();
        idle(500);

        // Switching back to row 0 recreates the screen again. Calls through the new screen dial
        // the same string as before the switches.
        saveLanguage(ru, 0);
        MainActivity en = (MainActivity) recreated[0];
        q = call(en, DEST);
        assertEquals("tel:12125550100," + q.id + "%23", nextStarted().getDataString());
    }

    /** Settings › Language: picks the spinner's row and saves, then lets a recreated screen settle. */
    private static void saveLanguage(MainActivity main, int row) {
        main.openFragment(Constants.MENU_LANG);
        idle(1000);
        View page = screen(main).getView();
        ((Spinner) page.findViewById(R.id.locale_spinner)).setSelection(row);
        // Lets the spinner's selection settle before save reads it.
        idle(500);
        page.findViewById(R.id.saveButton).performClick();
        // The long idle covers the activity being recreated after a locale change.
        idle(3000);
    }

    /**
     * All callbacks are no-ops except onActivityCreated, which is left abstract, so the anonymous
     * subclass only has to supply that one.
     */
    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
    }
}
