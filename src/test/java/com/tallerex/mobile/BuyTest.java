/*
 * Drives the app's buying flows through its own screens against the shared server from
 * AppTestSupport: outgoing rates, buying a number with a coupon or with payment, refusing bad
 * input, buying credit through the payment page, and earning credit by watching a video. Each test
 * signs in, clicks views as a user would, and polls with waitFor or idle, because server answers
 * arrive on background threads and are only applied when the main looper runs. The test then
 * checks both the screen and server.state. The private helpers at the end act out the user's steps
 * on the buy screen, find the top fragment and its list, and find and confirm alert dialogs by
 * their message text. finishPayment fetches the payment URL over HTTP itself, because under
 * Robolectric the WebView only records the URL it was asked to load.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.VideoActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.fragments.CountryPriceFragment;
import com.tallerex.mobile.fragments.ForwardFragment;
import com.tallerex.mobile.fragments.PaySubscriptionFragmentMap;
import com.tallerex.mobile.fragments.PayWebFragment;
import com.tallerex.mobile.fragments.SubscriptionListFragment;
import com.tallerex.mobile.views.PhoneNumberView;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Rates, buying a number, buying credit, videos for credit. */
public class BuyTest extends AppTestSupport {

    @Test
    public void ratesOfADestinationShowTheStandInPrices() throws Exception {
        MainActivity main = signIn("rates@example.com", "secret1");
        // Opening the outgoing menu item puts a fragment with a country list on top. list(main)
        // blocks until that list has rows, so the search icon exists before it is clicked.
        main.openFragment(Constants.MENU_OUTGOING);
        list(main);
        // The search text is a lowercase prefix. clickRow still scans every adapter row for
        // "United Kingdom", so the pick only needs the row to be in the adapter.
        top(main).getView().findViewById(R.id.imgv_search).performClick();
        ((EditText) top(main).getView().findViewById(R.id.edtxt_search)).setText("united k");
        clickRow(main, "United Kingdom");
        // The price screen uses the same countriesListView id, so the next list(main) call returns
        // the price list rather than the country list.
        waitFor(() -> top(main) instanceof CountryPriceFragment);
        ListView prices = list(main);
        assertEquals(2, prices.getAdapter().getCount());
        // texts walks the row depth first and ends each TextView's text with "|". A row with the
        // labels "Fixed" and "USD0.015" therefore reads "Fixed|USD0.015|".
        assertEquals("Fixed|USD0.015|", texts(prices.getAdapter().getView(0, null, prices)));
        assertEquals("Mobile|USD0.040|", texts(prices.getAdapter().getView(1, null, prices)));
    }

