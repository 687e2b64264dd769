/*
 * Robolectric tests of the number-management screens: subscription list and details, forwarding,
 * the auto-attendant with its extensions, and voicemail. Each test signs in, has the server grant
 * numbers, reloads the user data, drives the screens and then checks the server's package records.
 * The navigation helpers (open, click and row) wait for the app to go idle after each action. open
 * and click then return the root view of whatever fragment sits in secondary_container, so a test
 * keeps working on the screen a navigation leads to. dialog, message and answer act on the latest
 * alert dialog. Contacts answers the contact lookup made after the contact picker returns.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.fragments.ChangePaymentWebFragment;
import com.tallerex.mobile.fragments.SubscriptionDetailsFragment;
import com.tallerex.mobile.views.PhoneNumberView;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Manage numbers, forwarding and line settings, auto-attendant, voicemail. */
public class NumbersTest extends AppTestSupport {

    /** The phone's contacts, as the contact picker's provider answers them. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with number and name columns. It has one row only when the first
         * selection argument is "7", the id in the contact URI used by the attendant test, and is
         * empty for every other lookup.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"data1", "display_name"});
            if ("7".equals(a[0])) c.addRow(new Object[]{"(212) 555-0177", "Maya"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Signs in, grants the given count of numbers (all for "USA"), then reloads so the app lists
     * them. With a count of zero it only signs in and reloads.
     */
    private static MainActivity owner(String email, int numbers) throws Exception {
        MainActivity main = signIn(email, "secret1");
        for (int i = 0; i < numbers; i++) server.grantNumber(email, "USA");
        reload(main);
        return main;
    }

    /**
     * refreshBalance starts the user-data fetch. Waiting for isRetrievingUserData to clear, and
     * then idling, lets the UI rebuild from the new data before the test reads it.
     */
    private static void reload(MainActivity main) {
        main.refreshBalance();
        waitFor(() -> !main.isRetrievingUserData());
        idle(300);
    }

    /**
     * The test reads these records from the server's side, and takes get(0) to be the number shown
     * in the first row.
     */
    private static List<State.Pkg> pkgs(String email) {
        return server.state.packagesOf(server.state.account(email));
    }

