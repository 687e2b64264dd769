package com.tallerex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.reactiveandroid.ReActiveAndroid;
import com.tallerex.mobile.data.AnaliticsManager;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.AppDatabase;
import com.tallerex.mobile.data.DefExceptionHandler;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.TallerexNetworkStateReceiver;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.AppsFCampaignInfo;
import com.tallerex.mobile.data.models.AuthNumber;
import com.tallerex.mobile.data.models.CLINumber;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.data.models.CountryPrice;
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.Extension;
import com.tallerex.mobile.data.models.PhoneContactItem;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.AAMFeature;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.PriceLevel;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.data.models.userinfo.SMSFeature;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.data.models.userinfo.VoiceMailFeature;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * Sets up storage, logging and the crash screen, and holds the one ApiClient, analytics manager and
 * typeface that every screen shares.
 */
public class App extends Application {

    /**
     * NANP area codes of Canada: a "1" number whose next digits start with one of these is CA.
     */
    public static final String[] caCodes = {"204", "226", "236", "249", "250", "257", "263", "289",
            "306", "343", "354", "365", "367", "368", "382", "387", "403", "416", "418", "428", "431",
            "437", "438", "450", "460", "468", "474", "506", "514", "519", "548", "579", "581", "584",
            "587", "600", "604", "613", "622", "639", "647", "672", "683", "705", "709", "742", "753",
            "778", "780", "782", "807", "819", "825", "867", "873", "879", "902", "905"};

    // Leaving one screen for another takes less than this; a longer gap means the app went away.
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private static Map<String, String> iso3ToIso2;
    private static Map<String, Integer> countryLookupMap;

    private ApiClient mApiClient;
    private AnaliticsManager mAnaliticsManager;
    private Typeface mGotic3Typeface;

    private Timer mActivityTransitionTimer;
    private volatile boolean wasInBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        TallerexLogger.init(this);
        // ApiClient reads the stored AppParams row, so the database comes first.
        ReActiveAndroid.init(this, AppDatabase.class, AccessCountry.class, AppParams.class,
                AppsFCampaignInfo.class, AuthNumber.class, CLINumber.class, Call.class, Country.class,
                CountryPrice.class, DidCountry.class, Extension.class, PhoneContactItem.class,
                SMSMessage.class, SubLocation.class, SubscriptionItem.class, AAMFeature.class,
                Package.class, PriceLevel.class, Product.class, SMSFeature.class, UserInfo.class,
                VoiceMailFeature.class);
        Thread.setDefaultUncaughtExceptionHandler(new DefExceptionHandler(this));
        // Since API 24 the manifest entry no longer gets CONNECTIVITY_CHANGE.
        registerReceiver(new TallerexNetworkStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        mApiClient = new ApiClient(this);
        mApiClient.setPassName(Prefs.getString("PREFS_USER_NAME"), Prefs.getString("PREFS_USER_PASS"));
        mAnaliticsManager = new AnaliticsManager(this);
        mGotic3Typeface = Typeface.createFromAsset(getAssets(), "fonts/Gotic3.ttf");
    }

    public ApiClient getApiClient() {
        return mApiClient;
    }

    public AnaliticsManager getAnaliticsManager() {
        return mAnaliticsManager;
    }

    public Typeface getGotic3Typeface() {
        return mGotic3Typeface;
    }

    public boolean isInBackground() {
        return wasInBackground;
    }

    /**
     * Called when a screen pauses. If no screen resumes within the transition time, the app counts
     * as gone to the background.
     */
    public synchronized void startActivityTransitionTimer() {
        stopTimer();
        final Timer timer = new Timer();
        mActivityTransitionTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (App.this) {
                    if (mActivityTransitionTimer == timer) wasInBackground = true;
                }
            }
        }, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public synchronized void stopActivityTransitionTimer() {
        stopTimer();
        wasInBackground = false;
    }

    private void stopTimer() {
        if (mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
            mActivityTransitionTimer = null;
        }
    }

    /**
     * "ISR" gives "IL". A two-letter code comes back upper-cased; an unknown or null code gives "".
     */
    public static String iso3TOiso2(String iso3) {
        if (iso3 == null) return "";
        if (iso3.length() == 2) return iso3.toUpperCase(Locale.US);
        if (iso3ToIso2 == null) {
            Map<String, String> map = new HashMap<>();
            for (String iso2 : Locale.getISOCountries()) {
                map.put(new Locale("", iso2).getISO3Country().toUpperCase(Locale.US), iso2);
            }
            iso3ToIso2 = map;
        }
        String iso2 = iso3ToIso2.get(iso3.toUpperCase(Locale.US));
        return iso2 == null ? "" : iso2;
    }

    /**
     * Region code to calling code, ordered by calling code with each code's main region first
     * ("7": RU before KZ), so the first region whose code prefixes a number is the likely one.
     */
    public static Map<String, Integer> getCountryLookupMap() {
        if (countryLookupMap == null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Map<String, Integer> map = new LinkedHashMap<>();
            for (int code : new TreeSet<>(util.getSupportedCallingCodes())) {
                for (String region : util.getRegionCodesForCountryCode(code)) {
                    if (region.length() == 2) map.put(region, code);
                }
            }
            countryLookupMap = map;
        }
        return countryLookupMap;
    }

    public static void alertErrorContactUsNumber(Activity a, String message) {
        alertErrorContactUsNumber(a, message, null, null);
    }

    public static void alertErrorContactUsNumber(Activity a, String message, DialogInterface.OnClickListener ok) {
        alertErrorContactUsNumber(a, message, null, ok);
    }

    /**
     * Error dialog with an optional title; OK runs the listener when one is given.
     */
    public static void alertErrorContactUsNumber(Activity a, String message, String title, DialogInterface.OnClickListener ok) {
        if (a == null || a.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        if (title != null) builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, ok);
        builder.show();
    }
}
