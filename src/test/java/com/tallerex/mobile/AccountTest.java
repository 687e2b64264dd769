/*
 * Drives the account screens of a signed-in MainActivity against the test server. Each test checks
 * both the account records in server.state and what the device keeps in Prefs, the database and
 * shared preferences. Each test signs in its own account and opens a screen through the helpers
 * below. It then clicks real views and waits on an observable effect before asserting. Started
 * activities are picked up with nextStarted and, where the next screen matters, opened with open.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.activities.LaunchActivity;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.SignActivity;
import com.tallerex.mobile.activities.TutorialActivity;
import com.tallerex.mobile.activities.WebActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.fragments.BillingFragment;
import com.tallerex.mobile.fragments.CountryDialListFragmentOld;
import com.tallerex.mobile.fragments.ProfileFragment;
import com.tallerex.mobile.widgets.CountriesAdapter;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Personal details, billing history, reload of the account and logout. */
public class AccountTest extends AppTestSupport {

    /**
     * Opens the menu entry and waits until the top fragment is of the expected class and has
     * created its view, then returns that view for lookups.
     */
    private static View screen(MainActivity main, int menuId, Class<?> fragment) {
        main.openFragment(menuId);
        waitFor(() -> fragment.isInstance(main.getTopFragment()) && main.getTopFragment().getView() != null);
        return main.getTopFragment().getView();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Presses the positive button of the most recent AlertDialog and fails when no dialog has been
     * shown.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void personalDetailsAreStoredAndTheNextSignInUsesThem() throws Exception {
        MainActivity main = signIn("profile@example.com", "secret1");
        State.Account acc = server.state.account("profile@example.com");
        View root = screen(main, Constants.MENU_PERSONAL, ProfileFragment.class);
        // The profile form starts filled with the name the server holds for this account.
        assertEquals("Dana Levi", ((EditText) root.findViewById(R.id.fullNameEditText)).getText().toString());

        type(root, R.id.fullNameEditText, "Noa Cohen");
        type(root, R.id.emailEditText, "newprofile@example.com");
        type(root, R.id.oldPasswdEditText, "secret1");
        type(root, R.id.passwordEditText, "secret22??");
        type(root, R.id.confirmPasswordEditText, "secret22??");
        root.findViewById(R.id.saveButton).performClick();
        // The new password reaching Prefs marks the end of the save round trip, so the server
        // fields below are read after it.
        waitFor(() -> "secret22??".equals(Prefs.getString("PREFS_USER_PASS")));
        // The full name is split at its first space into first and last name.
        assertEquals("Noa", acc.firstName);
        assertEquals("Cohen", acc.lastName);
        assertEquals("newprofile@example.com", acc.email);
        assertEquals("secret22??", acc.password);
        assertEquals("newprofile@example.com", Prefs.getString("PREFS_USER_NAME"));
        UserInfo stored = UserInfo.getFullInfo(false);
        assertEquals("newprofile@example.com", stored.getUserName());
        assertEquals("Cohen", stored.getLastName());
        idle(300);
        type(root, R.id.fullNameEditText, "Noa Bat Cohen");
        root.findViewById(R.id.saveButton).performClick();
        // A three-word name keeps both words after the first space as the last name.
        waitFor(() -> "Bat Cohen".equals(acc.lastName));
        assertEquals("Noa", acc.firstName);

        root.findViewById(R.id.phoneclick_container).performClick();
        waitFor(() -> main.getTopFragment() instanceof CountryDialListFragmentOld
                && ((ListView) main.getTopFragment().getView().findViewById(R.id.countriesListView)).getAdapter() != null);
        ListView countries = main.getTopFragment().getView().findViewById(R.id.countriesListView);
        CountriesAdapter adapter = (CountriesAdapter) countries.getAdapter();
        // Linear scan for the IL row that relies on such an entry being present.
        int il = 0;
        while (!adapter.getItemByPos(il).getCountryCode2().equals("IL")) il++;
        // Passes the row view built for that index, with the index as both position and id, as a
        // tap would.
        countries.performItemClick(adapter.getView(il, null, countries), il, il);
        // Choosing a country saves it as the account's home country on the server.
        waitFor(() -> acc.homeCountry.equals("IL"));

        // A new sign-in activity, opened on the page with the login fields, checks that the
        // changed e-mail and password work for a fresh login.
        Activity sign = open(new Intent(RuntimeEnvironment.getApplication(), SignActivity.class).putExtra("to_page", 1));
        ((EditText) sign.findViewById(R.id.emailEditText)).setText("newprofile@example.com");
        ((EditText) sign.findViewById(R.id.passwordEditText)).setText("secret22??");
        sign.findViewById(R.id.loginButton).performClick();
        // One-element array so the waitFor lambda can store the started intent.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void theValidatorRefusesAMalformedEmailAndAMismatchedConfirmation() throws Exception {
        MainActivity main = signIn("checks@example.com", "secret1");
        State.Account acc = server.state.account("checks@example.com");
        View root = screen(main, Constants.MENU_PERSONAL, ProfileFragment.class);
        EditText email = root.findViewById(R.id.emailEditText);

        // An address without a dot in its domain is refused synchronously, so the field error is
        // already set when the click returns.
        type(root, R.id.emailEditText, "checks@nowhere");
        root.findViewById(R.id.saveButton).performClick();
        assertNotNull(email.getError());

        type(root, R.id.emailEditText, "checks@example.com");
        type(root, R.id.oldPasswdEditText, "secret1");
        type(root, R.id.passwordEditText, "secret22");
        type(root, R.id.confirmPasswordEditText, "secret23");
        root.findViewById(R.id.saveButton).performClick();
        // With a valid address the field error is cleared, and the next check, the password
        // confirmation, reports by toast.
        assertNull(email.getError());
        assertEquals(main.getString(R.string.error_pass_not_match), ShadowToast.getTextOfLatestToast());

        type(root, R.id.oldPasswdEditText, "wrong1");
        type(root, R.id.confirmPasswordEditText, "secret22");
        root.findViewById(R.id.saveButton).performClick();
        assertEquals(main.getString(R.string.error_old_pass), ShadowToast.getTextOfLatestToast());
        // Clearing the toast record keeps the next assertion from passing on the toast left by the
        // previous save.
        ShadowToast.reset();
        // An empty old password gets the same message as a wrong one.
        type(root, R.id.oldPasswdEditText, "");
        root.findViewById(R.id.saveButton).performClick();
        assertEquals(main.getString(R.string.error_old_pass), ShadowToast.getTextOfLatestToast());
        idle(300);
        // None of the refused saves reached the server.
        assertEquals("checks@example.com", acc.email);
        assertEquals("secret1", acc.password);
    }

    @Test
    public void aPasswordTheServerRefusesIsNotKeptOnTheDevice() throws Exception {
        MainActivity main = signIn("refused@example.com", "secret1");
        View root = screen(main, Constants.MENU_PERSONAL, ProfileFragment.class);
        type(root, R.id.oldPasswdEditText, "secret1");
        type(root, R.id.passwordEditText, "abc");
        type(root, R.id.confirmPasswordEditText, "abc");
        root.findViewById(R.id.saveButton).performClick();
        // The app empties the new-password field after the refusal, which marks the failed save as
        // handled.
        waitFor(() -> ((EditText) root.findViewById(R.id.passwordEditText)).getText().length() == 0);
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals("secret1", server.state.account("refused@example.com").password);
        // The device keeps the old password, matching the server.
        assertEquals("secret1", Prefs.getString("PREFS_USER_PASS"));
    }

    @Test
    public void billingListsTheOrdersAndOpensASummary() throws Exception {
        MainActivity main = signIn("billing@example.com", "secret1");
        // One order of 12.5, which the row must show as 12.50$: two decimals with the sign after.
        State.Bill bill = server.state.bill(server.state.account("billing@example.com"), 12.5, "Purchase", "A number in the USA");
        View root = screen(main, Constants.MENU_BILLING, BillingFragment.class);
        ListView list = root.findViewById(R.id.billing_list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(bill.date, ((TextView) row.findViewById(R.id.billing_date)).getText().toString());
        assertEquals("12.50$", ((TextView) row.findViewById(R.id.billing_sum)).getText().toString());
        // With a single order, the range header shows that order's date.
        assertEquals(bill.date, ((TextView) root.findViewById(R.id.billing_from)).getText().toString());

        // The summary is written to summary.html in the app's files directory and opened in
        // WebActivity by its file URI in ARG_OBJ.
        row.findViewById(R.id.billing_summary).performClick();
        Intent[] web = new Intent[1];
        waitFor(() -> (web[0] = nextStarted()) != null);
        assertEquals(WebActivity.class.getName(), web[0].getComponent().getClassName());
        File summary = new File(main.getFilesDir(), "summary.html");
        assertEquals(android.net.Uri.fromFile(summary).toString(), web[0].getStringExtra("ARG_OBJ"));
        assertTrue(new String(Files.readAllBytes(summary.toPath())).contains("A number in the USA"));
        open(web[0]);

        row.findViewById(R.id.billing_invoice).performClick();
        // The invoice link starts its activity without a wait, and its address ends with the bill
        // id.
        Intent invoice = nextStarted();
        assertTrue(invoice.getStringExtra("ARG_OBJ").endsWith("/invoice/" + bill.id));
    }

    @Test
    public void reloadBringsBackTheAccount() throws Exception {
        launch();
        MainActivity main = signIn("reload@example.com", "secret1");
        // Changed only on the server, so the assertion below shows that reload fetched the account
        // again instead of keeping the local copy.
        server.state.account("reload@example.com").firstName = "Rina";
        main.openFragment(Constants.MENU_RELOAD);
        confirm();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        // Reload restarts through LaunchActivity and finishes the current MainActivity.
        assertEquals(LaunchActivity.class.getName(), next[0].getComponent().getClassName());
        UserInfo user = UserInfo.getFullInfo(false);
        assertEquals("reload@example.com", user.getUserName());
        assertEquals("Rina", user.getFirstName());
        assertNotNull(Select.from(AppParams.class).fetchSingle());
        assertTrue(main.isFinishing());
        open(next[0]);
        // After 3000 ms of idling, the launch screen has started MainActivity again.
        idle(3000);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logoutLeavesNothingOfTheAccountAndShowsTheTutorial() throws Exception {
        MainActivity main = signIn("logout@example.com", "secret1");
        ListView menu = main.findViewById(R.id.menu_lv);
        ListAdapter items = menu.getAdapter();
        int pos = 0;
        while (!Integer.valueOf(Constants.MENU_LOGOUT).equals(items.getView(pos, null, menu).getTag())) pos++;
        menu.performItemClick(items.getView(pos, null, menu), pos, pos);
        confirm();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(TutorialActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout empties the app's own preference file and the UserInfo table.
        assertTrue(main.getSharedPreferences("TallerexPrefsFile", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, Select.from(UserInfo.class).count());
        // Only the first-launch flag survives in the prefs file.
        assertEquals(Collections.singleton("PREFS_FIRST_LAUNCH"), main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().keySet());
        open(next[0]);
    }
}