    /**
     * Tests treat the fragment in secondary_container as the current screen.
     */
    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.secondary_container);
    }

    private static View top(MainActivity main) {
        return screen(main).getView();
    }

    private static View open(MainActivity main, int menu) {
        main.openFragment(menu);
        idle(500);
        return top(main);
    }

    /**
     * getChildAt returns the i-th attached child of the ListView, which matches the adapter
     * position only because these lists are short enough to show every row.
     */
    private static View row(MainActivity main, int i) {
        return ((ListView) top(main).findViewById(R.id.subscription_list_view)).getChildAt(i);
    }

    /**
     * Returns the top screen after the click, so a click that navigates yields the view of the new
     * screen.
     */
    private static View click(MainActivity main, View v) {
        v.performClick();
        idle(500);
        return top(main);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * String.valueOf turns a dialog with no message into the string "null" instead of throwing.
     */
    private static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private static void answer(int button) {
        dialog().getButton(button).performClick();
        // The longer wait gives any server call started by the button time to finish before the
        // test reads state.
        idle(1000);
    }

    /**
     * PhoneNumberView exposes its own getText. Every other id is expected to be a TextView.
     */
    private static String text(View root, int id) {
        View v = root.findViewById(id);
        return v instanceof PhoneNumberView ? ((PhoneNumberView) v).getText() : ((TextView) v).getText().toString();
    }

    /**
     * Compares the exact current text colour with white. The voicemail test uses this to tell
     * which option is selected.
     */
    private static boolean white(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor() == Color.WHITE;
    }

    private static boolean checked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    /**
     * For a PhoneNumberView, the text is written into its inner EditText.
     */
    private static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        (v instanceof PhoneNumberView ? ((PhoneNumberView) v).getEditText() : (TextView) v).setText(text);
    }

    /** Records about a second from the microphone, then saves the take. */
    private static void recordAndSave(View screen) {
        ((CompoundButton) screen.findViewById(R.id.record_rec_button)).setChecked(true);
        // The idle between checking and unchecking the record button gives the take about a second
        // of length.
        idle(1000);
        ((CompoundButton) screen.findViewById(R.id.record_rec_button)).setChecked(false);
        screen.findViewById(R.id.record_save_button).performClick();
    }

    @Test
    public void cancelAndResumeSetTheFinalDateAndTheListShowsIt() throws Exception {
        MainActivity main = owner("cancel@example.com", 1);
        State.Pkg p = pkgs("cancel@example.com").get(0);
        open(main, Constants.MENU_ADD_NUM);
        // With a single number the add button is still visible and the row shows the active
        // status.
        assertEquals(View.VISIBLE, top(main).findViewById(R.id.btn_add).getVisibility());
        assertEquals(main.getString(R.string.status_active), text(row(main, 0), R.id.txtv_status));

        View details = click(main, row(main, 0).findViewById(R.id.btn_details));
        click(main, details.findViewById(R.id.btn_unsubs));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first confirmation makes the server set the final date to the expiration date. The
        // second positive answer closes the dialog that follows.
        assertEquals(p.expiration, p.finalDate);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_re_subs).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btn_unsubs).getVisibility());
        click(main, details.findViewById(R.id.back_view));
        // After going back, the list row shows the cancelled status text.
        assertEquals(main.getString(R.string.cancelation_cancel), text(row(main, 0), R.id.txtv_status));

        details = click(main, row(main, 0).findViewById(R.id.btn_details));
        click(main, details.findViewById(R.id.btn_re_subs));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Resuming replaces the final date with the open-ended value the server uses. The details
        // screen then hides the cancel hint and shows the payment info.
        assertEquals("12/31/9999", p.finalDate);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, details.findViewById(R.id.btn_re_subs).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.txtv_canceled_hint).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.txtv_pay_info).getVisibility());
    }

    @Test
    public void aPaymentRetryAndANewMethodEndInTheUnpaidAnswer() throws Exception {
        MainActivity main = owner("frozen@example.com", 1);
        State.Pkg p = pkgs("frozen@example.com").get(0);
        // The package is suspended and the account is given a payment method, and the reload
        // brings the frozen status into the list.
        p.status = "Suspended";
        server.state.account("frozen@example.com").paymentMethod = "CreditGuard";
        reload(main);
        open(main, Constants.MENU_ADD_NUM);
        assertEquals(main.getString(R.string.status_frozen), text(row(main, 0), R.id.txtv_status));
        View details = click(main, row(main, 0).findViewById(R.id.btn_details));
        click(main, details.findViewById(R.id.btn_retry_payment));
        answer(DialogInterface.BUTTON_POSITIVE);
        // The retry fails with the server-error dialog, the package stays suspended, and the
        // details screen stays on top.
        assertEquals(main.getString(R.string.error_server), message());
        assertEquals("Suspended", p.status);
        assertTrue(screen(main) instanceof SubscriptionDetailsFragment);

        click(main, details.findViewById(R.id.btn_update_payment));
        // The negative answer leads to the payment web fragment.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen(main) instanceof ChangePaymentWebFragment);
        WebView web = top(main).findViewById(R.id.web_view);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // getResponseCode makes the request, and HttpURLConnection follows redirects by default,
        // so getURL then holds the final address. That address is passed to onPageFinished as the
        // WebView would report it.
        page.getResponseCode();
        shadowOf(web).getWebViewClient().onPageFinished(web, page.getURL().toString());
        idle(500);
        // The page ends on the failure status, which must bring up the card-change failure alert
        // without paying the bill or lifting the suspension.
        assertTrue(page.getURL().toString().endsWith("AppFinal.aspx?status=fail"));
        assertTrue(message().contains(main.getString(R.string.alert_card_changed_fail)));
        assertEquals("Suspended", p.status);
        assertTrue(server.state.bills.isEmpty());
    }

    @Test
    public void atFifteenNumbersNoMoreCanBeAdded() throws Exception {
        // Fifteen distinct numbers are added to the stock list under key "1001": "1212555"
        // followed by 1000 through 1014.
        for (int i = 0; i < 15; i++) server.state.stock.get("1001").add("1212555" + (1000 + i));
        MainActivity main = owner("limit@example.com", 15);
        ListView list = open(main, Constants.MENU_ADD_NUM).findViewById(R.id.subscription_list_view);
        // At fifteen numbers the add button is made INVISIBLE, not GONE, and the list holds all
        // fifteen rows.
        assertEquals(View.INVISIBLE, top(main).findViewById(R.id.btn_add).getVisibility());
        assertEquals(15, list.getAdapter().getCount());
    }

    @Test
    public void forwardingLineNameAndSmsAreStoredAndShownAfterAReload() throws Exception {
        MainActivity main = owner("forward@example.com", 1);
        State.Pkg p = pkgs("forward@example.com").get(0);
        open(main, Constants.MENU_ADD_NUM);
        // Clicking the row itself, not its details button, opens the forwarding screen. Its SMS
        // box starts checked.
        View fwd = click(main, row(main, 0));
        assertTrue(checked(fwd, R.id.sms_checkbox));
        type(fwd, R.id.phoneNumberLayout, "442071234567");
        type(fwd, R.id.edtxLineName, "Office");
        ((CheckBox) fwd.findViewById(R.id.sms_checkbox)).setChecked(false);
        click(main, fwd.findViewById(R.id.okButton));
        answer(DialogInterface.BUTTON_POSITIVE);
        // After OK and the confirmation, the server package holds the forward number, the line
        // name and SMS turned off.
        assertEquals("442071234567", p.divert);
        assertEquals("Office", p.lineName);
        assertFalse(p.smsEnabled);

        // After a reload, reopening the same screen must show the stored values again.
        reload(main);
        open(main, Constants.MENU_ADD_NUM);
        fwd = click(main, row(main, 0));
        assertEquals("442071234567", text(fwd, R.id.phoneNumberLayout));
        assertEquals("Office", text(fwd, R.id.edtxLineName));
        assertFalse(checked(fwd, R.id.sms_checkbox));
    }

    @Test
    public void anEmptyForwardNumberIsRefusedAndOneTheServerRefusesIsNotKept() throws Exception {
        MainActivity main = owner("badfwd@example.com", 1);
        State.Pkg p = pkgs("badfwd@example.com").get(0);
        open(main, Constants.MENU_ADD_NUM);
        View fwd = click(main, row(main, 0));
        // The current dialog is captured so the assertSame below can prove the empty number raised
        // only a toast and no new dialog.
        AlertDialog before = dialog();
        click(main, fwd.findViewById(R.id.okButton));
        assertEquals(main.getString(R.string.NoNumber), ShadowToast.getTextOfLatestToast());
        assertSame(before, dialog());

        // The server refuses "7" as a forward number. The app then shows the server-error toast
        // and the package keeps its empty divert.
        type(fwd, R.id.phoneNumberLayout, "7");
        click(main, fwd.findViewById(R.id.okButton));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.error_server), ShadowToast.getTextOfLatestToast());
        assertEquals("", p.divert);
    }

    @Test
    public void attendantGreetingAndAPickedExtensionAreStoredAndShown() throws Exception {
        MainActivity main = signIn("aam@example.com", "secret1");
        // The home country is set to "US" before the grant, so the number is created for that
        // account setting.
        server.state.account("aam@example.com").homeCountry = "US";
        server.grantNumber("aam@example.com", "USA");
        reload(main);
        State.Pkg p = pkgs("aam@example.com").get(0);
        open(main, Constants.MENU_ADD_NUM);
        click(main, row(main, 0));
        View att = click(main, top(main).findViewById(R.id.attendantButton));
        // Ticking the attendant box switches it on at the server and reveals the button that
        // creates the menu greeting.
        click(main, att.findViewById(R.id.use_attendant_box));
        assertTrue(p.aamEnabled);
        assertEquals(View.VISIBLE, att.findViewById(R.id.create_menu_button).getVisibility());

        View rec = click(main, att.findViewById(R.id.create_menu_button));
        recordAndSave(rec);
        // The upload ends asynchronously, so the test waits for the server to hold a greeting URL
        // before checking the player.
        waitFor(() -> !p.aamUrl.isEmpty());
        idle(300);
        assertEquals(View.VISIBLE, rec.findViewById(R.id.play_container).getVisibility());
        assertPlays(rec, p.aamUrl);
        click(main, rec.findViewById(R.id.back_view));

        // Registering the provider under the contacts authority lets the app resolve the picked
        // contact URI to the single row above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        View ext = click(main, top(main).findViewById(R.id.btn_3));
        ((CheckBox) ext.findViewById(R.id.extension_enable_box)).setChecked(true);
        click(main, ext.findViewById(R.id.extension_contacts_button));
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        idle(300);
        // The picked number "(212) 555-0177" arrives as digits with a leading 1, and the attendant
        // list shows it later with a leading "+".
        assertEquals("12125550177", text(ext, R.id.phoneNumberLayout));
        assertEquals("Maya", text(ext, R.id.extension_name_et));
        click(main, ext.findViewById(R.id.back_view));
        answer(DialogInterface.BUTTON_POSITIVE);
        // extensions is read by key 3, the button number, so it behaves as a map from digit to
        // extension.
        assertEquals("Maya", p.extensions.get(3).description);
        assertEquals("12125550177", p.extensions.get(3).divert);
        ext = click(main, top(main).findViewById(R.id.btn_5));
        ((CheckBox) ext.findViewById(R.id.extension_enable_box)).setChecked(true);
        type(ext, R.id.phoneNumberLayout, "12125550155");
        type(ext, R.id.extension_name_et, "Noam");
        click(main, ext.findViewById(R.id.back_view));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Extension 5 is entered by typing. Only its label on the attendant screen is checked.
        assertEquals("Noam", text(top(main).findViewById(R.id.btn_5), R.id.name_ext));

        // Going back and reopening the attendant screen checks that the stored state is loaded
        // again, not just kept in the views.
        click(main, top(main).findViewById(R.id.back_view));
        att = click(main, top(main).findViewById(R.id.attendantButton));
        assertTrue(checked(att, R.id.use_attendant_box));
        assertEquals("Maya", text(att.findViewById(R.id.btn_3), R.id.name_ext));
        assertEquals("+12125550177", text(att.findViewById(R.id.btn_3), R.id.number_ext));

        ext = click(main, att.findViewById(R.id.btn_3));
        type(ext, R.id.extension_name_et, "Maya Cohen");
        click(main, ext.findViewById(R.id.back_view));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Maya Cohen", p.extensions.get(3).description);
        // Editing extension 3 replaces its entry, so the count stays at two (3 and 5).
        assertEquals(2, p.extensions.size());
    }

    @Test
    public void anExtensionWithoutANumberIsRefused() throws Exception {
        MainActivity main = owner("noext@example.com", 1);
        open(main, Constants.MENU_ADD_NUM);
        // The inner click opens the forwarding screen from the row. The outer click opens the
        // attendant screen from that screen's button.
        View att = click(main, click(main, row(main, 0)).findViewById(R.id.attendantButton));
        click(main, att.findViewById(R.id.use_attendant_box));
        View ext = click(main, att.findViewById(R.id.btn_4));
        ((CheckBox) ext.findViewById(R.id.extension_enable_box)).setChecked(true);
        // Enabling an extension with no number and leaving must show the short-number error with
        // its positive button hidden, and must store nothing.
        click(main, ext.findViewById(R.id.back_view));
        assertEquals(main.getString(R.string.error_short_number), message());
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertTrue(pkgs("noext@example.com").get(0).extensions.isEmpty());
    }

    @Test
    public void voicemailModeAndGreetingOfThePickedNumberAreStoredAndTheGreetingPlays() throws Exception {
        MainActivity main = owner("vm@example.com", 2);
        State.Pkg first = pkgs("vm@example.com").get(0), second = pkgs("vm@example.com").get(1);
        View vm = open(main, Constants.MENU_VOICEMAIL);
        click(main, vm.findViewById(R.id.imgv_expander));
        ListView numbers = vm.findViewById(R.id.package_list_view);
        // Position 1 selects the second number, which relies on the list order matching the
        // server's package order.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        idle(1000);
        assertTrue(text(vm, R.id.txtv_voice_descr).endsWith("(1)212-" + second.did.substring(4)));
        click(main, vm.findViewById(R.id.btn_forw_all));
        // Forward-all sets the selected number's option to 2, leaves the first number at 1 and
        // draws the chosen option in white.
        assertEquals(2, second.vmOptions);
        assertEquals(1, first.vmOptions);
        assertTrue(white(vm, R.id.txtv_forw_all));

        View rec = click(main, vm.findViewById(R.id.manage_record_button));
        // Ticking the personal-greeting box enables the greeting at the server before any
        // recording exists.
        click(main, rec.findViewById(R.id.use_personal_box));
        assertTrue(second.greetingEnabled);
        recordAndSave(rec);
        waitFor(() -> !second.greetingUrl.isEmpty());
        idle(300);
        assertPlays(rec, second.greetingUrl);

        click(main, rec.findViewById(R.id.back_view));
        reload(main);
        vm = open(main, Constants.MENU_VOICEMAIL);
        for (int i = 0; i < 2; i++) {
            click(main, vm.findViewById(R.id.imgv_expander));
            numbers = vm.findViewById(R.id.package_list_view);
            numbers.performItemClick(numbers.getChildAt(i), i, i);
            idle(1000);
            // After the reload, each number must show its own stored option: 1 highlights the
            // not-answered option and 2 highlights forward-all.
            assertTrue(white(vm, i == 0 ? R.id.txtv_not_answ : R.id.txtv_forw_all));
        }
        rec = click(main, vm.findViewById(R.id.manage_record_button));
        assertTrue(checked(rec, R.id.use_personal_box));
        // Reopening the greeting screen shows the box still ticked and the player visible, which
        // means the saved greeting was loaded.
        assertEquals(View.VISIBLE, rec.findViewById(R.id.play_container).getVisibility());
    }
}
