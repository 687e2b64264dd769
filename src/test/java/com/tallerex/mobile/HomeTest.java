package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.CallManagerService;
import com.tallerex.mobile.views.pulltorefresh.PullToRefreshListView;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** J5 dialing, J6 contacts, J7 call history, S3/S4 the call receiver and popup service. */
public class HomeTest extends AppTestSupport {

    @Test
    public void dialingShowsTheRateAndCallsTheAccessNumberWithTheRequestIdAndChosenCallerId() throws Exception {
        MainActivity main = home("dial@example.com", "us");
        String did = server.state.pkg(server.grantNumber("dial@example.com", "USA")).did;
        pickFlag(main, "United Kingdom");
        assertEquals("44", text(main, R.id.phoneNumberEditText));
        press(main, "7700900123");
        waitFor(() -> text(main, R.id.txtv_out_price).endsWith("$0.040"));
        main.findViewById(R.id.callerid_container).performClick();
        idle(500);
        ListView callers = main.findViewById(R.id.callers_list_view);
        waitFor(() -> row(callers, "New York Number") >= 0);
        callers.getAdapter().getView(row(callers, "New York Number"), null, callers).findViewById(R.id.row_container).performClick();
        idle(1000);
        main.findViewById(R.id.btn_call).performClick();
        Intent call = calls();
        State.CallRequest q = server.state.callRequests.get(0);
        assertEquals("447700900123", q.destination);
        assertEquals(did, q.sendCli);
        assertEquals("Callthrough", q.type);
        assertEquals("12125550100," + q.id + "#", call.getData().getSchemeSpecificPart());
        assertEquals("12125550100", lookup(main, "12125550100"));
        assertEquals(1218, service().getIntExtra("CMD", 0));
    }