    @Test
    public void aNumberBoughtWithAFullDiscountCouponOpensItsForwardingAndIsListed() throws Exception {
        // buyScreen leaves the forward number at its calling code; summary appends the rest and
        // waits for the summary step.
        BuyNumberActivity buy = buyScreen("free@example.com", "Los Angeles");
        summary(buy);
        assertEquals("Additional minute $0.0200", text(buy, R.id.additional_minute_tv));
        // Picking Israel stores this location string in Prefs. The second map is expected at
        // latitude 31.5, the first value of that string.
        assertEquals("31.5 34.8 7", Prefs.getString("PREFS_TEMP_LOCATION"));
        // map() waits for getMapAsync. The first map is centred on the picked city (34.05 within
        // 0.001), with one marker titled by the city.
        assertEquals(34.05, map(buy, R.id.map_container1).getCameraPosition().target.latitude, 0.001);
        assertEquals("Los Angeles", map(buy, R.id.map_container1).getMarkers().get(0).getTitle());
        assertEquals(31.5, map(buy, R.id.map_container2).getCameraPosition().target.latitude, 0.001);
        // The total starts at "$14.0". The FREENUMBER coupon makes the alert say $0.00 and the
        // total read "$0.0".
        assertEquals("$14.0", text(buy, R.id.total_price_text));
        coupon(buy, "FREENUMBER");
        click(alert("the price is now $0.00"));
        assertEquals("$0.0", text(buy, R.id.total_price_text));
        // With a zero total the proceed button is shown. In the HALFPRICE test below it stays GONE
        // and a payment button is used instead.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.proceed_pay_button).getVisibility());
        // Ticking topup_cb is what later shows on the server as autoRefill with the amount "10".
        buy.findViewById(R.id.topup_cb).performClick();
        buy.findViewById(R.id.proceed_pay_button).performClick();
        // The alerts come in order: the coupon result, the subscribe confirmation and then the new
        // number. click() asserts that each one closes.
        click(alert("subscribe for $0.0"));
        click(alert("Your new number is 13105550142."));

        // The purchase created exactly one package. Its divert is the whole forward number, "972"
        // followed by "35551234".
        State.Pkg p = server.state.packages.get(0);
        assertEquals("Enable", p.status);
        assertEquals("97235551234", p.divert);
        assertEquals("FREENUMBER", p.coupon);
        State.Account a = server.state.account("free@example.com");
        // The auto refill flag can reach the server after the dialogs have closed, so the test
        // polls instead of asserting at once.
        waitFor(() -> a.autoRefill);
        assertEquals("10", a.autoRefillAmount);
        // Next the app starts MainActivity with the new package id as an extra, and that activity
        // opens ForwardFragment for the bought number.
        MainActivity main = open(started());
        assertEquals(p.id, main.getIntent().getStringExtra("PREFS_PURCHASED_PACK_ID"));
        waitFor(() -> top(main) instanceof ForwardFragment);
        assertEquals("+13105550142", text(main, R.id.txtv_your_tallerex_number));
        // Popping the forward screen first keeps top(main) on the subscription list once it opens.
        main.getSupportFragmentManager().popBackStack();
        main.openFragment(Constants.MENU_ADD_NUM);
        waitFor(() -> top(main) instanceof SubscriptionListFragment);
        ListView mine = main.findViewById(R.id.subscription_list_view);
        assertTrue(texts(mine.getAdapter().getView(0, null, mine)).contains("13105550142"));
    }

    @Test
    public void aPurchaseThatNeedsPaymentFailsUnpaidAndGrantsTheNumberOncePaid() throws Exception {
        BuyNumberActivity buy = buyScreen("pay@example.com", "Los Angeles");
        summary(buy);
        // HALFPRICE brings the $14.0 total to $7.00. That still needs payment, so the proceed
        // button stays hidden and the card button is used.
        coupon(buy, "HALFPRICE");
        click(alert("the price is now $7.00"));
        assertEquals(View.GONE, buy.findViewById(R.id.proceed_pay_button).getVisibility());
        buy.findViewById(R.id.discount_cb).performClick();
        buy.findViewById(R.id.credit_card_button).performClick();
        // Card payment replaces the top fragment with PaySubscriptionFragmentMap, whose web_view
        // receives the payment URL.
        waitFor(() -> top(buy) instanceof PaySubscriptionFragmentMap);
        WebView web = top(buy).getView().findViewById(R.id.web_view);
        // This first round runs while the server reports unpaid. It ends in "The payment failed."
        // and leaves the package InProcess with an empty did.
        String first = finishPayment(web, null);
        click(alert("The payment failed."));
        State.Pkg p = server.state.packages.get(0);
        assertEquals("InProcess", p.status);
        assertEquals("", p.did);

        // After setPaid(true), finishPayment gets the first URL so that it waits for a new page
        // load instead of refetching the old one.
        server.setPaid(true);
        finishPayment(web, first);
        click(alert("Your new number is 13105550142."));
        assertEquals("Enable", p.status);
        // The paid purchase records a bill of type "PackageBundle", and the balance ends at 11.0.
        assertEquals("PackageBundle", server.state.bills.get(0).type);
        assertEquals(11.0, server.state.account("pay@example.com").balance, 0.001);
        // started() waits for the MainActivity intent, which carries the bought package's id.
        assertEquals(p.id, started().getStringExtra("PREFS_PURCHASED_PACK_ID"));
    }

