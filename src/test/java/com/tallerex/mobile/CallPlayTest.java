/*
 * Plays the voicemail of an unanswered incoming call from the call history, then replies to the
 * caller by SMS from the same details screen. The test sets the SIM and network country to "us",
 * signs in and is granted a US number, then has the server create the call and its voicemail URL
 * before opening the history. assertPlays from AppTestSupport checks that the player toggle plays
 * that URL. The test ends by checking that the server records the SMS as sent from the called
 * number to the caller.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.fragments.PlayFragment;
import com.tallerex.mobile.fragments.SMSConversationFragment;
import com.tallerex.mobile.views.pulltorefresh.PullToRefreshListView;
import com.tallerex.standin.State;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** A call's voicemail played from its details, and the SMS icon's conversation with the caller. */
public class CallPlayTest extends AppTestSupport {

    @Test
    public void anUnansweredCallsVoicemailPlaysAndTheSmsIconRepliesFromTheCalledNumber() throws Exception {
        // The SIM and network country are set before signIn, so the app starts out on a US phone.
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("us");
        shadowOf(tm).setNetworkCountryIso("us");
        MainActivity main = signIn("voicemail@example.com", "secret1");
        String did = server.state.pkg(server.grantNumber("voicemail@example.com", "USA")).did;
        // The number is granted after sign-in, so the app reloads its user data. The test waits
        // until that load ends, before the call exists.
        main.refreshBalance();
        waitFor(() -> !main.isRetrievingUserData());
        // A duration of 0 gives an unanswered call, which carries a voicemailUrl for assertPlays
        // to fetch.
        String url = server.incomingCall(did, "447700900555", 0).voicemailUrl;
        main.findViewById(R.id.btn_call_history).performClick();
        idle(300);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.calls_list_view)).getRefreshableView();
        waitFor(() -> row(list, "+447700900555") >= 0);
        // The call is found by the caller's number with a leading "+", while the server got it
        // without one.
        shadowOf(list).performItemClick(row(list, "+447700900555"));
        idle(500);
        View details = top(main).getView();
        // An unanswered call offers only the voicemail button; the call recording button stays
        // GONE.
        assertEquals(View.GONE, details.findViewById(R.id.play_call_button).getVisibility());
        details.findViewById(R.id.play_voicemail_button).performClick();
        idle(300);
        assertTrue(top(main) instanceof PlayFragment);
        assertPlays(top(main).getView(), url);
        // Going back from the player returns to the same details view, so the saved details
        // reference is still the one on screen.
        top(main).getView().findViewById(R.id.back_view).performClick();
        idle(300);
        waitFor(() -> details.findViewById(R.id.sms_iv).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.sms_iv).performClick();
        idle(500);
        assertTrue(top(main) instanceof SMSConversationFragment);
        View sms = top(main).getView();
        assertEquals("+447700900555", ((TextView) sms.findViewById(R.id.sms_title_tv)).getText().toString());
        ((TextView) sms.findViewById(R.id.sms_message_edit)).setText("Got your message");
        sms.findViewById(R.id.sendButton).performClick();
        waitFor(() -> !server.state.sms.isEmpty());
        State.Sms sent = server.state.sms.get(0);
        // The reply goes out from the granted did and to the caller's digits without the "+".
        assertEquals(did, sent.from);
        assertEquals("447700900555", sent.to);
        assertEquals("Got your message", sent.text);
    }

    private static Fragment top(MainActivity main) {
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        // This top has no empty check and throws if no fragment has been added yet.
        return all.get(all.size() - 1);
    }

}
