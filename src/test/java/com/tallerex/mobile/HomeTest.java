/*
 * Exercises MainActivity's dialer and what hangs off it: a typed number's rate, the call alerts
 * and the call-through dial to the access number, callback after verifying the SIM number, refused
 * numbers, the drawer menu, device contacts, the call history and the popup that
 * CallManagerService shows for an incoming call. home() sets the SIM country and line number on
 * the shadow TelephonyManager, registers the in-memory Contacts provider with one contact, and
 * signs in. A placed call is recognised by an ACTION_CALL intent. Phone state changes are acted
 * out by setting the shadow call state and broadcasting ACTION_PHONE_STATE_CHANGED, and started
 * services are read from the application's started-service queue. Every tap idles 300 ms so that
 * server answers can land before the next step.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.CallManagerService;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.views.pulltorefresh.PullToRefreshListView;
import com.tallerex.standin.State;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dialing and the drawer, contacts, call history, the call receiver and its popup. */
public class HomeTest extends AppTestSupport {
    /**
     * SIM is the device's line number, which home() sets with a leading "+". ACCESS is the number
     * the call-through intent dials before the request id.
     */
    private static final String SIM = "12025550123", ACCESS = "12125550100";

    @Test
    public void aTypedNumberShowsItsRateAndAfterTheAlertsCallsTheAccessNumberWithTheRequestId() throws Exception {
        MainActivity main = home("dial@example.com", "gb");
        // With roaming on, placing the call first shows the roaming alert.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        String did = server.state.pkg(server.grantNumber("dial@example.com", "USA")).did;
        // Picking the flag writes the calling code "44" into the number field, and the keypad
        // digits follow it.
        pickFlag(main, "United Kingdom");
        assertEquals("44", text(main, R.id.phoneNumberEditText));
        press(main, "7700900123");
        waitFor(() -> text(main, R.id.txtv_out_price).endsWith("$0.040"));
        // The caller id list offers the granted number as "New York Number". Choosing it makes
        // that did the request's sendCli.
        tap(main, R.id.callerid_container);
        ListView callers = main.findViewById(R.id.callers_list_view);
        waitFor(() -> row(callers, "New York Number") >= 0);
        callers.getAdapter().getView(row(callers, "New York Number"), null, callers).findViewById(R.id.row_container).performClick();
        idle(1000);
        tap(main, R.id.btn_call);
        // The roaming alert and the non-local alert come one after the other. No call request
        // reaches the server until both are confirmed.
        waitFor(() -> main.getString(R.string.alert_roaming).equals(alertText()));
        confirm();
        waitFor(() -> main.getString(R.string.alert_non_local).equals(alertText()));
        assertTrue(server.state.callRequests.isEmpty());
        confirm();
        Intent call = calls();
        // holding delete while the called number still shows, until the hold is cancelled, erases nothing
        View delete = main.findViewById(R.id.btn_delete);
        // The arguments are downTime, eventTime, action, x, y and metaState. A cancel after 1.5 s
        // of holding must leave the number whole.
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(1500);
        delete.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals("447700900123", text(main, R.id.phoneNumberEditText));
        State.CallRequest q = server.state.callRequests.get(0);
        assertEquals("447700900123", q.destination);
        assertEquals(did, q.sendCli);
        assertEquals("Callthrough", q.type);
        // The dial string is the access number, a comma, the request id and "#". The comma is the
        // standard dialing pause before the rest is sent.
        assertEquals(ACCESS + "," + q.id + "#", call.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.app_name), PhoneUtils.getNameByPhone(main, ACCESS));
        // Placing the call also starts CallManagerService with CMD_START_CALL.
        assertEquals(Constants.CMD_START_CALL, service().getIntExtra("CMD", 0));