    @Test
    public void noNumberLeftInTheStateSaysSoAndLeadsToTheDashboard() throws Exception {
        // The server has no number for Miami, so the PayPal route ends at the "No numbers" alert.
        BuyNumberActivity buy = buyScreen("none@example.com", "Miami");
        summary(buy);
        buy.findViewById(R.id.paypal_button).performClick();
        AlertDialog none = alert("There are no numbers available in this location right now.");
        assertEquals("No numbers", shadowOf(none).getTitle());
        click(none);
        // Confirming that alert goes to the dashboard with no package id, and no package is
        // created.
        assertNull(started().getStringExtra("PREFS_PURCHASED_PACK_ID"));
        assertTrue(server.state.packages.isEmpty());
    }

    @Test
    public void anEmptyForwardNumberAndAWrongCouponAreRefused() throws Exception {
        BuyNumberActivity buy = buyScreen("wrong@example.com", "New York");
        // Clearing the field removes the calling code too. The get-number click is then refused
        // with a toast, and the coupon button stays hidden.
        phone(buy).setText("");
        idle(300);
        buy.findViewById(R.id.get_number_button).performClick();
        assertEquals("Please choose a phone number", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, buy.findViewById(R.id.coupon_button).getVisibility());

        // Putting back "972" restores the state buyScreen left, so summary() can append the rest
        // of the number.
        phone(buy).setText("972");
        summary(buy);
        // An unknown code ends in "Server error". The $14.0 total and the PayPal button stay as
        // they were, and no package is made.
        coupon(buy, "NOSUCHCODE");
        click(alert("Server error"));
        assertEquals("$14.0", text(buy, R.id.total_price_text));
        assertEquals(View.VISIBLE, buy.findViewById(R.id.paypal_button).getVisibility());
        assertTrue(server.state.packages.isEmpty());
    }

    @Test
    public void aRefillThatNeedsPaymentFailsUnpaidAndAddsTheCreditOncePaid() throws Exception {
        MainActivity main = signIn("credit@example.com", "secret1");
        // The plus icon on the credit bar opens the refill screen. btn_20 picks the 20-credit
        // amount and credit_container starts the payment, which puts PayWebFragment on top.
        main.findViewById(R.id.bar_credit_plus).performClick();
        idle(300);
        main.findViewById(R.id.btn_20).performClick();
        main.findViewById(R.id.credit_container).performClick();
        waitFor(() -> top(main) instanceof PayWebFragment);
        WebView web = top(main).getView().findViewById(R.id.web_view);
        // The unpaid round leaves the balance at its starting 1.0.
        String first = finishPayment(web, null);
        click(alert("The payment failed."));
        assertEquals(1.0, server.state.account("credit@example.com").balance, 0.001);

        server.setPaid(true);
        finishPayment(web, first);
        // The paid round adds the 20 credits: 1.0 becomes 21.0.
        click(alert("20 credits were added to your account."));
        assertEquals(21.0, server.state.account("credit@example.com").balance, 0.001);
        // the bar shows it once the dialer comes back to the front
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        // Instrumentation runs the real pause and resume callbacks on this same activity instance,
        // so the bar being checked belongs to the views already on screen.
        user.callActivityOnPause(main);
        user.callActivityOnResume(main);
        waitFor(() -> text(main, R.id.bar_balance_text).equals("$21.00"));
    }

