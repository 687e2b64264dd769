/*
 * Robolectric tests that sign in through inherited helpers, drive MainActivity by opening menu
 * entries and clicking views, and then check the intents it started, its dialogs, toasts, stored
 * preferences and the server state. Each test covers one area: help pages, the coach-mark tour,
 * the contact form, sharing, debug tools, status alerts and a SIM change. The private helpers at
 * the end walk view trees depth-first. menuKeys reads the menu ids of the side-menu rows, hasText
 * looks for a TextView with exactly the given text, and findView returns the first view of a given
 * class.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.TallerexCountriesListActivity;
import com.tallerex.mobile.activities.WebActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.fragments.ForwardFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Help pages, tutorial replay, contact us, share and affiliate, debug tools, status alerts. */
public class MiscTest extends AppTestSupport {

    /**
     * Help entries do not load pages inside MainActivity: each starts another activity and passes
     * the page URL in its ARG_OBJ extra, with the English language parameter appended, e.g. the
     * HowToPageUrl param followed by "?lang=en".
     */
    @Test
    public void helpAndGuidePagesOpenOnTheirUrls() throws Exception {
        MainActivity main = signIn("pages@example.com", "secret1");
        main.openFragment(Constants.MENU_TUT);
        Intent how = nextStarted();
        assertEquals(server.state.appParams.get("HowToPageUrl") + "?lang=en", how.getStringExtra("ARG_OBJ"));
        main.openFragment(Constants.MENU_FAQ);
        assertEquals(server.state.appParams.get("HelpPageUrl") + "?lang=en", nextStarted().getStringExtra("ARG_OBJ"));
        // The loop relies on the ids from MENU_TUT_INTNUM through MENU_TUT_INTCALL being
        // consecutive integers. Each one must open a how-to page, and only the start of the URL
        // (compared in lower case) and its language suffix are checked.
        for (int id = Constants.MENU_TUT_INTNUM; id <= Constants.MENU_TUT_INTCALL; id++) {
            main.openFragment(id);
            String url = nextStarted().getStringExtra("ARG_OBJ");
            assertTrue(url, url.toLowerCase().startsWith("http://site.vendor.example/how_to_") && url.endsWith("?lang=en"));
        }
        // The first captured intent is launched into a real WebActivity, which shows that its URL
        // reaches the WebView and not just the intent.
        WebActivity web = open(how);
        WebView view = findView(web.getWindow().getDecorView(), WebView.class);
        assertEquals(how.getStringExtra("ARG_OBJ"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void stepByStepReplaysTheCoachMarks() throws Exception {
        MainActivity main = signIn("tour@example.com", "secret1");
        String first = main.getString(R.string.showcase_menu);
        assertTrue(hasText(main.getWindow().getDecorView(), first));
        // Three taps on the mask are what this test needs to step past every coach mark. With
        // fewer taps the first mark's text would still be shown and the next assert would fail.
        for (int i = 0; i < 3; i++) main.findViewById(R.id.mask_view).performClick();
        idle(300);
        assertFalse(hasText(main.getWindow().getDecorView(), first));
        // The default is true, so the assert passes only if the app has written false for this
        // key.
        assertFalse(Prefs.getBoolean("SHOWCASE_DIALER_UNSEEN", true));

        // The step-by-step entry must replay the tour from its first mark, with the mask visible
        // again, even though the unseen flag is now false.
        main.openFragment(Constants.MENU_TUT_STEP);
        idle(500);
        assertTrue(hasText(main.getWindow().getDecorView(), first));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mask_view).getVisibility());
    }

    @Test
    public void contactMessageReachesSupportKeepsItsDraftAndAnEmptyOneIsRefused() throws Exception {
        MainActivity main = signIn("contact@example.com", "secret1");
        main.openFragment(Constants.MENU_SEND_EMAIL);
        idle(300);
        ((EditText) main.findViewById(R.id.subjectEt)).setText("Billing");
        main.findViewById(R.id.sendButton).performClick();
        assertEquals(main.getString(R.string.contactus_too_short), ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.messageEt)).setText("Please call me back");
        // Leaving through back with a typed message must send nothing, but it must keep the draft
        // for the next time the form opens.
        main.getTopFragment().getView().findViewById(R.id.back_view).performClick();
        idle(300);
        assertTrue(server.state.tickets.isEmpty());

        main.openFragment(Constants.MENU_SEND_EMAIL);
        idle(300);
        View form = main.getTopFragment().getView();
        EditText message = form.findViewById(R.id.messageEt);
        assertEquals("Please call me back", message.getText().toString());
        // The ticket text begins with the account email, the bracketed subject and the message, so
        // the subject must have been restored along with the message.
        form.findViewById(R.id.sendButton).performClick();
        waitFor(() -> !server.state.tickets.isEmpty());
        assertTrue(server.state.tickets.get(0), server.state.tickets.get(0).startsWith("contact@example.com [Billing] Please call me back"));
        // After a successful send the field empties and the stored draft is cleared. The default
        // "x" makes the last assert fail if the key is missing rather than set to empty.
        waitFor(() -> message.getText().length() == 0);
        assertEquals("", Prefs.getString("PREFS_SENDMAIL_MESSAGE", "x"));
    }