        // the call ends and the history then lists it
        server.completeCall(q.id, 60);
        // An off-hook state followed by idle acts out the end of the call that the server has just
        // completed with 60 seconds, after which the history lists it.
        phoneState(main, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(main, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        idle(1000);
        tap(main, R.id.btn_call_history);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.calls_list_view)).getRefreshableView();
        waitFor(() -> row(list, "+447700900123") >= 0);
    }

    @Test
    public void callbackNeedsAnAuthorizedNumberAndThenWaitsForTheCallInsteadOfDialing() throws Exception {
        MainActivity main = home("callback@example.com", "us");
        dial(main, "447700900123");
        // Choosing callback with no verified number shows call_type_no_number. Confirming it opens
        // the screen where a number is entered.
        tap(main, R.id.btn_call_type);
        tap(main, R.id.call_back_option);
        assertEquals(main.getString(R.string.call_type_no_number), alertText());
        confirm();
        ((TextView) top(main).findViewById(R.id.phoneNumberEditText)).setText(SIM);
        tap(top(main), R.id.saveButton);
        // Saving SIM makes the server send a code. lastCode reads it back so it can be typed into
        // the verify dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_et) != null);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.verify_et)).setText(server.lastCode(SIM));
        confirm();
        // The number counts as verified once AuthNumberManager holds SIM.
        waitFor(() -> SIM.equals(AuthNumberManager.getAuthNumber()));
        tap(main, R.id.btn_call);
        // In callback mode the app sends a Callback request with callerId SIM and shows the
        // waiting alert instead of starting an ACTION_CALL.
        waitFor(() -> main.getString(R.string.call_type_waiting_cb).equals(alertText()));
        State.CallRequest q = server.state.callRequests.get(0);
        assertEquals("Callback", q.type);
        assertEquals(SIM, q.callerId);
        assertTrue(text(main, R.id.txtv_out_price).endsWith("$0.080"));
        assertNull(nextCall());
        // A call ringing from the access number is the callback arriving, and it closes the
        // waiting alert.
        phoneState(main, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+" + ACCESS);
        assertNull(alertText());
        phoneState(main, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void withoutAnAccessNumberOnlyCallbackIsLeftAndItNeedsAnAuthorizedNumber() throws Exception {
        // Listing the loopback address as FR in the server's ipCountries seed gives this test's
        // client a country with no access number. The call type button is then hidden, leaving
        // only callback.
        server.state.seed.getAsJsonObject("ipCountries").addProperty("127.0.0.1", "FR");
        MainActivity main = home("noaccess@example.com", "us");
        waitFor(() -> main.findViewById(R.id.btn_call_type).getVisibility() == View.GONE);
        dial(main, "447700900123");
        tap(main, R.id.btn_call);
        idle(500);
        assertEquals(main.getString(R.string.call_type_no_number), alertText());
        assertTrue(server.state.callRequests.isEmpty());
        assertNull(nextCall());
    }

    @Test
    public void emptyShortAndUnknownNumbersAreRefused() throws Exception {
        MainActivity main = home("refused@example.com", "us");
        // The field starts with "1", the code for the "us" SIM, and a field holding only that code
        // is refused as empty.
        assertEquals("1", text(main, R.id.phoneNumberEditText));
        tap(main, R.id.btn_call);
        assertEquals(main.getString(R.string.error_empty_number), ShadowToast.getTextOfLatestToast());
        // "4471" after the code is refused as too short.
        press(main, "4471");
        tap(main, R.id.btn_call);
        assertEquals(main.getString(R.string.error_short_number), ShadowToast.getTextOfLatestToast());
        // A number the server cannot price gives the unsupported-destination alert and leaves the
        // price text empty.
        dial(main, "8613800138000");
        tap(main, R.id.btn_call);
        waitFor(() -> "Calls to this destination are not supported".equals(alertText()));
        assertEquals("", text(main, R.id.txtv_out_price));
        assertTrue(server.state.callRequests.isEmpty());
        assertNull(nextCall());
    }

    @Test
    public void theDrawerShowsTheBalanceAndOpensEveryMenuItem() throws Exception {
        MainActivity main = home("drawer@example.com", "us");
        server.grantNumber("drawer@example.com", "USA");
        pickFlag(main, "United States");
        tap(main, R.id.drawer_button);
        // Drawing the window a few times lets the drawer's slide run, so isMenuOpen reflects the
        // end state.
        frames(main);
        assertTrue(main.isMenuOpen());
        assertEquals("$1.00", text(main, R.id.menu_balance_text));
        ListView menu = main.findViewById(R.id.menu_lv);
        // The "Manage" row closes the drawer and opens SubscriptionListFragment.
        choose(menu, row(menu, "Manage"));
        frames(main);
        assertFalse(main.isMenuOpen());
        assertEquals("SubscriptionListFragment", opened(main));
        Map<Integer, String> opened = new LinkedHashMap<>();
        // Keys outside the range from MENU_ACCOUNT to MENU_SHARE open something at once. A key
        // inside it swaps the same list for a submenu, whose rows are all chosen before
        // menu_back_icon returns to the top level.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            int key = choose(menu, i);
            if (key < Constants.MENU_ACCOUNT || key > Constants.MENU_SHARE) {
                opened.put(key, opened(main));
                continue;
            }
            for (int j = 0; j < menu.getAdapter().getCount(); j++) opened.put(choose(menu, j), opened(main));
            tap(main, R.id.menu_back_icon);
        }
        // The map is keyed by item id, so ids seen twice count once. 26 is the number of distinct
        // ids over both levels.
        assertEquals(26, opened.size());
        for (Map.Entry<Integer, String> e : opened.entrySet())
            assertTrue(e.getKey() + " opened nothing", e.getValue() != null || e.getKey() == Constants.MENU_DIAL || e.getKey() == Constants.MENU_TUT_STEP);
        assertEquals("BillingFragment", opened.get(Constants.MENU_BILLING));
        // An activity is recorded by its short class name, which starts with a dot because it is
        // relative to the app's package.
        assertEquals(".activities.BuyNumberActivity", opened.get(Constants.MENU_INCOMING));
        // An item that only shows an alert is recorded by the alert's message.
        assertEquals(main.getString(R.string.alert_logout), opened.get(Constants.MENU_LOGOUT));
    }

    @Test
    public void aDeviceContactIsListedPricedAndCalled() throws Exception {
        MainActivity main = home("contacts@example.com", "us");
        tap(main, R.id.btn_contacts);
        // The contact added in home() is listed. Tapping it first asks for the origin country,
        // which is picked from the country list.
        clickRow(main.findViewById(R.id.listview), "Alice Cooper");
        assertEquals(main.getString(R.string.alert_please_select_origin_country_content), alertText());
        confirm();
        clickRow(main.findViewById(R.id.countriesListView), "United States");
        ListView numbers = top(main).findViewById(R.id.contact_list);
        View row = numbers.getAdapter().getView(0, null, numbers);
        // The stored "+44 20 7946 0999" is shown with its spaces removed.
        assertEquals("+442079460999", text(row, R.id.txtv_phone));
        waitFor(() -> "$0.015".equals(text(row, R.id.callthrough_price)));
        row.findViewById(R.id.call_through_iv).performClick();
        Intent call = calls();
        State.CallRequest q = server.state.callRequests.get(0);
        assertEquals("442079460999", q.destination);
        assertEquals(ACCESS + "," + q.id + "#", call.getData().getSchemeSpecificPart());
        tap(top(main), R.id.edit_contact_button);
        // The edit button hands the contact to the system with an ACTION_EDIT intent.
        assertEquals(Intent.ACTION_EDIT, nextStarted().getAction());
    }

    @Test
    public void historyShowsTheStandInsCallsAndDeletingOneRemovesItThere() throws Exception {
        MainActivity main = home("history@example.com", "us");
        String did = server.state.pkg(server.grantNumber("history@example.com", "USA")).did;
        // Three calls are made: a 95-second call kept for the end, a zero-length call, and one
        // with an empty caller, which the list shows with the blocked string.
        State.CallRow kept = server.incomingCall(did, "447700900555", 95);
        server.incomingCall(did, "4930123456", 0);
        server.incomingCall(did, "", 0);
        tap(main, R.id.btn_call_history);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.calls_list_view)).getRefreshableView();
        waitFor(() -> row(list, "+4930123456") >= 0 && row(list, "+447700900555") >= 0);
        // calling back a hidden number places nothing and leaves the next call free
        clickRow(list, main.getString(R.string.blocked));
        tap(top(main), R.id.call_through_iv);
        waitFor(() -> !main.isOngoingCallAttempt());
        tap(top(main), R.id.btn_call_history);
        clickRow(list, "+4930123456");
        View details = top(main);
        // The zero-length call is shown as voicemail, and its call-through price is "$0.018".
        assertEquals(main.getString(R.string.call_voicemail), text(details, R.id.txtv_call_type));
        waitFor(() -> "$0.018".equals(text(details, R.id.callthrough_price)));
        tap(details, R.id.add_contact_button);
        assertEquals("+4930123456", nextStarted().getStringExtra(ContactsContract.Intents.Insert.PHONE));
        tap(details, R.id.call_through_iv);
        assertTrue(calls().getData().getSchemeSpecificPart().startsWith(ACCESS + ","));
        assertEquals("4930123456", server.state.callRequests.get(0).destination);
        // Deleting the call removes it on the server. Two calls remain, and the 95-second call is
        // still first.
        tap(details, R.id.delete_calls_button);
        confirm();
        waitFor(() -> row(list, "+4930123456") < 0);
        assertEquals(2, server.state.calls.size());
        assertEquals(kept.id, server.state.calls.get(0).id);
    }

    @Test
    public void anIncomingCallShowsThePopupWithTheCalledLineUntilTheCallEnds() throws Exception {
        MainActivity main = home("incoming@example.com", "us");
        String did = server.state.pkg(server.grantNumber("incoming@example.com", "USA")).did;
        server.incomingCall(did, "447700900555", 0);
        phoneState(main, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+447700900555");
        // Robolectric only records a startService call, so the test builds the service itself from
        // the intent the receiver sent and runs its start command.
        var popup = Robolectric.buildService(CallManagerService.class, service()).create().startCommand(0, 1);
        // The popup is the third view in the window manager. After the stop command the count is
        // back to 2.
        waitFor(() -> windows().size() == 3);
        assertEquals(did, text(windows().get(2), R.id.txtv_line));
        assertEquals("447700900555", text(windows().get(2), R.id.txtv_call_info));
        phoneState(main, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        // The idle state makes the app send CallManagerService a CMD_STOP_CALL intent, which is
        // then delivered to the same service instance.
        Intent hide = service();
        assertEquals(Constants.CMD_STOP_CALL, hide.getIntExtra("CMD", 0));
        popup.withIntent(hide).startCommand(0, 2);
        assertEquals(2, windows().size());
    }

    /** A signed-in phone of the SIM country, with one contact in the device's book. */
    private static MainActivity home(String email, String sim) throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(sim);
        shadowOf(tm).setNetworkCountryIso(sim);
        shadowOf(tm).setLine1Number("+" + SIM);
        // Registering the provider creates a fresh in-memory database through onCreate.
        // Contacts.add can only run after this line, because it writes to that database.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Contacts.add("Alice Cooper", "+44 20 7946 0999");
        return signIn(email, "secret1");
    }

    /**
     * The database is static, so it is closed after each test; the next home() creates a new one.
     */
    @After
    public void closeContacts() { Contacts.db.close(); }

    /**
     * Each tap idles 300 ms so the click's follow-up work runs before the test looks at the
     * screen.
     */
    private static void tap(View root, int id) { root.findViewById(id).performClick(); idle(300); }
    private static void tap(MainActivity main, int id) { tap(main.getWindow().getDecorView(), id); }
    /**
     * button1 is the dialog's positive button.
     */
    private static void confirm() { tap(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), android.R.id.button1); }
    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }
    private static String text(MainActivity main, int id) { return text(main.getWindow().getDecorView(), id); }

    private static View top(MainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        // The view of the last fragment in the manager's list is taken as the screen on top. This
        // throws if no fragment exists.
        return all.get(all.size() - 1).getView();
    }

    /** The user clears the number and types the digits on the keypad. */
    private static void dial(MainActivity main, String digits) {
        while (text(main, R.id.phoneNumberEditText).length() > 0) main.findViewById(R.id.btn_delete).performClick();
        press(main, digits);
    }

    private static void press(MainActivity main, String digits) {
        // Keypad button ids are "btn_" plus the digit, looked up by name at run time, so only
        // digit characters can be pressed.
        for (char c : digits.toCharArray()) main.findViewById(main.getResources().getIdentifier("btn_" + c, "id", main.getPackageName())).performClick();
        idle(300);
    }

    private static void pickFlag(MainActivity main, String country) {
        tap(main, R.id.originCountryImageViewContainer);
        clickRow(main.findViewById(R.id.countriesListView), country);
        idle(700);
    }

    private static void clickRow(ListView list, String text) {
        // The row may arrive after a server answer, so the list is polled before the click.
        waitFor(() -> row(list, text) >= 0);
        shadowOf(list).performItemClick(row(list, text));
        idle(500);
    }

    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null means there is no alert at all or the latest one has closed. callback's check that
        // the waiting alert has gone relies on this.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static Intent calls() {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = nextCall()) != null);
        return i[0];
    }

    private static Intent nextCall() {
        // Intents that are not ACTION_CALL are taken off the queue and dropped. A later
        // nextStarted will not see them.
        for (Intent i; (i = nextStarted()) != null; ) if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        return null;
    }

    /** The phone's call state changes and the system tells the receivers. */
    private static void phoneState(Context c, int state, String extra, String number) {
        // The shadow's call state is set before the broadcast, so a receiver that asks
        // TelephonyManager sees the same state and number as the extras.
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        c.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle(300);
    }

    private static Intent service() {
        // Started services are read in order, and any other service's intent is dropped on the
        // way.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CallManagerService.class.getName())) return i;
        return null;
    }

    private static List<View> windows() {
        // These are the views added to the application's window manager, the incoming-call popup
        // among them.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The user taps the menu row; returns its item id. */
    private static int choose(ListView menu, int position) {
        // A freshly built row view carries the item's id in its tag, which is how the menu key is
        // read.
        View row = menu.getAdapter().getView(position, null, menu);
        menu.performItemClick(row, position, position);
        idle(200);
        return (Integer) row.getTag();
    }

    /** What the tap opened (a screen, an activity or an alert), after which the user goes back. */
    private static String opened(MainActivity main) {
        // The started activity and the alert are both read before any action, and a started
        // activity takes precedence. An alert is dismissed so that the next item starts clean. An
        // empty back stack with no alert returns null.
        Intent started = nextStarted();
        String alert = alertText();
        if (started != null) return started.getComponent().getShortClassName();
        if (alert != null) ShadowAlertDialog.getLatestAlertDialog().dismiss();
        if (alert != null || main.getSupportFragmentManager().getBackStackEntryCount() == 0) return alert;
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.secondary_container);
        // Popping the fragment goes back to the dialer, so the next menu item starts from the same
        // screen.
        main.getSupportFragmentManager().popBackStackImmediate();
        return f.getClass().getSimpleName();
    }

    /** The screen draws its frames for a while, as the device does while the drawer slides. */
    private static void frames(MainActivity main) {
        // Any bitmap size would do here; it only gives the draw calls a canvas.
        Canvas screen = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            main.getWindow().getDecorView().draw(screen);
            idle(300);
        }
    }

    /** The device's contacts provider: raw contacts, their name and phone rows, and the phone lookup. */
    public static class Contacts extends ContentProvider {
        /**
         * The field is static because add() is static and Robolectric creates the provider
         * instance. Each onCreate replaces the database.
         */
        static SQLiteDatabase db;

        static void add(String name, String number) {
            // SQLite cannot insert an empty row, so "account_type" is named as the null column
            // hack and the row gets only its id.
            long raw = db.insert("raw_contacts", "account_type", new ContentValues());
            // Each contact gets two data rows under the same raw contact id: a name row and a
            // phone row.
            db.execSQL("INSERT INTO data(raw_contact_id, mimetype, data1, data2) VALUES (?, ?, ?, 2), (?, ?, ?, 2)",
                    new Object[]{raw, StructuredName.CONTENT_ITEM_TYPE, name, raw, Phone.CONTENT_ITEM_TYPE, number});
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
            // The view joins each phone row to the name row of the same raw contact. contact_id
            // reuses raw_contact_id, and photo_id and has_phone_number are fixed values.
            db.execSQL("CREATE VIEW phones AS SELECT p._id, p.raw_contact_id, p.raw_contact_id AS contact_id, p.data1, p.data2, n.data1 AS display_name,"
                    + " NULL AS photo_id, 1 AS has_phone_number FROM data p JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '"
                    + StructuredName.CONTENT_ITEM_TYPE + "' WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        private static String table(Uri uri) {
            String first = uri.getPathSegments().get(0);
            // For example, /raw_contacts maps to raw_contacts; /phone_lookup/... and any path of
            // two or more segments map to the phones view; any other one-segment path maps to
            // data.
            return first.equals("raw_contacts") ? first : first.equals("phone_lookup") || uri.getPathSegments().size() > 1 ? "phones" : "data";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                // Phone lookup compares digits only. The stored "+44 20 7946 0999" loses its
                // spaces and "+", and the URI's last segment keeps only digits, so both sides read
                // "442079460999".
                selection = "replace(replace(data1, ' ', ''), '+', '') = ?";
                args = new String[]{uri.getLastPathSegment().replaceAll("[^0-9]", "")};
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        /**
         * The returned URI is the request URI with the new row id appended.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return ContentUris.withAppendedId(uri, db.insert(table(uri), null, v)); }
        @Override public int delete(Uri uri, String where, String[] args) { return db.delete(table(uri), where, args); }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return db.update(table(uri), v, where, args); }
        /**
         * No MIME type is given for any URI.
         */
        @Override public String getType(Uri uri) { return null; }
    }
}