    @Test
    public void aWatchedVideoAddsItsCreditOnce() throws Exception {
        MainActivity main = signIn("video@example.com", "secret1");
        // The tutorial videos item starts VideoActivity. It is built from that intent through a
        // controller, so the test can later stop and restart it.
        main.openFragment(Constants.MENU_TUT_VIDEOS);
        ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, started()).setup();
        VideoActivity v = c.get();
        // Both texts come from the server, so the test waits for the $0.5 offer and the starting
        // balance of $1.00.
        waitFor(() -> text(v, R.id.video_view_money_1).equals("Watch and get $0.5") && text(v, R.id.your_balance_tv).equals("$1.00"));
        v.findViewById(R.id.vid1_play_icon).performClick();
        // The play icon starts an activity whose ARG_OBJ extra holds the video's embed URL.
        assertTrue(started().getStringExtra("ARG_OBJ").contains("youtube.com/embed/intlcalls01"));
        // The screen is left and reopened twice. The first return, after the wait, adds $0.5. The
        // second checks that the balance stays at $1.50, so the credit is given only once.
        for (int back = 0; back < 2; back++) {
            c.pause().stop();
            if (back == 0) Thread.sleep(20500); // the app times the video on the wall clock
            c.restart().start().resume();
            waitFor(() -> text(v, R.id.your_balance_tv).equals("$1.50"));
            // idle leaves time for any second credit request to arrive before the final checks.
            idle(500);
        }
        assertEquals("You got $0.5", text(v, R.id.video_view_money_1));
        assertEquals(1.5, server.state.account("video@example.com").balance, 0.001);
    }

    // ---- the buy screen as a user fills it in ----

    /** Signs in, opens the buy screen from the menu and picks the United States, the state, and Israel for the forward number. */
    private static BuyNumberActivity buyScreen(String email, String state) throws Exception {
        MainActivity main = signIn(email, "secret1");
        main.openFragment(Constants.MENU_INCOMING);
        BuyNumberActivity buy = open(started());
        // The country selector shows "United States" once the screen's data has loaded. The test
        // still picks it, so that the picker flow runs.
        waitFor(() -> text(buy, R.id.country_selector_tv).equals("United States"));
        pick(buy, R.id.country_selector, "United States");
        pick(buy, R.id.area_selector, state);
        // Picking Israel in the forward-number picker fills the phone field with its calling code
        // "972".
        pick(buy, R.id.originCountryImageViewContainer, "Israel");
        assertEquals("972", phone(buy).getText().toString());
        // the calling code is highlighted and the user types after it
        assertEquals(1, phone(buy).getText().getSpans(0, 3, ForegroundColorSpan.class).length);
        // The cursor sits at 3, right after the three-digit code.
        assertEquals(3, phone(buy).getSelectionStart());
        return buy;
    }

    /** Completes the forward number and goes on to the summary. */
    private static void summary(BuyNumberActivity buy) {
        // append keeps the prefilled code, so the field reads "97235551234".
        phone(buy).append("35551234");
        // minutes_tv fills once the server has answered for the complete number. Clicking earlier
        // would not reach the summary.
        waitFor(() -> text(buy, R.id.minutes_tv).length() > 0);
        buy.findViewById(R.id.get_number_button).performClick();
        // An alpha of exactly 1 on the coupon button is the sign the test uses that the summary
        // step is ready.
        waitFor(() -> buy.findViewById(R.id.coupon_button).getAlpha() == 1f);
    }

    /** Opens a picker of the buy screen and chooses the row with the text. */
    private static void pick(BuyNumberActivity buy, int opener, String row) {
        // Pickers are fragments added over the buy screen. The count rises when one opens and
        // returns to its earlier value once a row is chosen.
        int before = buy.getSupportFragmentManager().getFragments().size();
        buy.findViewById(opener).performClick();
        waitFor(() -> buy.getSupportFragmentManager().getFragments().size() > before);
        // clickRow looks for countriesListView in the top fragment, so every picker used here must
        // use that list id.
        clickRow(buy, row);
        waitFor(() -> buy.getSupportFragmentManager().getFragments().size() == before);
        // idle leaves time for the requests that the choice sets off.
        idle(500);
    }

    private static void coupon(BuyNumberActivity buy, String code) {
        buy.findViewById(R.id.coupon_button).performClick();
        // The coupon prompt's custom view is the EditText itself, so the shadow's getView() can be
        // cast to it directly.
        AlertDialog d = alert("Enter your coupon code");
        ((EditText) shadowOf(d).getView()).setText(code);
        click(d);
    }

    /** The map stand-in of one of the two map fragments. */
    private static GoogleMap map(BuyNumberActivity buy, int container) {
        // getMapAsync hands the map to a callback. The one-element array carries it out of the
        // lambda, and waitFor polls until it is set.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) buy.getSupportFragmentManager().findFragmentById(container)).getMapAsync(x -> m[0] = x);
        waitFor(() -> m[0] != null);
        return m[0];
    }

    private static EditText phone(BuyNumberActivity buy) {
        // The forward number is typed into the EditText inside the PhoneNumberView.
        return ((PhoneNumberView) buy.findViewById(R.id.destination_container)).getEditText();
    }

    // ---- the payment page, as the browser would load it ----

    /** Waits for the page to load a payment URL other than the last one, follows it to its end and reports that end to the page's client. */
    private static String finishPayment(WebView web, String last) throws Exception {
        String[] url = new String[1];
        // The WebView keeps its last loaded URL after a failed round. Comparing against last makes
        // the second round wait for a new page instead of reusing the old one.
        waitFor(() -> (url[0] = shadowOf(web).getLastLoadedUrl()) != null && !url[0].equals(last));
        // HttpURLConnection follows redirects by default, so once the response code is read,
        // getURL() is the address where the redirects ended.
        HttpURLConnection c = (HttpURLConnection) new URL(url[0]).openConnection();
        assertEquals(200, c.getResponseCode());
        String end = c.getURL().toString();
        c.disconnect();
        // Passing that end URL to the page's client copies what a browser would report after
        // following the payment page to its end.
        shadowOf(web).getWebViewClient().onPageFinished(web, end);
        // The starting URL is returned so that the next call can wait for a different one.
        return url[0];
    }

    // ---- screens and dialogs ----

    private static Intent started() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each started intent is
        // handed out once.
        waitFor(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    private static Fragment top(FragmentActivity a) {
        List<Fragment> all = a.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on screen. Before any
        // fragment is added, the result is null.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The list of the screen on top, once it has rows. */
    private static ListView list(FragmentActivity a) {
        ListView[] l = new ListView[1];
        // The checks go in order because the fragment, its view, the list and the adapter appear
        // at different times. Any of them may still be null on an early pass.
        waitFor(() -> top(a) != null && top(a).getView() != null
                && (l[0] = top(a).getView().findViewById(R.id.countriesListView)) != null
                && l[0].getAdapter() != null && l[0].getAdapter().getCount() > 0);
        return l[0];
    }

    private static void clickRow(FragmentActivity a, String text) {
        ListView list = list(a);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                // The row's position doubles as its id. If no row contains the text, an
                // AssertionError names the missing text.
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    private static String texts(View v) {
        // A view that is neither a TextView nor a ViewGroup adds an empty string.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a shown alert (not a progress dialog) whose message contains the text. */
    private static AlertDialog alert(String text) {
        AlertDialog[] found = new AlertDialog[1];
        // ProgressDialog extends AlertDialog, so it is excluded by name. found[0] is set before
        // the message test, and anyMatch stops at the first match, so the match is what stays in
        // found[0].
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)
                && d.isShowing() && String.valueOf(shadowOf((AlertDialog) (found[0] = (AlertDialog) d)).getMessage()).contains(text)));
        return found[0];
    }

    private static void click(AlertDialog d) {
        // The positive button is pressed, then 200 ms pass so its handler runs before the
        // assertion that the dialog has closed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertFalse(d.isShowing());
    }
}
