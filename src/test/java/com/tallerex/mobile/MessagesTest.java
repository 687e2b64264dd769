/*
 * Drives the messages screens of `MainActivity` from start to end against the shared test server.
 * It signs in, gives the account numbers and incoming messages in the server state, refreshes the
 * balance so the app syncs, and then opens Messages from the side menu. That order matters: a
 * number or message added after a refresh stays invisible until the next one. Each check reads the
 * UI by binding fresh adapter rows, so it sees what the adapter would show now. Other checks cover
 * sent messages and their charge, input errors, mark-all-read for several numbers, SMS pushes in
 * the foreground and background, and token registration.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.fragments.SMSConversationFragment;
import com.tallerex.mobile.fragments.SMSConversationsListFragment;
import com.tallerex.mobile.fragments.SMSMyNumbersListFragment;
import com.tallerex.standin.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Messages, the push service and the push receiver. */
public class MessagesTest extends AppTestSupport {

    @Before
    public void noScreenOfAnEarlierTest() {
        // Runs before each test, so listeners left by screens of an earlier test cannot react to
        // this test's messages.
        SMSManager.clearSMSListeners();
    }

    /** Signs in and gives the account live SMS numbers of these countries; returns their DIDs. */
    private static List<String> grant(String email, String... iso3) throws Exception {
        List<String> dids = new ArrayList<>();
        for (String c : iso3) {
            // `grantNumber` returns a package id, and the DID is found by matching that id in the
            // server's packages. A country with no matching package adds nothing, which makes the
            // list shorter than `iso3`.
            String id = server.grantNumber(email, c);
            for (State.Pkg p : server.state.packages) if (p.id.equals(id)) dids.add(p.did);
        }
        return dids;
    }

    /** The dashboard's balance refresh, which also syncs the messages. */
    private static void refresh(MainActivity main) {
        main.refreshBalance();
        // The retrieval flag stays set until the app has its answer, and the short idle afterwards
        // lets the UI updates it posts finish.
        waitFor(() -> !main.isRetrievingUserData());
        idle(300);
    }

    /** Taps an entry of the side menu. */
    private static void menu(MainActivity main, int key) {
        ListView lv = main.findViewById(R.id.menu_lv);
        // Each row is built fresh and matched on its tag against the boxed key. The click passes
        // the position as the id, and no match at all fails the test.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (Integer.valueOf(key).equals(v.getTag())) {
                lv.performItemClick(v, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + key);
    }

    private static ListView list(MainActivity main, int id) {
        return main.getTopFragment().getView().findViewById(id);
    }