    @Test
    public void callbackNeedsAnAuthorizedNumberAndThenWaitsForTheCallInsteadOfDialing() throws Exception {
        MainActivity main = home("callback@example.com", "us");
        dial(main, "447700900123");
        main.findViewById(R.id.btn_call_type).performClick();
        idle(500);
        main.findViewById(R.id.call_back_option).performClick();
        assertEquals(main.getString(R.string.call_type_no_number), alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        System.out.println("FIELD [" + ((TextView) top(main).findViewById(R.id.phoneNumberEditText)).getText() + "]");
        ((EditText) top(main).findViewById(R.id.phoneNumberEditText)).setText("12025550123");
        top(main).findViewById(R.id.saveButton).performClick();
        waitFor(() -> server.lastCode("12025550123") != null);
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) verify.findViewById(R.id.verify_et)).setText(server.lastCode("12025550123"));
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "12025550123".equals(AuthNumberManager.getAuthNumber()));
        idle(500);
        System.out.println("PRICE " + text(main, R.id.txtv_out_price) + " | " + text(main, R.id.phoneNumberEditText));
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> server.state.callRequests.size() == 1);
        idle(500);
        State.CallRequest q = server.state.callRequests.get(0);
        assertEquals("Callback", q.type);
        assertEquals("12025550123", q.callerId);
        assertNull(nextCall());
        System.out.println("WAIT " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + alertText());
    }

    @Test
    public void withoutAnAccessNumberOnlyCallbackIsLeftAndItNeedsAnAuthorizedNumber() throws Exception {
        server.state.seed.getAsJsonObject("ipCountries").addProperty("127.0.0.1", "FR");
        MainActivity main = home("noaccess@example.com", "us");
        waitFor(() -> main.findViewById(R.id.btn_call_type).getVisibility() == View.GONE);
        dial(main, "447700900123");
        main.findViewById(R.id.btn_call).performClick();
        idle(1000);
        assertEquals(main.getString(R.string.call_type_no_number), alertText());
        assertTrue(server.state.callRequests.isEmpty());
        assertNull(nextCall());
    }

    @Test
    public void emptyShortAndUnknownNumbersAreRefused() throws Exception {
        MainActivity main = home("refused@example.com", "us");
        assertEquals("1", text(main, R.id.phoneNumberEditText));
        main.findViewById(R.id.btn_call).performClick();
        idle(500);
        assertEquals(main.getString(R.string.error_empty_number), ShadowToast.getTextOfLatestToast());
        press(main, "4471");
        main.findViewById(R.id.btn_call).performClick();
        idle(500);
        assertEquals(main.getString(R.string.error_short_number), ShadowToast.getTextOfLatestToast());
        dial(main, "8613800138000");
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> "Calls to this destination are not supported".equals(alertText()));
        assertEquals("", text(main, R.id.txtv_out_price));
        assertTrue(server.state.callRequests.isEmpty());
        assertNull(nextCall());
    }

    @Test
    public void roamingAndNonLocalAlertsComeBeforeTheCall() throws Exception {
        MainActivity main = home("roaming@example.com", "gb");
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        dial(main, "447700900123");
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> main.getString(R.string.alert_roaming).equals(alertText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getString(R.string.alert_non_local).equals(alertText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        calls();
        assertEquals(1, server.state.callRequests.size());
    }

    @Test
    public void aDeviceContactIsListedPricedAndCalled() throws Exception {
        MainActivity main = home("contacts@example.com", "us");
        main.findViewById(R.id.btn_contacts).performClick();
        idle(300);
        clickRow(main.findViewById(R.id.listview), "Alice Cooper");
        assertEquals(main.getString(R.string.alert_please_select_origin_country_content), alertText());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        clickRow(main.findViewById(R.id.countriesListView), "United States");
        ListView numbers = top(main).findViewById(R.id.contact_list);
        View row = numbers.getAdapter().getView(0, null, numbers);
        assertEquals("+442079460999", ((TextView) row.findViewById(R.id.txtv_phone)).getText().toString());
        waitFor(() -> "$0.015".contentEquals(((TextView) row.findViewById(R.id.callthrough_price)).getText()));
        row.findViewById(R.id.call_through_iv).performClick();
        Intent call = calls();
        assertEquals("442079460999", server.state.callRequests.get(0).destination);
        assertEquals("12125550100," + server.state.callRequests.get(0).id + "#", call.getData().getSchemeSpecificPart());
        top(main).findViewById(R.id.edit_contact_button).performClick();
        assertEquals(Intent.ACTION_EDIT, nextStarted().getAction());
    }

    @Test
    public void historyShowsTheStandInsCallsAndDeletingOneRemovesItThere() throws Exception {
        MainActivity main = home("history@example.com", "us");
        String did = server.state.pkg(server.grantNumber("history@example.com", "USA")).did;
        State.CallRow kept = server.incomingCall(did, "447700900555", 95);
        server.incomingCall(did, "4930123456", 0);
        main.findViewById(R.id.btn_call_history).performClick();
        idle(300);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.calls_list_view)).getRefreshableView();
        waitFor(() -> row(list, "+4930123456") >= 0 && row(list, "+447700900555") >= 0);
        clickRow(list, "+4930123456");
        View details = top(main);
        assertEquals(main.getString(R.string.call_voicemail), ((TextView) details.findViewById(R.id.txtv_call_type)).getText().toString());
        waitFor(() -> "$0.018".contentEquals(((TextView) details.findViewById(R.id.callthrough_price)).getText()));
        details.findViewById(R.id.call_through_iv).performClick();
        assertTrue(calls().getData().getSchemeSpecificPart().startsWith("12125550100,"));
        assertEquals("4930123456", server.state.callRequests.get(0).destination);
        details.findViewById(R.id.delete_calls_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(list, "+4930123456") < 0);
        assertEquals(1, server.state.calls.size());
        assertEquals(kept.id, server.state.calls.get(0).id);
    }

    @Test
    public void anIncomingCallShowsThePopupWithTheCalledLineUntilTheCallEnds() throws Exception {
        MainActivity main = home("incoming@example.com", "us");
        String did = server.state.pkg(server.grantNumber("incoming@example.com", "USA")).did;
        server.incomingCall(did, "447700900555", 0);
        phoneState(main, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING, "+447700900555");
        ServiceController<CallManagerService> popup = Robolectric.buildService(CallManagerService.class, service()).create().startCommand(0, 1);
        waitFor(() -> windows().size() == 3);
        View shown = windows().get(2);
        assertEquals(did, ((TextView) shown.findViewById(R.id.txtv_line)).getText().toString());
        assertEquals("447700900555", ((TextView) shown.findViewById(R.id.txtv_call_info)).getText().toString());
        phoneState(main, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE, null);
        Intent hide = service();
        assertEquals(1294, hide.getIntExtra("CMD", 0));
        popup.withIntent(hide).startCommand(0, 2);
        assertEquals(2, windows().size());
    }

    private static MainActivity home(String email, String sim) throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(sim);
        shadowOf(tm).setNetworkCountryIso(sim);
        shadowOf(tm).setLine1Number("+12025550123");
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        Device.add("Alice Cooper", "+44 20 7946 0999");
        return signIn(email, "secret1");
    }

    /** The user clears the field and types the digits on the keypad. */
    private static void dial(MainActivity main, String digits) {
        while (text(main, R.id.phoneNumberEditText).length() > 0) main.findViewById(R.id.btn_delete).performClick();
        press(main, digits);
    }

    private static void press(MainActivity main, String digits) {
        for (char c : digits.toCharArray())
            main.findViewById(main.getResources().getIdentifier("btn_" + c, "id", main.getPackageName())).performClick();
        idle(300);
    }

    /** The user picks the dialing country with the flag. */
    private static void pickFlag(MainActivity main, String country) {
        main.findViewById(R.id.originCountryImageViewContainer).performClick();
        idle(300);
        clickRow(main.findViewById(R.id.countriesListView), country);
        idle(1000);
    }

    /** The phone's state changes and the system tells the receivers. */
    private static void phoneState(Context c, int state, String extra, String number) {
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        c.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle(300);
    }

    private static List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The view of the screen on top. */
    private static View top(MainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        return all.get(all.size() - 1).getView();
    }

    /** The next start of the popup service. */
    private static Intent service() {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CallManagerService.class.getName())) return i;
        return null;
    }

    /** The user taps the row that shows the text. */
    private static void clickRow(ListView list, String text) {
        waitFor(() -> row(list, text) >= 0);
        shadowOf(list).performItemClick(row(list, text));
        idle(500);
    }

    private static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v != null && shows(v, text)) return i;
        }
        return -1;
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String alertText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The next ACTION_CALL the app started. */
    private static Intent calls() {
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = nextCall()) != null);
        return i[0];
    }

    private static Intent nextCall() {
        for (Intent i; (i = nextStarted()) != null; ) if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        return null;
    }

    private static String lookup(Context c, String number) {
        try (Cursor cur = c.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                "data1=? AND display_name=?", new String[]{number, c.getString(R.string.app_name)}, null)) {
            return cur.moveToFirst() ? cur.getString(cur.getColumnIndex("data1")) : null;
        }
    }

    /** The device's contacts provider: raw contacts with a name row and phone rows. */
    public static class Device extends ContentProvider {
        static SQLiteDatabase db;

        static void add(String name, String number) {
            long raw = db.insert("raw_contacts", "account_type", new ContentValues());
            for (String[] row : new String[][]{{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name},
                    {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number}}) {
                ContentValues v = new ContentValues();
                v.put("raw_contact_id", raw);
                v.put("mimetype", row[0]);
                v.put("data1", row[1]);
                v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                db.insert("data", null, v);
            }
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
            db.execSQL("CREATE VIEW phones AS SELECT p._id, p.raw_contact_id, p.raw_contact_id AS contact_id, p.data1, p.data2,"
                    + " n.data1 AS display_name, NULL AS photo_id, 1 AS has_phone_number FROM data p JOIN data n"
                    + " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    + "' WHERE p.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
            return true;
        }

        private static String table(Uri uri) {
            List<String> s = uri.getPathSegments();
            return s.get(0).equals("raw_contacts") ? "raw_contacts" : s.size() > 1 || s.get(0).equals("phone_lookup") ? "phones" : "data";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().get(0).equals("phone_lookup")) {
                selection = "replace(replace(data1, ' ', ''), '+', '') = ?";
                args = new String[]{uri.getLastPathSegment().replaceAll("[^0-9]", "")};
            }
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
