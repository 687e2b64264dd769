/*
 * Exercises device-facing behaviour: location fixes geocoded into prefs, connectivity broadcasts
 * reaching the main menu, the install attribution record, the uncaught-exception screen and
 * TestActivity. FixedGeocoder is a Robolectric shadow installed only through one test's @Config.
 * That test sets its static address before simulating a fix. The conversion listener is read by
 * reflection from AppsFlyerLib's static field, and the menu's first entry is read from the tag on
 * its adapter view.
 */
package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.tallerex.mobile.activities.ErrorActivity;
import com.tallerex.mobile.activities.LaunchActivity;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.activities.TestActivity;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.UserLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Location, network state, campaign record, crash screen, and the developer TestActivity. */
public class SystemTest extends AppTestSupport {

    /** The device's geocoding service, answering one address for any point. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself. It must be set before
         * any fix arrives, otherwise the list holds null.
         */
        static Address found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores the coordinates and the maximum, always answering the one stored address.
            return Collections.singletonList(found);
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void aLocationFixIsGeocodedIntoThePrefsAndACountryChangeResetsTheAuthNumber() throws Exception {
        MainActivity main = signIn("gps@example.com", "secret1");
        Prefs.save("PREFS_LAST_SIM_COUNTRY_CODE", "US"); // the country of an earlier start
        // Drains the recorded service starts until it reaches the one for UserLocationService.
        Intent start;
        do start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start.getComponent() == null || !start.getComponent().getClassName().equals(UserLocationService.class.getName()));
        // Robolectric records started services without running them, so the service is built and
        // started by hand with the recorded intent.
        Robolectric.buildService(UserLocationService.class, start).create().startCommand(0, 1);

        FixedGeocoder.found = new Address(Locale.US);
        FixedGeocoder.found.setCountryCode("IL");
        for (int i = 0; i < 4; i++) FixedGeocoder.found.setAddressLine(i, new String[]{"1 Herzl St", "Haifa", "3303", "Israel"}[i]);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.79);
        fix.setLongitude(34.99);
        // The simulated GPS fix reaches the running service through the location manager shadow.
        shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
        waitFor(() -> "IL".equals(Prefs.getString("PREFS_GPS_ISO2")));
        assertEquals("32.79", Prefs.getString("PREFS_LAST_GPS_LAT"));
        assertEquals("Haifa", Prefs.getString("PREFS_CURRENT_GPS_CITY_NAME"));
        assertEquals("Israel", Prefs.getString("PREFS_CURRENT_GPS_COUNTRY_FULL_NAME"));

        // A freshly set up main screen compares the stored SIM country with the GPS country. It
        // logs the change to the server and stores IL.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> server.state.userLogs.stream().anyMatch(l -> l.contains("country change w gps")));
        assertEquals("IL", Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE"));
    }

    @Test
    public void aNetworkChangeReachesTheMainScreen() throws Exception {
        MainActivity main = signIn("net@example.com", "secret1");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current network info is kept so it can be restored after the disconnect.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // The app reacts to the CONNECTIVITY_ACTION broadcast, not to the shadow change alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
        // While offline, the first menu entry becomes the network-error key, and the passive
        // connection alert is shown.
        assertEquals(Constants.MENU_ERROR_NETWORK, menuKey(main, 0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_connection_passive), shadowOf(alert).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
        // Restoring the network and broadcasting again removes the error entry from the top.
        assertNotEquals(Constants.MENU_ERROR_NETWORK, menuKey(main, 0));
    }

    @Test
    public void theCampaignRecordIsSentOnce() throws Exception {
        signIn("campaign@example.com", "secret1");
        // LaunchActivity is created before the listener is read from AppsFlyerLib's static field.
        Robolectric.buildActivity(LaunchActivity.class).create();
        Map<String, String> data = new HashMap<>();
        data.put("af_status", "Non-Organic");
        data.put("media_source", "newsletter");
        data.put("is_fb", "false");
        data.put("af_sub1", "spring");
        data.put("campaign", "launch");
        conversionListener().onInstallConversionDataLoaded(data);
        waitFor(() -> Prefs.getBoolean("PREFS_CAMPAIGN_TRACKED"));
        assertEquals(1, server.state.marketing.size());
        String sent = server.state.marketing.get(0);
        // The record sent to the server carries the signed-in email and the media source, sub1 and
        // campaign values.
        assertTrue(sent, sent.contains("campaign@example.com") && sent.contains("newsletter") && sent.contains("spring") && sent.contains("launch"));

        // Delivering the same data again must not send a second record once the tracked flag is
        // set.
        conversionListener().onInstallConversionDataLoaded(data);
        idle(500);
        assertEquals(1, server.state.marketing.size());
    }

    @Test
    public void anUncaughtExceptionOpensTheCrashScreenWhichRestartsTheApp() throws Exception {
        // The exception is thrown on a separate thread so the app's uncaught-exception handling
        // runs. join waits for it to finish.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        Intent error = nextStarted();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity screen = open(error);
        // The restart button starts LaunchActivity and finishes the crash screen.
        screen.findViewById(R.id.error_restart_button).performClick();
        Intent restart = nextStarted();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDeveloperTestScreenOpens() throws Exception {
        // setup() runs the activity through its whole start lifecycle before it is checked.
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertFalse(test.isFinishing());
        assertTrue(test.findViewById(R.id.button1).isShown());
    }

    /**
     * Takes the first declared field whose type is exactly the listener interface and reads it as
     * a static field, with null as the target.
     */
    private static AppsFlyerConversionListener conversionListener() throws Exception {
        for (Field f : AppsFlyerLib.class.getDeclaredFields())
            if (f.getType() == AppsFlyerConversionListener.class) {
                f.setAccessible(true);
                return (AppsFlyerConversionListener) f.get(null);
            }
        throw new AssertionError("no conversion listener");
    }

    private static int menuKey(MainActivity main, int position) {
        ListView lv = main.findViewById(R.id.menu_lv);
        // Builds a fresh row view for the position and reads its Integer tag as the menu key.
        return (Integer) lv.getAdapter().getView(position, null, lv).getTag();
    }
}