    /** A fresh row of the list, bound as the list binds it. */
    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a new row, so nothing from a recycled view
        // leaks into it.
        return list.getAdapter().getView(i, null, list);
    }

    /** The conversation row of this number (rows first show the raw number). */
    private static View conversationRow(MainActivity main, String phone) {
        ListView list = list(main, R.id.subscription_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = row(list, i);
            // The match is exact on the displayed text. A message seeded from `+12125550101` is
            // found here as `12125550101`, so callers pass the number without the plus.
            if (((TextView) r.findViewById(R.id.txtv_phone)).getText().toString().equals(phone)) return r;
        }
        throw new AssertionError("no conversation with " + phone);
    }

    private static String counter(MainActivity main, String phone) {
        TextView c = conversationRow(main, phone).findViewById(R.id.txtv_counter);
        // A hidden counter reads as the empty string, so tests check "no unread" against `""` and
        // never see stale text.
        return c.getVisibility() == View.VISIBLE ? c.getText().toString() : "";
    }

    private static String badge(MainActivity main) {
        TextView b = main.findViewById(R.id.badge_menu_tv);
        return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
    }

    /** The texts of the open conversation's bubbles, oldest first. */
    private static List<String> bubbles(MainActivity main) {
        ListView list = list(main, R.id.sms_messages_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) row(list, i).findViewById(R.id.sms_body)).getText().toString());
        return out;
    }

    /** One number whose stand-in has these messages (sender, text, ...), then menu > Messages. */
    private static MainActivity openMessages(String email, String... fromAndText) throws Exception {
        MainActivity main = signIn(email, "secret1");
        String did = grant(email, "USA").get(0);
        // Arguments are taken in pairs of sender and text, so an odd count throws on the last
        // index. With no pairs, the number simply has no messages.
        for (int i = 0; i < fromAndText.length; i += 2) server.incomingSms(did, fromAndText[i], fromAndText[i + 1]);
        refresh(main);
        menu(main, Constants.MENU_MESSAGES);
        waitFor(() -> main.getTopFragment() instanceof SMSConversationsListFragment);
        // The list fragment can be on top before its adapter is set, so the test waits for the
        // adapter too.
        waitFor(() -> list(main, R.id.subscription_list_view).getAdapter() != null);
        return main;
    }

    private static String typeAndSend(MainActivity main, String text) {
        // The reset means a dialog left from an earlier send can't be mistaken for this one, and a
        // null result means no error dialog was shown.
        ShadowAlertDialog.reset();
        ((EditText) main.getTopFragment().getView().findViewById(R.id.sms_message_edit)).setText(text);
        main.getTopFragment().getView().findViewById(R.id.sendButton).performClick();
        idle(300);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** What the push service hands the app's messaging service for an SMS push. */
    private static void smsPush(String content, String from, String packRegId) {
        // A new service is built for each push, and `onMessageReceived` is called directly with
        // the data keys an SMS push carries.
        Robolectric.buildService(GCMIntentService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("content", content).addData("type", "sms")
                        .addData("SMSFrom", from).addData("packageRegistrationId", packRegId).build());
    }

    private static long outgoing() {
        // Direction `"1"` is outgoing, as the sent-message test asserts on the stored record.
        return server.state.sms.stream().filter(m -> m.direction.equals("1")).count();
    }

    @Test
    public void oneNumberListsTheStandInsConversationsWithUnreadCounts() throws Exception {
        MainActivity main = openMessages("sms1@example.com", "+12125550101", "Hello there",
                "+12125550101", "Are you in?", "+12125550202", "Other sender");
        // Three messages from two senders give two rows, a badge of 3, and counts of 2 and 1.
        waitFor(() -> list(main, R.id.subscription_list_view).getAdapter().getCount() == 2);
        assertEquals("3", badge(main));
        assertEquals("2", counter(main, "12125550101"));
        assertEquals("1", counter(main, "12125550202"));

        conversationRow(main, "12125550101").performClick();
        waitFor(() -> main.getTopFragment() instanceof SMSConversationFragment);
        waitFor(() -> bubbles(main).size() == 2);
        assertEquals(List.of("Hello there", "Are you in?"), bubbles(main));
        main.getTopFragment().getView().findViewById(R.id.back_view).performClick();
        waitFor(() -> main.getTopFragment() instanceof SMSConversationsListFragment);
        waitFor(() -> list(main, R.id.subscription_list_view).getAdapter() != null);
        // Opening a conversation marks its messages read, so its counter clears and the badge
        // falls from 3 to 1.
        assertEquals("", counter(main, "12125550101"));
        assertEquals("1", counter(main, "12125550202"));
        waitFor(() -> badge(main).equals("1"));
    }

    @Test
    public void aSentMessageIsStoredShownAndCharged() throws Exception {
        MainActivity main = openMessages("sms2@example.com", "12125550101", "Call me");
        conversationRow(main, "12125550101").performClick();
        waitFor(() -> main.getTopFragment() instanceof SMSConversationFragment);
        TextView price = main.getTopFragment().getView().findViewById(R.id.sms_price);
        waitFor(() -> price.getVisibility() == View.VISIBLE);
        assertEquals("$0.030 per SMS", price.getText().toString());

        // The text is 11 + 150 = 161 characters, which is charged as two SMS. The balance goes
        // from 1.0 to 1.0 − 2 × 0.03 = 0.94, and the bar shows `$0.94`.
        String text = "On my way. " + "x".repeat(150);
        assertEquals(null, typeAndSend(main, text));
        waitFor(() -> bubbles(main).contains(text));
        // The sent message is expected to be the last one the server stored.
        State.Sms sent = server.state.sms.get(server.state.sms.size() - 1);
        assertEquals("1", sent.direction);
        assertEquals("12125550101", sent.to);
        assertEquals(text, sent.text);
        State.Account a = server.state.account("sms2@example.com");
        assertEquals(1.0 - 2 * 0.03, a.balance, 1e-9);
        waitFor(() -> ((TextView) main.findViewById(R.id.bar_balance_text)).getText().toString().equals("$0.94"));
    }

    @Test
    public void emptyAndTooLongMessagesAreNotSent() throws Exception {
        MainActivity main = openMessages("sms3@example.com");
        // Compose opens an empty conversation with no recipient filled in.
        main.getTopFragment().getView().findViewById(R.id.compose_button).performClick();
        waitFor(() -> main.getTopFragment() instanceof SMSConversationFragment);
        View v = main.getTopFragment().getView();
        // With no recipient, the number error is reported before the text is checked at all.
        assertEquals(main.getString(R.string.error_empty_number), typeAndSend(main, "Hi"));
        ((EditText) v.findViewById(R.id.sms_to_edit)).setText("+1 212 555 0101");
        // A text of only spaces counts as empty.
        assertEquals(main.getString(R.string.sms_error_empty), typeAndSend(main, "   "));
        assertEquals(main.getString(R.string.sms_error_too_long, 1600), typeAndSend(main, "a".repeat(1601)));
        // The counter still shows 1601 characters against the 1600 limit, split into 11 parts,
        // even though sending was refused.
        assertEquals("1601/1600, 11 SMS", ((TextView) v.findViewById(R.id.sms_counter)).getText().toString());
        // For this non-Latin character the limit becomes 400, so 401 characters are refused.
        assertEquals(main.getString(R.string.sms_error_too_long, 400), typeAndSend(main, "ж".repeat(401)));
        assertEquals(0, outgoing());
        // None of the refused sends reached the server or changed the balance of 1.0.
        assertEquals(1.0, server.state.account("sms3@example.com").balance, 1e-9);
    }

    @Test
    public void severalNumbersListTheNumbersAndMarkAllRead() throws Exception {
        MainActivity main = signIn("sms4@example.com", "secret1");
        List<String> dids = grant("sms4@example.com", "USA", "CAN");
        server.incomingSms(dids.get(1), "+12125550101", "To Toronto");
        // a refresh already under way when the numbers were granted answers with the older account
        waitFor(() -> {
            // The refresh is triggered again only when none is running, so the calls never
            // overlap.
            if (!main.isRetrievingUserData() && !badge(main).equals("1")) main.refreshBalance();
            return badge(main).equals("1");
        });
        waitFor(() -> !main.isRetrievingUserData());
        menu(main, Constants.MENU_MESSAGES);
        waitFor(() -> main.getTopFragment() instanceof SMSMyNumbersListFragment);
        ListView list = list(main, R.id.subscription_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the second granted number, the one that received the message.
        assertEquals(dids.get(1), ((TextView) row(list, 0).findViewById(R.id.txtv_phone)).getText().toString());
        assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.txtv_counter)).getText().toString());
        // On the numbers list, the compose button serves as mark-all-read. It is shown while there
        // are unread messages and hidden once they are confirmed read.
        View markRead = main.getTopFragment().getView().findViewById(R.id.compose_button);
        assertEquals(View.VISIBLE, markRead.getVisibility());
        markRead.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals(View.GONE, markRead.getVisibility());
        assertEquals("", badge(main));

        row(list, 0).performClick();
        // Tapping a number opens that number's conversation list, not a single conversation.
        waitFor(() -> main.getTopFragment() instanceof SMSConversationsListFragment);
    }

    @Test
    public void anSmsPushShowsTheNewMessage() throws Exception {
        MainActivity main = openMessages("sms5@example.com");
        // `openMessages` granted one number, so the first package is that number.
        String did = server.state.packages.get(0).did;
        server.incomingSms(did, "+12125550101", "Pushed text");
        ShadowAlertDialog.reset();
        smsPush("New SMS from +12125550101", "12125550101", server.state.packages.get(0).id);
        // In the foreground the push shows a dialog whose message is the push content. Its
        // positive button then opens the conversation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New SMS from +12125550101", shadowOf(d).getMessage().toString());
        waitFor(() -> badge(main).equals("1"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.getTopFragment() instanceof SMSConversationFragment);
        waitFor(() -> bubbles(main).contains("Pushed text"));
    }

    @Test
    public void anSmsPushInTheBackgroundIsANotificationThatOpensTheMessage() throws Exception {
        MainActivity main = openMessages("sms7@example.com");
        String did = server.state.packages.get(0).did;
        server.incomingSms(did, "+12125550101", "While away");
        Prefs.save(Constants.PREFS_APP_IS_LAUNCHED, false); // what MainActivity.onPause saves
        smsPush("New SMS from +12125550101", "12125550101", server.state.packages.get(0).id);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The background path is expected to post a notification with the push content instead of
        // showing a dialog.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New SMS from +12125550101", shadowOf(n).getContentText().toString());
        // The notification's saved intent is launched as a new `MainActivity`, which must open the
        // sender's conversation.
        MainActivity opened = open(shadowOf(n.contentIntent).getSavedIntent());
        waitFor(() -> opened.getTopFragment() instanceof SMSConversationFragment);
        waitFor(() -> bubbles(opened).contains("While away"));
    }

    @Test
    public void aNewTokenIsRegisteredAtTheStandIn() throws Exception {
        signIn("sms6@example.com", "secret1");
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
        service.onNewToken("token-42");
        // Registration happens asynchronously, so the test polls the server account until the
        // token arrives.
        waitFor(() -> server.state.account("sms6@example.com").deviceToken.equals("token-42"));
    }
}