    @Test
    public void shareCarriesTheNumberAndTheAffiliateLinkTheUserId() throws Exception {
        MainActivity main = signIn("share@example.com", "secret1");
        // Because the account has no number yet, the share-number entry shows the non-number alert
        // and not a share sheet.
        main.openFragment(Constants.MENU_SHARE_NUM);
        AlertDialog noNumber = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_non_tallerex_number), shadowOf(noNumber).getMessage().toString());
        noNumber.dismiss();

        main.openFragment(Constants.MENU_GET_FREE_CREDIT);
        idle(300);
        main.findViewById(R.id.saveButton).performClick();
        // nextStarted returns a chooser, and the actual ACTION_SEND intent is the one wrapped in
        // its EXTRA_INTENT.
        Intent sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String userId = String.valueOf(server.state.account("share@example.com").userId);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(userId));
    }

    @Test
    public void shareMyNumberCarriesTheActiveNumber() throws Exception {
        MainActivity main = signIn("number@example.com", "secret1");
        // grantNumber returns the key used below with server.state.pkg. The refresh, and waiting
        // for isRetrievingUserData to clear, lets the app learn of the new number before the share
        // entry opens.
        String pkg = server.grantNumber("number@example.com", "USA");
        main.refreshBalance();
        waitFor(() -> !main.isRetrievingUserData());
        main.openFragment(Constants.MENU_SHARE_NUM);
        idle(500);
        main.findViewById(R.id.saveButton).performClick();
        Intent sent = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // did.substring(1) drops the first character of the stored number, so the share text only
        // has to contain the rest of it.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(server.state.pkg(pkg).did.substring(1)));
        assertEquals(main.getString(R.string.share_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void debugToolsShowTheDeviceReportAndMailTheLogs() throws Exception {
        MainActivity main = signIn("debug@example.com", "secret1");
        assertFalse(menuKeys(main).contains(Constants.MENU_DEBUG));
        // The debug entry is hidden until the menu logo has been tapped ten times.
        for (int i = 0; i < 10; i++) main.findViewById(R.id.menu_logo_button).performClick();
        assertTrue(menuKeys(main).contains(Constants.MENU_DEBUG));

        // The GPS location preferences are saved before the debug screen opens, so its report
        // reads them. The location line lists the country first and then the city.
        Prefs.save("PREFS_CURRENT_GPS_CITY_NAME", "Haifa");
        Prefs.save("PREFS_CURRENT_GPS_COUNTRY_FULL_NAME", "Israel");
        main.openFragment(Constants.MENU_DEBUG);
        idle(300);
        String report = ((TextView) main.findViewById(R.id.txtv_info)).getText().toString();
        assertTrue(report, report.contains(main.getString(R.string.su_info_title_location) + ": Israel, Haifa"));
        assertTrue(report, report.contains(main.getString(R.string.su_info_title_language) + ": English"));

        // Sending logs opens a chooser that wraps a mail intent to the support address. It also
        // turns the logs flag off, and the default of true means only a written false passes.
        main.findViewById(R.id.btn_send_logs).performClick();
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("logs@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(Prefs.getBoolean("PREFS_DEBUG_MODE_WITH_LOGS", true));
    }

    @Test
    public void statusAlertsAppearAndLeadWhereTheirButtonsSay() throws Exception {
        MainActivity main = signIn("alerts@example.com", "secret1");
        // no SIM, GPS or stored country: the app asks for one and the picked country is stored
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_choose_not_recognize_location_content), shadowOf(ask).getMessage().toString());
        // The positive button starts the country picker for a result. The test builds the picker
        // from that recorded intent and passes its result back by hand with receiveResult.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        TallerexCountriesListActivity picker = open(pick);
        ListView countries = picker.findViewById(R.id.countriesListView);
        // The picker's list may be filled after it opens, so the test waits for a non-empty
        // adapter before searching it.
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        // Linear search for the row whose view tree has text exactly "Israel". If no row matched,
        // the index would run past the adapter's end.
        int il = 0;
        while (!hasText(countries.getAdapter().getView(il, null, countries), "Israel")) il++;
        // Clicking the row finishes the picker. Its result makes MainActivity store both the
        // two-letter and the three-letter country code.
        countries.performItemClick(null, il, 0);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("IL", Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE"));
        assertEquals("ISR", Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO"));

        // With roaming on and both location providers off, checkLocation must add both error
        // entries to the menu and show the no-GPS alert.
        shadowOf(main.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        LocationManager lm = main.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        main.checkLocation();
        assertTrue(menuKeys(main).containsAll(java.util.Arrays.asList(Constants.MENU_ERROR_ROAMING, Constants.MENU_ERROR_LOCATION)));
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_nogps_body), shadowOf(gps).getMessage().toString());
        // The alert's positive button must send the user to the system location settings.
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
        main.openFragment(Constants.MENU_ERROR_ROAMING);
        assertEquals(main.getString(R.string.alert_roaming), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewSimResetsTheAuthNumberAndOffersForwarding() throws Exception {
        signIn("sim@example.com", "secret1");
        // The stored serial differs from the one telephony now reports, so the freshly built
        // MainActivity below sees a SIM change when it is set up.
        Prefs.save("PREFS_LAST_SIM_SERIAL", "8997201");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimSerialNumber("8997202");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits until the server has logged the change, then checks that the stored
        // serial has taken the new value.
        waitFor(() -> server.state.userLogs.stream().anyMatch(l -> l.contains("sim change")));
        assertEquals("8997202", Prefs.getString("PREFS_LAST_SIM_SERIAL"));
        AlertDialog forward = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_new_country), shadowOf(forward).getMessage().toString());
        // Accepting the new-country alert must put a ForwardFragment on top.
        forward.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertTrue(main.getTopFragment() instanceof ForwardFragment);
    }

    /**
     * Inflates a fresh row view for each adapter position and reads its tag as an Integer menu id.
     * A tag of any other type would throw ClassCastException.
     */
    private static List<Integer> menuKeys(MainActivity main) {
        ListView lv = main.findViewById(R.id.menu_lv);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) keys.add((Integer) lv.getAdapter().getView(i, null, lv).getTag());
        return keys;
    }

    /**
     * contentEquals compares the whole character sequence, so text that only contains the given
     * string does not match. The root view itself is checked before its children.
     */
    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * Returns the root itself if it is of the given class, otherwise the first match found in
     * depth-first order, or null when there is none.
     */
    private static <T extends View> T findView(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = findView(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
