package com.tallerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The one way tests start the stand-in backend and drive the app from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final StandInServer server = StandInServer.start();

    /** The device's own last-resort handler, which App's DefExceptionHandler hands crashes on to: set before each class's first App starts. */
    @BeforeClass
    public static void lastResortHandler() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
    }

    @Before
    public void freshServer() throws Exception {
        server.reset();
    }

    /** Answers still on their way belong to this test: let them arrive before the next test's app starts. */
    @After
    public void drainAnswers() {
        idle(500);
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds; answers arrive from background threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper and the background threads run for the given time, as the user waits. */
    public static void idle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The user accepts every permission prompt of the app. */
    public static void grantPermissions() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /**
     * An account at the stand-in, signed in through the app's own sign-in screen as a user would;
     * returns the MainActivity that the app then opens.
     */
    public static com.tallerex.mobile.activities.MainActivity signIn(String email, String password) throws Exception {
        server.createAccount(email, password, "Dana", "Levi");
        grantPermissions();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.tallerex.mobile.activities.SignActivity.class)
                .putExtra("to_page", 1).putExtra("needUpdate", true);
        Activity sign = open(intent);
        ((android.widget.EditText) sign.findViewById(R.id.emailEditText)).setText(email);
        ((android.widget.EditText) sign.findViewById(R.id.passwordEditText)).setText(password);
        sign.findViewById(R.id.loginButton).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        com.tallerex.mobile.activities.MainActivity main = open(next[0]);
        idle(1500);
        return main;
    }

    /** Launches the app as the launcher icon does and follows the activities it starts until it settles. */
    public static Activity launch() throws Exception {
        grantPermissions();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity current = open(launcher);
        for (Intent next; ; current = open(next)) {
            idle(1500);
            next = nextStarted();
            if (next == null) return current;
        }
    }

    /** The player toggle plays what the URL serves; the host's media player learns its length from the WAV header. */
    public static void assertPlays(View screen, String url) throws Exception {
        byte[] wav;
        try (InputStream in = new URL(url).openStream()) {
            wav = in.readAllBytes();
        }
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        int ms = (int) (h.getInt(40) * 1000L / h.getInt(28));
        assertTrue(ms > 500);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((CompoundButton) screen.findViewById(R.id.play_play_button)).setChecked(true);
        idle(300);
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
    }

    /** The position of the first row that shows the text, or -1. */
    public static int row(ListView list, String text) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (shows(list.getAdapter().getView(i, null, list), text)) return i;
        return -1;
    }

    public static boolean shows(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
