/*
 * Checks what the app shows when it starts and where it sends the user from there. The first test
 * expects the tutorial: a pager with more than one page, join and login buttons, a privacy link
 * that opens the server's privacy URL in a browser, and a login button that starts sign-in on its
 * second page. The second test stores a signed-in user, clears the first-launch flag and grants
 * permissions, then expects exactly one start of `MainActivity` that carries the launcher's push
 * extra along.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.tallerex.mobile.activities.LaunchActivity;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.TutorialActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch and routing, and the tutorial it leads to. */
public class LaunchTest extends AppTestSupport {

    @Test
    public void freshInstallShowsTheTutorialWithJoinAndLogin() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof TutorialActivity);
        // The join button may only become visible some time after the activity is created, so the
        // test polls for it instead of checking once.
        waitFor(() -> a.findViewById(R.id.join_button).getVisibility() == View.VISIBLE);
        ViewPager pager = a.findViewById(R.id.tutorial_pager);
        assertTrue(pager.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_button).getVisibility());

        a.findViewById(R.id.policy_link).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL is read from the test server's app parameters, so the link must come
        // from those parameters and not from a fixed string.
        assertEquals(server.state.appParams.get("PrivacyPageURL"), browser.getDataString());

        a.findViewById(R.id.login_button).performClick();
        Intent sign = nextStarted();
        // A `to_page` of 1 is the second page, where the default of 0 would be the first.
        assertEquals(1, sign.getIntExtra("to_page", 0));
        assertTrue(sign.getBooleanExtra("needUpdate", false));
    }

    @Test
    public void aStoredUserGoesToMainWithTheExtras() throws Exception {
        // Without the granted permissions and the cleared first-launch flag, launch would lead
        // somewhere other than `MainActivity`.
        grantPermissions();
        Prefs.save("PREFS_FIRST_LAUNCH", false);
        UserInfo user = new UserInfo();
        user.setUserName("stored@example.com");
        user.saveFullInfo(false);
        Intent launcher = new Intent(Intent.ACTION_MAIN).putExtra(Constants.ARG_PUSH, "hello");
        // the user leaves and comes back within the launch screen's second
        Robolectric.buildActivity(LaunchActivity.class, launcher).setup().pause().resume();
        // Three seconds of idling lets any delayed navigation after the pause and resume run to
        // completion.
        idle(3000);
        Intent next = nextStarted();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("hello", next.getStringExtra(Constants.ARG_PUSH));
        // A second started intent here would mean the pause and resume scheduled the navigation
        // twice.
        assertNull(nextStarted());
    }
}
