/*
 * Runs the app's main screen: a drawer menu, a top bar showing the balance, a dial fragment used
 * as home, and the other screens stacked above it through pushFragments or direct fragment
 * transactions. onCreate wires the views and managers. onPostCreate works out the user's country
 * from GPS or SIM data, reloads user info and access numbers, and then calls home(). onResume
 * checks the app version, the debug alert flag, SIM changes and the caller ID. Preferences keys,
 * the tour fields and the topMainFragment stack carry state between these steps. Push messages,
 * network changes and keyboard changes all arrive here and are passed on to the top fragments.
 */
package com.tallerex.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.GcmManager;
import com.tallerex.mobile.GcmManager.PushListener;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.TallerexConstants;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.AnaliticsManager;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.CLIManager;
import com.tallerex.mobile.data.CallManagerService;
import com.tallerex.mobile.data.CallTypeManager;
import com.tallerex.mobile.data.DebugManager;
import com.tallerex.mobile.data.InOutCallReceiver;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.TallerexNetworkStateReceiver;
import com.tallerex.mobile.data.SupportInfoManager;
import com.tallerex.mobile.data.UserInfoManager;
import com.tallerex.mobile.data.UserLocationService;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.AppsFCampaignInfo;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.PhoneContactItem;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.PushItem;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.PriceLevel;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.data.models.userinfo.VoiceMailFeature;
import com.tallerex.mobile.fragments.AccessNumberFragment;
import com.tallerex.mobile.fragments.AffiliateFragment;
import com.tallerex.mobile.fragments.BaseFragment;
import com.tallerex.mobile.fragments.BillingFragment;
import com.tallerex.mobile.fragments.BuyCreditsFragment;
import com.tallerex.mobile.fragments.CallDetailsFragment;
import com.tallerex.mobile.fragments.CallFragment;
import com.tallerex.mobile.fragments.CallerSettingsFragment;
import com.tallerex.mobile.fragments.ContactDetailsFragment;
import com.tallerex.mobile.fragments.ContactsFragment;
import com.tallerex.mobile.fragments.CountryListFragment;
import com.tallerex.mobile.fragments.DialFragment;
import com.tallerex.mobile.fragments.ExtensionFragment;
import com.tallerex.mobile.fragments.ForwardFragment;
import com.tallerex.mobile.fragments.LanguageFragment;
import com.tallerex.mobile.fragments.MainLayerFragment;
import com.tallerex.mobile.fragments.ProfileFragment;
import com.tallerex.mobile.fragments.SMSConversationFragment;
import com.tallerex.mobile.fragments.SMSConversationsListFragment;
import com.tallerex.mobile.fragments.SMSMyNumbersListFragment;
import com.tallerex.mobile.fragments.SendEmailFragment;
import com.tallerex.mobile.fragments.SetAuthNumberFragment;
import com.tallerex.mobile.fragments.ShareFragment;
import com.tallerex.mobile.fragments.SubscriptionListFragment;
import com.tallerex.mobile.fragments.SupportInfoFragment;
import com.tallerex.mobile.fragments.VoiceDetailsFragment;
import com.tallerex.mobile.interfaces.AuthNumberSelectionCallback;
import com.tallerex.mobile.interfaces.CallbackPopupInterface;
import com.tallerex.mobile.interfaces.KeyboardVisibilityListener;
import com.tallerex.mobile.interfaces.NetworkAware;
import com.tallerex.mobile.utils.CallManager;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.BackEnabledDrawerLayout;
import com.tallerex.mobile.widgets.BalanceDelegate;
import com.tallerex.mobile.widgets.MenuController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * The activity handles clicks for the top-bar buttons itself. It also receives push,
 * callback-popup, network and keyboard events through the interfaces it implements.
 */
@SuppressLint("SetTextI18n")
public class MainActivity extends BaseActivity implements OnClickListener, PushListener, CallbackPopupInterface, NetworkAware, KeyboardVisibilityListener {

    public static final boolean ADD_OPENED_FRAGS_TO_STACK = true;
    public static final boolean ANIMATE_OPENED_FRAGS = true;
    private static final int BUY_NUMBER = 1430;
    /**
     * Request code for picking a contact. onActivityResult hands the result to the top fragment
     * when that fragment is an SMSConversationFragment or an ExtensionFragment.
     */
    public static final int PICK_CONTACT = 15300;


    private static final String TAG = "MainActivity";

    /**
     * setTopMainFragment pushes main-layer fragments onto this stack. popTopMainFragment pops them
     * but keeps the bottom entry, and getTopMainFragment returns null while the stack is empty.
     */
    private Stack<MainLayerFragment> topMainFragment = new Stack<>();

    private CallTypeManager callTypeManager;

    private BackEnabledDrawerLayout drawerLayout;
    private TextView badge;
    private View maskView;
    private View drawer;
    /**
     * Stays true until home() or homeWithReset() runs. updateAccessNumbers calls home() only while
     * it is true, so the startup path adds the dial screen once.
     */
    private boolean coldstart = true;
    /**
     * Set in onPostCreate when the launch intent carries an "sms" push type. setBadge reads it
     * after the next badge refresh and opens the matching conversation then.
     */
    private boolean needOpenSms = false;

    private MenuController menuController;
    private BalanceDelegate balanceDelegate;

    private GcmManager mPushManager;

    /**
     * Recomputes the menu badge and can also open an SMS conversation. refreshBadge posts it to
     * the UI thread, and getLatestSMS receives it as a completion callback.
     */
    private Runnable setBadge = new Runnable() {

        @Override
        public void run() {
            String message = "";
            // The count is the stored number of pending messages plus the local SMS rows that are
            // incoming (Direction '0') and unread. For example, 3 pending plus 8 unread gives 11.
            int cnt = Prefs.getInt("ARG_PENDING_MESSAGES", 0) + Select.from(SMSMessage.class).where("Direction='0' AND IsRead='false'").count();
            if (cnt < 1) {
                badge.setText("");
                badge.setVisibility(View.INVISIBLE);
            } else {
                // A count of 1 to 9 shows as that digit. Anything from 10 up shows "9+", so the 11
                // from the example above becomes "9+".
                message = cnt < 10 ? String.valueOf(cnt) : "9+";
                badge.setText(message);
                badge.setVisibility(View.VISIBLE);
            }
            menuController.refreshMenu();
            // The flag is cleared before the conversation opens, so later badge refreshes do not
            // open it again.
            if (needOpenSms) {
                needOpenSms = false;
                PushItem data = null;
                if (getIntent().getExtras() != null)
                    data = (PushItem) getIntent().getExtras().getSerializable("ARG_PUSH");
                String did = "";
                String from = "";
                try {
                    if (data != null) {
                        did = data.getPackageRegistrationId();
                        from = data.getSmsFrom();
                    }
                } catch (Exception e) {
                    TallerexLogger.log(TAG, TAG, "failed getting sms deep link: " + e.getMessage());
                }
                // If the intent had no push data, did stays empty and openConversation falls back
                // to the general messages screen.
                openConversation(from, did);
            }
        }
    };

    private CLIManager cliManager;
    /**
     * Holds the tour steps that addTour queues. showShow copies them into one Sequence and then
     * empties the list.
     */
    private List<TourGuide> tours = new ArrayList<>();
    private View barBalance;
    private View barBalanceProgress;
    private TextView barBalanceText;

    /**
     * isShowingTour is true while a showcase covers the screen; mask clicks and back presses then
     * step through or end it. currentSequence is null for a single tip from showSingle, and those
     * handlers treat null as "clean up and hide the mask".
     */
    private boolean isShowingTour = false;
    private Sequence currentSequence = null;

    private TourGuide mTutorialHandler;

    private SupportInfoManager mSupportInfoManager;

    private CallManager mCallManager;

    /**
     * isLoadingContacts mirrors the contact loader's running state. needLoadContacts starts true
     * and is cleared after the first load completes, so unforced reloads are skipped after that.
     */
    private boolean isLoadingContacts = false, needLoadContacts = true;

    /**
     * Set in onDestroy. The contact loader checks it before querying and on every cursor row so it
     * can stop early.
     */
    private boolean isExit;

    private UserInfo mUserInfo;

    private static final int REQUEST_READ_PHONE_STATE = 100;

    /**
     * The dialog most recently shown by showFailAlert. showInetAlert dismisses it if it is still
     * visible so network alerts do not stack, and cancelling the dialog sets it back to null.
     */
    private AlertDialog alert = null;
    /**
     * When false, onResume skips the debug and params check and schedules
     * restoreCheckDebugAlertFlag to set it true again after about one second. The initial value
     * comes from the launch intent.
     */
    private boolean mNeedCheckDebugAlert;

    private View mTabsContainer;
    private boolean ongoingCallAttempt = false;

    /**
     * Cache for getActivePack. setActivePack overwrites it, and while it is non-null getActivePack
     * returns it without reading preferences.
     */
    private Package mActivePackage;

    /**
     * True while refreshBalance waits for the server. openSMSFragment does nothing during this
     * time because the package data may be stale.
     */
    private boolean retrievingUserData = false;
    private String ActiveTour;
    private boolean resumed = false;

    /**
     * Applies a stored "language-country" tag such as "es-MX", which becomes Locale("es", "MX").
     * "unchanged" means no language was ever chosen. The tag must contain a '-': without one,
     * reading format[1] throws.
     */
    public void setLocale(String lang) {
        if (lang.equalsIgnoreCase("unchanged")) return;
        Prefs.save("UserLanguage", lang);
        String[] format = lang.split("-");
        Locale myLocale = new Locale(format[0], format[1]);

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Only the language part is compared, so a switch from "es-ES" to "es-MX" changes neither
        // the configuration nor the caches and does not recreate the activity.
        if (!conf.locale.getLanguage().equals(myLocale.getLanguage())) {
            conf.locale = myLocale;
            res.updateConfiguration(conf, dm);

            // The cached country, DID-country, sub-location and subscription tables are deleted
            // only on a real language change. Nothing is refetched here. The access numbers stay
            // for the recreated dial screen; updateAccessNumbers refreshes their texts.
            Delete.from(Country.class).execute();
            Delete.from(DidCountry.class).execute();
            Delete.from(SubLocation.class).execute();
            Delete.from(SubscriptionItem.class).execute();

            // After recreate, onCreate calls setLocale again. The languages now match, so this
            // branch is not taken a second time and the activity does not recreate in a loop.
            recreate();
        }
    }

    /**
     * setLocale runs before setContentView so the layout inflates with the stored language. If the
     * language changed, recreate() restarts the activity before the rest of the screen is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale(Prefs.getString("UserLanguage", "unchanged"));
        setContentView(R.layout.act_main);

        // Registers for connectivity callbacks delivered to networkAvailableChanged. onDestroy
        // removes the registration.
        TallerexNetworkStateReceiver.addListener(this);
        TallerexFacebookLogger.initFb(getApplicationContext(), getApiClient());
        drawerLayout = (BackEnabledDrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setScrimColor(getResources().getColor(R.color.scrim));
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        drawer = findViewById(R.id.left_drawer);

        findViewById(R.id.drawer_button).setOnClickListener(this);
        findViewById(R.id.nav_up_button).setOnClickListener(this);
        findViewById(R.id.bar_credit_plus).setOnClickListener(this);
        findViewById(R.id.policy_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openPrivacyLink();
            }
        });
        mTabsContainer = findViewById(R.id.tab_container);

        barBalance = findViewById(R.id.bar_balance_view);
        barBalanceText = (TextView) findViewById(R.id.bar_balance_text);
        barBalanceProgress = findViewById(R.id.bar_balance_progress);

        badge = (TextView) findViewById(R.id.badge_menu_tv);

        maskView = findViewById(R.id.mask_view);
        // The full-screen mask absorbs taps during a tour. In a sequence that still has steps the
        // tap advances it; otherwise, and after any exception from the tour library, the tour is
        // cleaned up and the mask hidden. onBackPressed repeats the same logic.
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingTour) {
                    try {
                        if (currentSequence != null) {
                            if (currentSequence.mCurrentSequence < currentSequence
                                    .getTourGuideArray().length) {
                                mTutorialHandler.next();
                            } else {
                                mTutorialHandler.cleanUp();
                                currentSequence = null;
                                isShowingTour = false;
                                maskView.setVisibility(View.GONE);
                            }
                        } else {
                            mTutorialHandler.cleanUp();
                            currentSequence = null;
                            isShowingTour = false;
                            maskView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        currentSequence = null;
                        mTutorialHandler.cleanUp();
                        isShowingTour = false;
                        maskView.setVisibility(View.GONE);
                    }
                } else
                    maskView.setVisibility(View.GONE);
            }
        });


        // Stores a flag asking for the DID-country list to be refreshed on every start of this
        // activity. Code elsewhere reads and clears it.
        Prefs.save("PREFS_NEED_UPDATE_DID_COUNTRY", true);

        callTypeManager = new CallTypeManager();
        callTypeManager.setMainActivity(this);

        // Defaults to true when the launching intent does not carry the extra.
        mNeedCheckDebugAlert = getIntent().getBooleanExtra("ARG_NEED_DEBUG_ALERT_CHECK", true);
        mPushManager = new GcmManager(this);
        // Push registration starts here. logOut stops it, and onDestroy destroys the manager.
        mPushManager.startPush();
        cliManager = new CLIManager(this);

        menuController = new MenuController(this, drawer);
        balanceDelegate = new BalanceDelegate(this);

        // The menu controller receives both back-key and drawer open/close events from the custom
        // drawer layout.
        drawerLayout.setBackKeyListener(menuController);
        drawerLayout.setDrawerListener(menuController);

        SMSManager.setActivity(this);

        isExit = false;

        // A failure while sending install-campaign data is only logged, so activity setup
        // continues.
        try {
            sendCampaignInfo();
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "failed sendCampaignInfo: " + e.getMessage());
        }

        // With force false, this may show the location permission request instead of starting the
        // tracking service.
        startLocation(false);
        setWindowBG(true);
        UiUtils.setKeyboardVisibilityListener(this, this);
    }

    /**
     * Opens the privacy page URL from the stored AppParams row in a viewer. Nothing happens when
     * no row has been saved yet.
     */
    private void openPrivacyLink() {
        AppParams params = Select.from(AppParams.class).fetchSingle();
        if (params != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(params.getPrivacyPageURL())));
        }
    }

    /**
     * Called from onNewIntent. A push with no explicit type is treated as "SMS". An SMS push with
     * data jumps straight into its conversation without a dialog; every other case goes to
     * onPushReceived, which shows a dialog.
     */
    private void checkReceivedPush(Intent intent) {
        Bundle b = intent.getExtras();
        if (b != null && b.containsKey("ARG_PUSH")) {
            PushItem data = (PushItem) b.getSerializable("ARG_PUSH");
            String pushType;
            if (b.containsKey("INTENT_ARG_PUSH_TYPE")) {
                pushType = b.getString("INTENT_ARG_PUSH_TYPE");
            } else
                pushType = "SMS";
            if (pushType != null && pushType.equalsIgnoreCase("sms") && data != null) {
                TallerexLogger.log(TAG, TAG, "checkReceivedPush data: " + data.getPackageRegistrationId() + " " + data.getSmsFrom());
                openConversation(data.getSmsFrom(), data.getPackageRegistrationId());
                return;
            }
            onPushReceived(data, pushType);
        }
    }

    /**
     * Runs on every onStart. Both requests use code 911, and onRequestPermissionsResult answers
     * that code by calling startLocation(true) whatever the user chose.
     */
    private void requestPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NOTIFICATION_POLICY);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 911);
        }
        // The broad request is made when any one of the checked permissions is missing, so on a
        // device missing a single one the full list is requested again at every start.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_PHONE_NUMBERS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CALL_PHONE}, 911);
        }
    }

    private void initTourGuide() {
        mTutorialHandler = TourGuide.init(this);
    }

    /**
     * Creates the TourGuide lazily on first use. showSingle and showShow later replace this
     * instance with their own.
     */
    public TourGuide getTourGuide() {
        if (mTutorialHandler == null)
            initTourGuide();
        return mTutorialHandler;
    }

    public View getDrawerButton() {
        return findViewById(R.id.drawer_button);
    }

    /**
     * Handles intents delivered while the activity already exists. setIntent is not called, so
     * getIntent() in onResume and setBadge still returns the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkReceivedPush(intent);
        renameNewNumber(intent);
    }

    /**
     * Runs when the intent carries the ID of a newly purchased package. It refreshes the balance
     * so the new package is in user info, finds the package by registration ID (ignoring case),
     * and opens ForwardFragment if the package has no free-text value yet.
     */
    private void renameNewNumber(Intent intent) {
        String newPid = intent.getStringExtra("PREFS_PURCHASED_PACK_ID");
        if (newPid != null && !newPid.isEmpty()) {
            showTransparrentDialog();
            balanceDelegate.refreshBalance(new Runnable() {
                @Override
                public void run() {
                    hideTransparrentDialog();
                    Package p = null;

                    if (getUserInfo().getPackages().size() > 0) {
                        for (Package pack : getUserInfo().getPackages())
                            if (pack.getPackageRegistrationID().equalsIgnoreCase(newPid)) {
                                p = pack;
                                break;
                            }
                    }
                    if (p != null && (p.getFreeText() == null || p.getFreeText().isEmpty()))
                        pushFragments(new ForwardFragment(), true, true);
                }
            });
        }
    }

    public void refreshBadge() {
        runOnUiThread(setBadge);
    }

    /**
     * Also writes the "V name (code)" label into the menu. It returns true when the installed
     * version code is greater than the stored PREF_VERSION. On a first run the stored value
     * defaults to 0, so any real version code returns true, and a failed package lookup also
     * returns true.
     */
    private boolean versionChanged() {
        try {
            // Retrieve the current version code from package manager
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            String verName = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName;
            // Get the pref variable that we've kept to track the version code
            int lastVersion = Prefs.getInt("PREF_VERSION", 0);
            TextView verTV = (TextView) findViewById(R.id.version_tv);
            verTV.setText("V " + verName + " (" + versionCode + ")");
            return versionCode > lastVersion;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Removes subscription rows with status 0 and stores the current version code. The next
     * versionChanged() call therefore returns false until the app is updated.
     */
    private void onVersionChanged() {
        Delete.from(SubscriptionItem.class).where("status=0").execute();
        try {
            Prefs.save("PREF_VERSION", getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracking starts when any one of fine, coarse or background location is granted. When none is
     * granted, fine and coarse are requested unless force is true. The permission result handler
     * passes true, which stops a denial from triggering the request again in a loop.
     */
    private void startLocation(boolean force) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!force)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 911);
        } else {
            Intent i = new Intent(this, UserLocationService.class);
            i.putExtra("CMD", Constants.CMD_START_TRACK);
            startService(i);
        }
    }

    /**
     * Either the GPS provider or the network provider counts as enabled. As a side effect the
     * menu's location error marker is updated to match.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (menuController != null)
            menuController.setLocationError(!enabled);
        return enabled;
    }

    private void showRoamingAlertPassive() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(R.string.alert_roaming);
            dlg.setPositiveButton(R.string.ok, null);
            dlg.show();
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "failed creating dialog: " + e.getMessage());
        }
    }

    /**
     * Updates the roaming marker in the menu, then shows the no-location dialog when neither
     * provider is on.
     */
    public void checkLocation() {
        if (menuController != null)
            menuController.setRoamingError(PhoneUtils.isRoaming(this));
        if (!isGpsEnabled())
            showNoGpsAlert();
    }

    /**
     * The settings button opens the system location settings; cancel just closes the dialog.
     * Failures to build or show the dialog are logged rather than thrown.
     */
    private void showNoGpsAlert() {
        try {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.alert_nogps_title);
            dlg.setMessage(getResources().getString(R.string.alert_nogps_body));
            dlg.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            dlg.setNegativeButton(R.string.cancel_lower, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dlg.show();
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "failed creating dialog: " + e.getMessage());
        }
    }

    /**
     * Created on first access. onDestroy calls getSupportInfoManager().destroy(), so an instance
     * always exists by then.
     */
    public SupportInfoManager getSupportInfoManager() {
        if (mSupportInfoManager == null)
            mSupportInfoManager = new SupportInfoManager(this);
        return mSupportInfoManager;
    }

    public boolean isNeedCheckDebugAlert() {
        return mNeedCheckDebugAlert;
    }

    public void setNeedCheckDebugAlert(boolean needCheckDebugAlert) {
        mNeedCheckDebugAlert = needCheckDebugAlert;
    }

    /**
     * Sends the stored install-campaign data once. PREFS_CAMPAIGN_TRACKED is saved only in
     * onSuccess, so after a failure the next onCreate tries again. A status of "Organic" gives
     * media "Organic", "Non-Organic" gives the media source, and any other status leaves it empty.
     */
    private void sendCampaignInfo() {
        if (!Prefs.getBoolean("PREFS_CAMPAIGN_TRACKED")) {
            AppsFCampaignInfo campaign = Select.from(AppsFCampaignInfo.class).fetchSingle();
            if (campaign != null) {
                String media = "", companyName = "", adSource = "";

                if (campaign.getAf_status().equalsIgnoreCase("Organic")) {
                    media = "Organic";
                } else if (campaign.getAf_status().equalsIgnoreCase("Non-Organic")) {
                    media = campaign.getMedia_source();
                }

                // For Facebook installs the ad source joins the ad group and ad set names with a
                // dash, so "A" and "B" give "A-B". Other installs use the af_sub1 field.
                if (campaign.getIs_fb().equalsIgnoreCase("true")) {
                    adSource = campaign.getAdgroup_name() + "-" + campaign.getAdset_name();
                } else {
                    adSource = campaign.getAf_sub1();
                }

                companyName = campaign.getCampaign();

                boolean internet = NetUtils.isNetworkAvailable(this);
                TallerexLogger.log(null, "Api", "Internet connection: " + internet + " " + "Before InsertUserMarketingData");

                getApiClient().sendInstallCampain(getUserInfo().getUserName(), media, adSource, companyName, "", "", "", new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        Prefs.save("PREFS_CAMPAIGN_TRACKED", true);
                        TallerexLogger.log(null, "Api", "InsertUserMarketingData Response success: " + content);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        TallerexLogger.log(null, "Api", "InsertUserMarketingData Response fail: " + content);
                    }
                });
            }

        }
    }

    public AnaliticsManager getAnaliticsManager() {
        return ((App) getApplication()).getAnaliticsManager();
    }

    /**
     * The back press is handled in priority order: an active tour; the resumed top fragment if it
     * consumes the press; an open drawer, closed unless the menu consumes the press; the top
     * main-layer fragment. When a fragment does not consume the press, the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        if (isShowingTour) {
            try {
                if (currentSequence != null) {
                    if (currentSequence.mCurrentSequence < currentSequence
                            .getTourGuideArray().length) {
                        mTutorialHandler.next();
                    } else {
                        mTutorialHandler.cleanUp();
                        currentSequence = null;
                        isShowingTour = false;
                        maskView.setVisibility(View.GONE);
                    }
                } else {
                    mTutorialHandler.cleanUp();
                    currentSequence = null;
                    isShowingTour = false;
                    maskView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                currentSequence = null;
                mTutorialHandler.cleanUp();
                isShowingTour = false;
                maskView.setVisibility(View.GONE);
            }
            return;
        } else if (getTopFragment() != null && getTopFragment().isResumed()) {
            if (getTopFragment().onBackPressed()) return;
        } else if (drawerLayout.isDrawerOpen(drawer)) {
            if (menuController.onBackPressed()) return;
            closeMenu();
            return;
        } else {
            if (getTopMainFragment().onBackPressed()) return;
        }
        super.onBackPressed();
    }

    /**
     * Skipped entirely while offline. On a successful parse the stored AppParams row is replaced,
     * the update-needed flag is cleared, and both ApiClient and TallerexConstants switch to the
     * returned production API base URL. A parse failure is logged and keeps the previous row.
     */
    private void updateAppsParams() {
        boolean internet = NetUtils.isNetworkAvailable(MainActivity.this);
        TallerexLogger.log(null, "Api", "Internet connection: " + internet + " " + "Before GetApplicationParams");
        if (!internet)
            return;
        getApiClient().getAppParams(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                try {
                    TallerexLogger.log(null, "Api", "GetApplicationParams Response success: " + content);
                    AppParams params = ObjParser.parseAppParams(content);
                    if (params != null) {
                        Delete.from(AppParams.class).execute();
                        params.save();
                        Prefs.save("PREFS_NEED_UPDATE_APP_PARAMS", false);
                        ApiClient.initApiUrls(params.getAPI_PROD_TallerexURL());
                        TallerexConstants.initApiUrls(params.getAPI_PROD_TallerexURL());
                    }
                } catch (Exception e) {
                    TallerexLogger.log(null, "Api", "GetApplicationParams parsing failed: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                TallerexLogger.log(null, "Api", "GetApplicationParams Response fail: " + content);
            }
        });
    }

    /**
     * The user info reports an override type string, and only "1" counts as overridden.
     */
    public boolean isAccessNumberOverriden() {
        return getUserInfo().getAccessNumberOverrideType().equalsIgnoreCase("1");
    }

    /**
     * Compares the ISO3 country saved by onPostCreate or onActivityResult with the ISO3 country of
     * the current access number, ignoring case. For example, "DEU" and "deu" count as local.
     */
    public boolean isAccessNumberLocal() {
        String lastISO = Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO");
        String currentAccessNumberCountry = AccessNumberManager
                .getCurrentAccessCountryISO3(this);
        return lastISO.equalsIgnoreCase(currentAccessNumberCountry);
    }

    public void showCallBackDialog(final AuthNumberSelectionCallback callback) {
        showCallBackDialog(callback, null);
    }

    /**
     * Shown when a call needs an authenticated number that is not set. The positive button opens
     * SetAuthNumberFragment in call-back or normal mode according to PREFS_CALL_BACK, and passes
     * the caller's callback through so the flow can resume once a number is set.
     */
    public void showCallBackDialog(final AuthNumberSelectionCallback callback, DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.alert_nogps_title);
        dlg.setMessage(getResources().getString(R.string.call_type_no_number));
        dlg.setPositiveButton(getResources().getString(R.string.call_type_set_number),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SetAuthNumberFragment set = new SetAuthNumberFragment();
                        set.setSetCallBack(Prefs.getBoolean("PREFS_CALL_BACK", false));
                        set.setAuthNumberSelectionCallback(callback);
                        openFragment(set);
                    }
                });
        dlg.setNegativeButton(R.string.cancel_lower, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (onCancel != null)
            dlg.setOnCancelListener(onCancel);
        dlg.show();
    }

    /**
     * Queues one tour step and does not show it; playLater holds it until showShow runs. Its
     * overlay click handler reads currentSequence, so it depends on showShow having built the
     * sequence before the step appears. The tooltip fades in over 1000 ms above or below the
     * anchor.
     */
    public void addTour(int res, View anchor, boolean circle, boolean top) {
        Animation enterAnimation = new AlphaAnimation(0f, 1f);
        enterAnimation.setDuration(1000);
        enterAnimation.setFillAfter(true);
        enterAnimation.setInterpolator(new DecelerateInterpolator());
        TourGuide tutorialHandler = TourGuide.init(this).setToolTip(
                new ToolTip().setEnterAnimation(enterAnimation).
                        setGravity(top ? Gravity.TOP : Gravity.BOTTOM)
                        .setTitle(getString(res))
                        .setDescription(null)
                        .setBackgroundColor(this.getResources().getColor(R.color.blue_new))).setOverlay(
                new Overlay().disableClick(true).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentSequence.mCurrentSequence < currentSequence
                                .getTourGuideArray().length) {
                            mTutorialHandler.next();
                        } else {
                            mTutorialHandler.cleanUp();
                            currentSequence = null;
                            isShowingTour = false;
                            maskView.setVisibility(View.GONE);
                        }
                    }
                }).setStyle(circle ? Overlay.Style.Circle : Overlay.Style.Rectangle).setBackgroundColor(this.getResources().getColor(R.color.showcase_veil))).playLater(anchor);
        tours.add(tutorialHandler);
    }

    /**
     * Exceptions from the tour library are ignored so callers can clear tours at any time.
     */
    public void clearTours() {
        try {
            if (mTutorialHandler != null) mTutorialHandler.cleanUp();
            if (tours != null) tours.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Shows one tooltip outside any sequence. currentSequence is set to null so mask taps and back
     * presses take the cleanup branch. Any previous handler is cleaned up first, so at most one
     * tour overlay is active.
     */
    public void showSingle(int res, View anchor, boolean circle, boolean top) {
        if (mTutorialHandler != null)
            try {
                mTutorialHandler.cleanUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        currentSequence = null;
        try {
            mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click);
            maskView.setVisibility(View.VISIBLE);
            Animation enterAnimation = new AlphaAnimation(0f, 1f);
            enterAnimation.setDuration(1000);
            enterAnimation.setFillAfter(true);
            enterAnimation.setInterpolator(new DecelerateInterpolator());
            isShowingTour = true;
            mTutorialHandler.setToolTip(
                    new ToolTip().setEnterAnimation(enterAnimation).
                            setGravity(top ? Gravity.TOP : Gravity.BOTTOM)
                            .setTitle(getString(res))
                            .setDescription(null)
                            .setBackgroundColor(this.getResources().getColor(R.color.blue_new))).setOverlay(
                    new Overlay().disableClick(true).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTutorialHandler.cleanUp();
                            isShowingTour = false;
                            maskView.setVisibility(View.GONE);
                        }
                    }).setStyle(circle ? Overlay.Style.Circle : Overlay.Style.Rectangle).setBackgroundColor(this.getResources().getColor(R.color.showcase_veil))).playOn(anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the queued steps into one sequence that advances through the overlay listener.
     * mTutorialHandler becomes the sequence player that mask and back handlers call next() on. The
     * queue is then emptied, so the next screen starts a fresh list; with nothing queued the
     * method returns after cleanup.
     */
    public void showShow() {
        if (mTutorialHandler != null) {
            mTutorialHandler.cleanUp();
        }

        if (tours == null || tours.isEmpty()) return;

        int i = 0;
        TourGuide[] g = new TourGuide[tours.size()];
        for (TourGuide t : tours)
            g[i++] = t;
        currentSequence = new Sequence.SequenceBuilder().add(g).
                setContinueMethod(Sequence.ContinueMethod.OverlayListener).build();
        isShowingTour = true;
        maskView.setVisibility(View.VISIBLE);
        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click);
        mTutorialHandler.playInSequence(currentSequence);
        tours.clear();
    }

    /**
     * Permissions are requested here, so they are asked for again each time the activity becomes
     * visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        requestPermissions();
    }

    /**
     * setResumedAndAlive(true) also reports the current network state to the fragments. The debug
     * check and the params refresh run only when the check flag is set and the app is reported as
     * returning from the background. The transition timer is stopped here and started again in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setResumedAndAlive(true);
        TallerexFacebookLogger.fbOnResume();
        Prefs.save("PREFS_APP_IS_LAUNCHED", true);
        if (versionChanged())
            onVersionChanged();
        if (!isNeedCheckDebugAlert())
            restoreCheckDebugAlertFlag();
        else {
            if (((App) getApplication()).isInBackground()) {
                DebugManager.checkForDebugAlert(this);
                updateAppsParams();
                CallManagerService.hidePopup(this);
            }
        }
        ((App) getApplication()).stopActivityTransitionTimer();
        // The SIM check needs READ_PHONE_STATE, so it is skipped until that permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
            checkSimChange();
        InOutCallReceiver.setCbpuIface(this);

        // toDays truncates, so ">1" means at least two whole days since the stored timestamp. For
        // example, 47 hours gives 1 and no re-init, while 48 hours gives 2 and re-initialises the
        // event logger.
        long lastEmail = Prefs.getLong("PREFS_EVENTS_TIMESTAMP", 0);
        if (TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - lastEmail) > 1) {
            TallerexFacebookLogger.initFb(getApplicationContext(), getApiClient());
        }

        // Refreshes the account's default caller ID on every resume. A response without an
        // "OverrideNumber" key throws JSONException, which is logged, and the previously stored
        // value stays.
        if (getUserInfo() != null) {
            getApiClient().getAccountCallerId(getUserInfo().getAccountId(),
                    new AsyncHttpResponseHandler() {
                        public void onSuccess(int statusCode, String content) {
                            super.onSuccess(statusCode, content);
                            TallerexLogger.log(null, "Api", "GetAccountCallerId Response success: " + content);
                            try {
                                JSONObject json = new JSONObject(content);
                                Prefs.save("PREFS_DEFAULT_CALLER_ID", json.getString("OverrideNumber"));
                            } catch (Exception e) {
                                TallerexLogger.log(TAG, TAG, "failed parsing json: " + e.getMessage());
                            }
                        }

                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            TallerexLogger.log(null, "Api", "GetAccountCallerId Response fail: " + content);
                        }
                    });
        }
        // Checked on every resume because the launch intent keeps its extras, so the package check
        // repeats while PREFS_PURCHASED_PACK_ID is present.
        renameNewNumber(getIntent());
        // Clears every notification the app has posted once the user is in the main screen.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nMgr != null)
            nMgr.cancelAll();
    }

    /**
     * Code 100 runs the SIM check only when the first result is granted; an empty result array
     * means the request was cancelled. Code 911 calls startLocation(true) whatever the outcome,
     * and force true stops it from requesting again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSimChange();
                }
                break;
            case 911:
                startLocation(true);
                break;
        }
    }

    /**
     * Compares the stored SIM serial with the current one. On a first run the stored value is "",
     * so a change is detected but no reset happens, and the auth lookup is also skipped that time
     * because simChanged is true. If the current serial is null, nothing is saved or checked.
     */
    private void checkSimChange() {
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String simSerial = Prefs.getString("PREFS_LAST_SIM_SERIAL", "");
            String newSimSerial = null;
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return;
            if (mTelephonyManager != null)
                newSimSerial = mTelephonyManager.getSimSerialNumber();
            if (newSimSerial != null) {
                boolean simChanged = !simSerial.equalsIgnoreCase(newSimSerial);
                // A real SIM swap (a known old serial that differs from the new one) drops the
                // verified phone, resets the authenticated number, marks it for re-checking and
                // asks the user about the new country.
                if (!simSerial.isEmpty() && simChanged) {
                    Prefs.save("PREFS_VERIFICATION_PHONE", "");
                    AuthNumberManager.resetAuthNumber("sim change", getApiClient());
                    AuthNumberManager.setCheckAuth(true);
                    alertNewCountry();
                }

                checkLocation();
                Prefs.save("PREFS_LAST_SIM_SERIAL", newSimSerial);
                // The server lookup runs only when the SIM is unchanged, a check is pending and no
                // authenticated number is stored locally.
                if (!simChanged && AuthNumberManager.needAuthCheck() && AuthNumberManager.isAuthNumberEmpty())
                    getApiClient().getAuthCallerID(new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String content) {
                            TallerexLogger.log(null, "Api", "GetAuthenticatedCallerId Response success: " + content);
                            try {
                                JSONObject json = new JSONObject(content);
                                String did = json.getString("CallerID");
                                String iso3 = json.getString("Iso3");
                                // The number is accepted unless it is empty or one of the server's
                                // "no callerid" or "no cli" markers (any case). Otherwise the
                                // check stays pending for the next resume.
                                if (did != null && !did.equalsIgnoreCase("")
                                        && !did.equalsIgnoreCase("no callerid")
                                        && !did.equalsIgnoreCase("no cli"))
                                    AuthNumberManager.setAuthNumber(iso3, did, false, false, false,
                                            getApiClient());
                                else
                                    AuthNumberManager.setCheckAuth(true);
                            } catch (Exception e) {
                                AuthNumberManager.setCheckAuth(true);
                                // A response that cannot be parsed goes through onFailure, which
                                // logs it and also keeps the auth check pending.
                                onFailure(e, "COULD NOT CONVERT TO JSONOBJECT");
                            }
                            super.onSuccess(content);
                        }
                        @Override
                        public void onFailure(Throwable error, String content) {
                            error.printStackTrace();
                            TallerexLogger.log(null, "Api", "GetAuthenticatedCallerId Response fail: " + content);
                            AuthNumberManager.setCheckAuth(true);
                            super.onFailure(error, content);
                        }

                    }, false);
            }
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "checkSimChange: " + e.getMessage());
        }
    }

    /**
     * Returns the balance text view itself, not the container that setBarTitle shows and hides.
     */
    public View getBarBalanceView() {
        return barBalanceText;
    }

    /**
     * Fetches messages for each SMS-capable package using the DID of its first product. The same
     * runnable is passed on each call, so it can run once per package.
     */
    private void getAllSMS(Runnable r) {

        for (Package p : getUserInfo().getPackages()) {
            if (p.getIsSmsSupported()) {
                SMSManager.getAllSMSMessages(p.getProduct().get(0).getDID(), r);
            }
        }
    }

    private void getLatestSMS(Runnable r) {
        for (Package p : getUserInfo().getPackages()) {
            if (p.getIsSmsSupported()) {
                SMSManager.getLatestSMSMessages(p.getProduct().get(0).getDID(), r);
            }
        }
    }

    /**
     * Shows the loading state: the spinner appears and the old balance text is dimmed to half
     * opacity until setBarBalance restores it.
     */
    private void updateBarBalance() {
        barBalanceProgress.setVisibility(View.VISIBLE);
        barBalanceText.setAlpha(0.5f);
    }

    private void setBarBalance() {
        barBalanceProgress.setVisibility(View.INVISIBLE);
        barBalanceText.setAlpha(1f);
        barBalanceText.setText(getBalanceDelegate().getBalance());
    }

    /**
     * Waits one second on a background thread and then sets the flag on the main thread. A resume
     * within that second still skips the debug and params check.
     */
    private void restoreCheckDebugAlertFlag() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    TallerexLogger.log(TAG, TAG, "delay interrupted: " + e.getMessage());
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                setNeedCheckDebugAlert(true);
            }
        }.execute();
    }

    public void setActivePack(Package pack) {
        mActivePackage = pack;
    }

    /**
     * Fifteen or more packages count as the limit; 14 does not.
     */
    public boolean isNumberLimit() {
        List<Package> packs = getUserInfo().getPackages();
        if (packs != null && packs.size() > 14) return true;
        return false;
    }

    /**
     * A package counts as usable unless its status is "canceled" (any case). With no stored ID,
     * the first usable package is chosen and its ID saved. With a stored ID that matches a usable
     * package, that package is used. If the stored package is canceled or missing, the first
     * usable one replaces it and its ID is saved. An empty list or all-canceled packages give
     * null.
     */
    public Package getActivePack() {
        if (mActivePackage == null) {
            String pid = Prefs.getString("PREFS_ACTIVE_PACKAGE_ID");
            List<Package> packs = getUserInfo().getPackages();
            if (packs != null && packs.size() > 0) {
                if (pid.equals("")) {
                    for (Package p : packs) {
                        if (!p.getStatus().equalsIgnoreCase("canceled") || p.getStatus().equalsIgnoreCase("enable")) {
                            mActivePackage = p;
                            Prefs.save("PREFS_ACTIVE_PACKAGE_ID", mActivePackage.getPackageRegistrationID());
                            break;
                        }
                    }
                } else {
                    for (Package p : packs) {
                        if (p.getPackageRegistrationID().equals(pid)) {
                            if (!p.getStatus().equalsIgnoreCase("canceled") || p.getStatus().equalsIgnoreCase("enable")) {
                                mActivePackage = p;
                                return mActivePackage;
                            }
                        }
                    }
                    if (mActivePackage == null) {
                        for (Package p : packs) {
                            if (!p.getStatus().equalsIgnoreCase("canceled") || p.getStatus().equalsIgnoreCase("enable")) {
                                mActivePackage = p;
                                Prefs.save("PREFS_ACTIVE_PACKAGE_ID", mActivePackage.getPackageRegistrationID());
                                break;
                            }
                        }

                    }
                }
            }
        }

        return mActivePackage;
    }

    public void addPhoneNumber() {
        Intent i = new Intent(this, BuyNumberActivity.class);
        i.putExtra("FROM_ONBOARDING", false);
        startActivity(i);
    }

    /**
     * Created on first access and reused afterwards.
     */
    public CallManager getCallManager() {
        if (mCallManager == null)
            mCallManager = new CallManager(this);
        return mCallManager;
    }

    /**
     * Loads phone contacts into the local PhoneContactItem table on a background task. Listeners
     * hear "onContactSyncStart" and "onContactSyncEnd" through LocalBroadcastManager, and the end
     * signal is also sent if the task is cancelled.
     */
    public void startAllContactUpdater(final Runnable completeNofify, final boolean force) {
        AsyncTask<Void, Void, Void> assynk = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("onContactSyncStart"));
                setIsLoadingContacts(true);
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                setIsLoadingContacts(false);
                needLoadContacts = false;
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("onContactSyncEnd"));
            }

            protected void onCancelled() {
                super.onCancelled();
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("onContactSyncEnd"));
                setIsLoadingContacts(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                Cursor phones = null;
                try {
                    if (isExit)
                        return null;
                    // Only rows that have a phone number are read, sorted by display name. A query
                    // failure is swallowed and leaves phones null, so nothing is saved.
                    phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.HAS_PHONE_NUMBER + "=1", null, Phone.DISPLAY_NAME);
                } catch (Exception e) {
                }

                List<PhoneContactItem> contacts = new ArrayList<>();
                if (phones != null) {
                    try {
                        String prev = "";
                        int nameIdx = phones.getColumnIndex(Phone.DISPLAY_NAME);
                        int idIdx = phones.getColumnIndex(Data._ID);
                        int contactIdIdx = phones.getColumnIndex(Data.CONTACT_ID);
                        int photoIdx = phones.getColumnIndex(Data.PHOTO_ID);
                        // The loop stops as soon as the activity exits or is finishing, which
                        // keeps a destroyed activity from holding the cursor.
                        while (phones.moveToNext() && !MainActivity.this.isExit && !MainActivity.this.isFinishing()) {
                            String name = phones.getString(nameIdx);
                            String contactId = phones.getString(contactIdIdx);
                            long localId = phones.getLong(idIdx);
                            // prev holds the contact ID of the last item added, so directly
                            // following rows for that same contact are skipped. Contacts already
                            // in the table are not added again.
                            if (!prev.equals(contactId)) {
                                if (Select.from(PhoneContactItem.class).where("contact_id=\"" + contactId + "\"").count() == 0) {
                                    String contactPhoto_id = phones.getString(photoIdx);
                                    PhoneContactItem item = new PhoneContactItem();
                                    item.setName(name);
                                    item.setContact_id(localId);
                                    item.setContact_photo_id(Long.parseLong(contactId));
                                    if (contactPhoto_id != null) {
                                        item.setHasPhoto(true);
                                    }
                                    contacts.add(item);
                                    prev = contactId;
                                }
                            }
                        }
                        phones.close();
                        // The completion callback runs on the background thread and before the
                        // save in the finally block. Callers that touch views must post to the UI
                        // thread.
                        if (completeNofify != null) completeNofify.run();
                    } catch (Exception e) {
                        TallerexLogger.log(TAG, TAG, "failed getting contacts: " + e.getMessage());
                    } finally {
                        // When new items were collected, the whole table is cleared and the
                        // collected items are saved. The list is then emptied even if saving
                        // failed.
                        if (!contacts.isEmpty()) {
                            try {
                                Delete.from(PhoneContactItem.class).execute();
                                for (PhoneContactItem item : contacts)
                                    item.save();
                            } catch (Exception e) {
                                TallerexLogger.log(TAG, TAG, "failed update contacts: " + e.getMessage());
                            } finally {
                                contacts.clear();
                            }
                        }
                    }
                } else if (!contacts.isEmpty()) {
                    try {
                        Delete.from(PhoneContactItem.class).execute();
                        for (PhoneContactItem item : contacts)
                            item.save();
                    } catch (Exception e) {
                        TallerexLogger.log(TAG, TAG, "failed update contacts: " + e.getMessage());
                    } finally {
                        contacts.clear();
                    }
                }
                setIsLoadingContacts(true);
                return null;
            }

        };
        // needLoadContacts becomes false after the first completed run, so later calls without
        // force start no task. For example, a second call with force false returns without
        // loading.
        if (force || needLoadContacts) assynk.execute();
    }

    /**
     * Loads user info lazily with getFullInfo(false). onPostCreate replaces it with a
     * getFullInfo(true) load, and setUserInfo lets other code replace it.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo == null) {
            this.mUserInfo = UserInfo.getFullInfo(false);
        }
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    /**
     * Stops push delivery, wipes stored preferences but keeps the first-launch flag, clears the
     * "TallerexPrefsFile" preferences, and opens the tutorial screen. It then deletes the
     * account's local tables before finishing, so a later login starts from empty data.
     */
    public void logOut() {
        if (mPushManager != null)
            mPushManager.stopPush();

        boolean isFirstLaunch = Prefs.getBoolean("PREFS_FIRST_LAUNCH");
        Prefs.clearPrefs();
        Prefs.save("PREFS_FIRST_LAUNCH", isFirstLaunch);

        SharedPreferences sp = getSharedPreferences("TallerexPrefsFile", Context.MODE_PRIVATE);
        Editor spe = sp.edit();
        spe.clear();
        spe.commit();
        Intent i = new Intent(this, TutorialActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        Delete.from(UserInfo.class).execute();
        Delete.from(Product.class).execute();
        Delete.from(Package.class).execute();
        Delete.from(PriceLevel.class).execute();
        Delete.from(VoiceMailFeature.class).execute();
        Delete.from(Call.class).execute();
        Delete.from(SMSMessage.class).execute();
        finish();
    }

    /**
     * Clears the app params, the account tables, the country and subscription caches, the access
     * countries and the messages, then reloads the user info. On failure the generic server error
     * dialog appears; on success the activity finishes and LaunchActivity starts so everything is
     * rebuilt.
     */
    public void purgeData() {
        showTransparrentDialog();
        Delete.from(AppParams.class).execute();
        Delete.from(UserInfo.class).execute();
        Delete.from(Product.class).execute();
        Delete.from(Package.class).execute();
        Delete.from(PriceLevel.class).execute();
        Delete.from(VoiceMailFeature.class).execute();

        Delete.from(Country.class).execute();
        Delete.from(AccessCountry.class).execute();
        Delete.from(DidCountry.class).execute();
        Delete.from(SubLocation.class).execute();
        Delete.from(SubscriptionItem.class).execute();

        Delete.from(SMSMessage.class).execute();
        UserInfoManager.loadUserInfo((App) getApplication(),
                new Runnable() {
                    @Override
                    public void run() {
                        showFailAlert(null);
                    }

                },
                new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, LaunchActivity.class);
                        finish();
                        startActivity(intent);
                    }

                });
    }

    /**
     * Shown when no country can be found from GPS, the SIM or stored data. Choosing yes opens the
     * country list, and onActivityResult handles the SELECT_COUNTRY result.
     */
    private void alertSelectCountry() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent it = new Intent(MainActivity.this, TallerexCountriesListActivity.class);
                it.putExtra("ARG_BOOL", true);
                startActivityForResult(it, SELECT_COUNTRY);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.setMessage(R.string.alert_choose_not_recognize_location_content);
        builder.setTitle(R.string.alert_choose_not_recognize_location_title);
        builder.show();

    }

    /**
     * On yes, the temporary ISO and country values are cleared before ForwardFragment opens, so it
     * starts without a leftover choice.
     */
    private void alertNewCountry() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Prefs.save("PREFS_TEMP_ISO", "");
                Prefs.save("PREFS_TEMP_COUNTRY", "");
                pushFragments(new ForwardFragment(), true, true);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.setMessage(R.string.alert_new_country);
        builder.setTitle(R.string.alert_new_country_title);
        builder.show();
    }

    /**
     * A GPS country takes precedence over the SIM country. For example, a stored "US" with no GPS
     * country and SIM "DE" resets the auth number and saves "DE" with ISO3 "DEU". If all three
     * sources are empty, the thrown exception leads to alertSelectCountry; failures while parsing
     * the number or looking up the ISO3 code end up there too.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            String gpsISO = Prefs.getString("PREFS_GPS_ISO2");
            String phone = PhoneUtils.getPhoneNumber(this);
            String phoneISO = PhoneUtils.getCountryISO(this);

            String lastISO = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");

            if (phoneISO.length() == 0 && lastISO.length() == 0 && gpsISO.length() == 0) throw new Exception();

            if (gpsISO.length() == 0) {

                if (phoneISO.length() != 0) {
                    // An auth reset happens only when a previous country is stored and differs. On
                    // a first run lastISO is empty, so the values are just saved.
                    if (!lastISO.equalsIgnoreCase(phoneISO) && lastISO.length() != 0) {
                        AuthNumberManager.resetAuthNumber("country change", getApiClient());
                        AuthNumberManager.setCheckAuth(true);
                        try {
                            getActivePack().getProduct().get(0);
                        } catch (Exception e) {
                            TallerexLogger.log(TAG, TAG, "failed alerting of new country: " + e.getMessage());
                        }
                    }
                    Prefs.save("PREFS_LAST_SIM_COUNTRY_CODE", phoneISO);
                    Prefs.save("PREFS_LAST_SIM_PHONE", phone);
                    Prefs.save("PREFS_LAST_SIM_PHONE_PREFIX", PhoneUtils.parseNumber(phoneISO, phone).getCode());
                    Locale loc = new Locale("", phoneISO);
                    // Locale converts the two-letter code into the three-letter form that
                    // isAccessNumberLocal compares, such as "FR" to "FRA".
                    Prefs.save("PREFS_LAST_SIM_COUNTRY_ISO", loc.getISO3Country());
                    Prefs.save("PREFS_LAST_SIM_COUNTRY_NAME", loc.getCountry());
                }

            } else {
                if (!lastISO.equalsIgnoreCase(gpsISO) && lastISO.length() != 0) {
                    AuthNumberManager.resetAuthNumber("country change w gps", getApiClient());
                    AuthNumberManager.setCheckAuth(true);
                    try {
                        getActivePack().getProduct().get(0);
                    } catch (Exception e) {
                        TallerexLogger.log(TAG, TAG, "failed alerting of new country: " + e.getMessage());
                    }
                }
                Prefs.save("PREFS_LAST_SIM_COUNTRY_CODE", gpsISO);
                Prefs.save("PREFS_LAST_SIM_PHONE", phone);
                Prefs.save("PREFS_LAST_SIM_PHONE_PREFIX", PhoneUtils.parseNumber(gpsISO, phone).getCode());
                Locale loc = new Locale("", gpsISO);
                Prefs.save("PREFS_LAST_SIM_COUNTRY_ISO", loc.getISO3Country());
                Prefs.save("PREFS_LAST_SIM_COUNTRY_NAME", loc.getCountry());

            }
        } catch (Exception e) {
            alertSelectCountry();
        }
        // Reloads the full user info after the country step, replacing any lighter copy loaded
        // earlier through getUserInfo.
        mUserInfo = UserInfo.getFullInfo(true);
        updateAccessNumbers();
        menuController.showMainMenu();

        // The push type defaults to "regular". "chat" opens the chat or call action at once. "sms"
        // only sets needOpenSms, and the conversation opens after the next badge refresh.
        if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getString("INTENT_ARG_PUSH_TYPE", "regular")
                .equalsIgnoreCase("chat")) {
            openFragment(Constants.MENU_CHAT_OR_CALL);
        } else if (getIntent() != null && getIntent().getExtras() != null
                && getIntent().getExtras().getString("INTENT_ARG_PUSH_TYPE", "regular")
                .equalsIgnoreCase("sms")) {
            needOpenSms = true;
        }
    }

    /**
     * Access numbers are fetched only when none are stored; either way home() runs afterwards, but
     * only while coldstart is still true.
     */
    private void updateAccessNumbers() {
        showTransparrentDialog();
        List<AccessCountry> countries = Select.from(AccessCountry.class)
                .fetch();
        if (countries.size() == 0) {
            AccessNumberManager.updateAccessNumbers(getApiClient(),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (coldstart)
                                home();
                            hideTransparrentDialog();
                        }
                    });
        } else {
            hideTransparrentDialog();
            if (coldstart)
                home();
        }
    }

    /**
     * While offline, the balance error dialog is shown instead of the purchase screen.
     */
    public void openAddCredit() {
        if (checkConnection()) {
            getAnaliticsManager().trackEvent("Pressed Add Credit button", "", "");
            openFragment(new BuyCreditsFragment(), "credits");
        } else {
            showBalanceAlert(null);
        }
    }

    /**
     * Works on a copy of the package list so removals do not change the user info. A null package
     * or a package with no incoming-SMS feature stops the whole method. A package is kept if it
     * supports SMS with incoming enabled, or if stored messages from or to its first DID exist;
     * packages that throw while being read are kept too.
     */
    public void openSMSFragment() {
        List<Package> packs = new ArrayList<Package>(getUserInfo().getPackages());
        if (!isRetrievingUserData() && !packs.isEmpty()) {
            List<Package> toDelete = new ArrayList<>();
            for (Package p : packs) {
                if (p == null) return;
                try {
                    if (p.getIncomingSMSFeature() == null) return;
                    needOpenSms = false;

                    if (p.getIsSmsSupported() && p.getIncomingSMSFeature().getIsEnabled()) {
                        continue;
                    }
                    if (Select.from(SMSMessage.class).where("FromN=" + p.getProduct().get(0).getDID() + " OR ToN=" + p.getProduct().get(0).getDID()).count() != 0) {
                        continue;
                    }
                    toDelete.add(p);
                } catch (Exception e) {
                    // packages whose data cannot be read are kept in the list
                    continue;
                }
            }
            packs.removeAll(toDelete);
            // One remaining package opens its conversation list directly, several open the number
            // picker, and none opens nothing. For example, package A with SMS enabled and package
            // B with no SMS and no messages leaves only A.
            int c = packs.size();
            if (c != 0) {
                if (c == 1) {
                    BaseFragment f = new SMSConversationsListFragment();
                    Package p = packs.get(0);
                    if (p == null || !p.getIsSmsSupported() || p.getIncomingSMSFeature() == null)
                        return;
                    ((SMSConversationsListFragment) f).setPack(p);
                    openFragment(f, menuController.getMenuNameId(Constants.MENU_MESSAGES));
                } else {
                    openFragment(new SMSMyNumbersListFragment(),
                            menuController.getMenuNameId(Constants.MENU_MESSAGES));
                }
            }
        }

    }

    /**
     * Runs the action for a drawer menu item. Several items need a connection and show an offline
     * dialog instead. Unknown positions do nothing.
     */
    public void openFragment(Integer position) {
        switch (position) {
            case Constants.MENU_BILLING:
                openFragment(new BillingFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_PERSONAL:
                openFragment(new ProfileFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_OUTGOING:
                if (checkConnection())
                    openFragment(new CountryListFragment(),
                            menuController.getMenuNameId(position));
                else
                    showFailAlert(getString(R.string.error_connection_rates), null);
                break;
            case Constants.MENU_INCOMING:
                if (checkConnection()) {
                    addPhoneNumber();
                } else {
                    showFailAlert(getString(R.string.error_connection_rates), null);
                }
                break;
            // Reading the first product of the active package is used as a test: a null package or
            // an empty product list throws, and the user is offered to add a number instead.
            case Constants.MENU_SHARE_NUM:
                try {
                    getActivePack().getProduct().get(0);
                    ShareFragment frag = new ShareFragment();
                    openFragment(frag, menuController.getMenuNameId(position));
                } catch (Exception e) {
                    alertNoNumber();
                }
                break;
            case Constants.MENU_CHAT_OR_CALL:
                showOfflineActionAlert();
                break;
            case Constants.MENU_GET_FREE_CREDIT:
                openFragment(new AffiliateFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_CALLER_ID:
                if (checkConnection()) {
                    openFragment(new CallerSettingsFragment(), menuController.getMenuNameId(position));
                } else {
                    showCliAlert(null);
                }
                break;
            case Constants.MENU_ACCESS_NUM:
                openFragment(new AccessNumberFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_VOICEMAIL:
                if (checkConnection()) {
                    try {
                        getActivePack().getProduct().get(0);
                        openFragment(new VoiceDetailsFragment(), menuController.getMenuNameId(position));
                    } catch (Exception e) {
                        alertNoNumber();
                    }
                } else
                    showOfflineActionAlert();
                break;

            case Constants.MENU_AUTH:
                openFragment(new SetAuthNumberFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_LANG:
                openFragment(new LanguageFragment(), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_RELOAD:
                if (checkConnection()) {
                    showReloadPopup();
                } else {
                    showOfflineActionAlert();
                }
                break;
            case Constants.MENU_TUT:
                // Help pages come from the stored AppParams row with the current interface
                // language appended, such as "?lang=es". With no params row stored, nothing opens.
                AppParams params = Select.from(AppParams.class).fetchSingle();
                if (params != null) {
                    openWebActivity(params.getHowToPageUrl() + "?lang=" + getResources().getConfiguration().locale.getLanguage(),
                            getString(menuController.getMenuNameId(Constants.MENU_TUT)));
                }
                break;
            case Constants.MENU_FAQ:
                AppParams paramsFAQ = Select.from(AppParams.class).fetchSingle();
                if (paramsFAQ != null) {
                    openWebActivity(paramsFAQ.getHelpPageUrl() + "?lang=" + getResources().getConfiguration().locale.getLanguage(),
                            getString(menuController.getMenuNameId(Constants.MENU_FAQ)));
                }
                break;

            // These tutorial pages use fixed addresses, with the current interface language added
            // as the lang parameter.
            case Constants.MENU_TUT_INTNUM:
                openWebActivity("http://site.vendor.example/How_To_Get_International_Number/?lang=" + getResources().getConfiguration().locale.getLanguage(), getString(menuController.getMenuNameId(Constants.MENU_TUT_INTNUM)));
                break;
            case Constants.MENU_TUT_SECOND:
                openWebActivity("http://site.vendor.example/how_to_get_2nd_number/?lang=" + getResources().getConfiguration().locale.getLanguage(), getString(menuController.getMenuNameId(Constants.MENU_TUT_SECOND)));
                break;
            case Constants.MENU_TUT_RELOCATE:
                openWebActivity("http://site.vendor.example/How_To_Relocate_Your_Calls/?lang=" + getResources().getConfiguration().locale.getLanguage(), getString(menuController.getMenuNameId(Constants.MENU_TUT_RELOCATE)));
                break;
            case Constants.MENU_TUT_TRAVEL:
                openWebActivity("http://site.vendor.example/How_To_Travel_Without_Roaming_Charges/?lang=" + getResources().getConfiguration().locale.getLanguage(), getString(menuController.getMenuNameId(Constants.MENU_TUT_TRAVEL)));
                break;
            case Constants.MENU_TUT_INTCALL:
                openWebActivity("http://site.vendor.example/How_To_Make_International_Calls/?lang=" + getResources().getConfiguration().locale.getLanguage(), getString(menuController.getMenuNameId(Constants.MENU_TUT_INTCALL)));
                break;
            case Constants.MENU_SEND_EMAIL:
                if (checkConnection()) openSupport();
                else showOfflineActionAlert();
                break;
            // Marks every showcase tip as unseen and resets the dialer balance flag, so each
            // screen shows its tour again. homeWithReset then rebuilds the dial fragment so the
            // dial screen shows its tips too.
            case Constants.MENU_TUT_STEP:
                if (mTutorialHandler != null)
                    mTutorialHandler.cleanUp();
                if (tours != null) {
                    tours.clear();
                }
                Prefs.save("SHOWCASE_CALL_CONT_UNSEEN", true);
                Prefs.save("SHOWCASE_CALL_DIALER_UNSEEN", true);
                Prefs.save("SHOWCASE_CALL_HIST_UNSEEN", true);
                Prefs.save("SHOWCASE_DIALER_UNSEEN", true);
                Prefs.save("SHOWCASE_PRICE_DIALER_UNSEEN", true);
                Prefs.save("SHOWCASE_SMS_UNSEEN", true);
                Prefs.save("SHOWCASE_SMS_READ_UNSEEN", true);
                Prefs.save("SHOWCASE_SMS_NEW_UNSEEN", true);
                Prefs.save("SHOWCASE_SMS_CONT_UNSEEN", true);
                Prefs.save("SHOWCASE_SMS_TYPE_UNSEEN", true);
                Prefs.save("SHOWCASE_CALL_CONT_UNSEEN", true);
                Prefs.save("SHOWCASE_CALL_HIST_UNSEEN", true);
                Prefs.save("SHOWCASE_DIALER_BALANCE_UNSEEN", true);
                Prefs.save("SHOWCASE_DIALER_BALANCE_CALLED", false);

                homeWithReset();
                closeMenu();
                break;
            case Constants.MENU_TUT_VIDEOS:
                startVideoActivity();
                break;
            case Constants.MENU_ADD_NUM:
                openFragment(SubscriptionListFragment.createSubsListFragment(true), menuController.getMenuNameId(position));
                break;
            case Constants.MENU_MESSAGES:
                openSMSFragment();
                break;
            case Constants.MENU_DIAL:
                home();
                closeMenu();
                break;
            case Constants.MENU_ERROR_NETWORK:
                showInetAlert(null);
                break;
            case Constants.MENU_ERROR_ROAMING:
                showRoamingAlertPassive();
                break;
            case Constants.MENU_ERROR_LOCATION:
                showNoGpsAlert();
                break;

            case Constants.MENU_DEBUG:
                openFragment(new SupportInfoFragment(), menuController.getMenuNameId(position));
                break;
            default:
                break;

        }
    }

    /**
     * The FROM_ONBOARDING extra is false, telling the video screen it was opened from the menu.
     */
    public void startVideoActivity() {

        Intent i = new Intent(this, VideoActivity.class);
        i.putExtra("FROM_ONBOARDING", false);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Confirming runs purgeData, which wipes the local account data and restarts through
     * LaunchActivity.
     */
    private void showReloadPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        purgeData();
                    }
                });
        builder.setTitle(R.string.reload_attention);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setMessage(R.string.reload_user_data_desc);
        builder.show();
    }

    public void openWebActivity(String url, String title) {
        openWebActivity(url, title, true);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added to the intent. The extras pass the title, the URL and
     * whether the web screen shows its bar.
     */
    public void openWebActivity(String url, String title, boolean showBar) {
        Intent i = new Intent(MainActivity.this, WebActivity.class);
        i.putExtra("ARG_NAME", title);
        i.putExtra("ARG_OBJ", url);
        i.putExtra("ARG_BOOL", false);
        i.putExtra("bar", showBar);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void openFragment(BaseFragment frag, int resTitle) {
        openFragment(frag, getResources().getString(resTitle));
    }

    /**
     * Every menu screen is pushed through pushFragments with its title. The third argument is
     * false only for DialFragment instances.
     */
    private void openFragment(BaseFragment frag, String title) {
        pushFragments(frag, true,!(frag instanceof DialFragment), title);
    }

    public void openFragment(BaseFragment frag) {
        openFragment(frag, "");
    }

    /**
     * The contacts screen is added over the container rather than replacing it, under the
     * back-stack name "contacts". home() pops it again.
     */
    public void openContacts() {
        ContactsFragment frag = new ContactsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.frg_container, frag)
                .addToBackStack("contacts")
                .commit();
    }

    public void openContactDetails(long id) {
        ContactDetailsFragment frag = ContactDetailsFragment.createInstanse(id);
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
                        R.anim.slide_in_right, R.anim.slide_out_left)
                .add(R.id.frg_container, frag)
                .addToBackStack("contactDetails")
                .commit();
    }

    /**
     * The slide directions are the reverse of the contact screens, so history and call details
     * enter from the other side.
     */
    public void openCallDetails(CallDetailsFragment frag) {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.frg_container, frag)
                .addToBackStack("callDetails")
                .commit();
    }

    public void openCallHistory() {
        CallFragment frag = new CallFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.frg_container, frag)
                .addToBackStack("history")
                .commit();
    }

    /**
     * The dial fragment is added only when none exists, then every back-stack entry is popped.
     * popBackStack is asynchronous, so the count stays the same during the loop. With 3 entries
     * the loop issues 3 pops, which return to the dial screen.
     */
    public void home() {
        if (MainActivity.this.isFinishing()) return;
        coldstart = false;
        try {
            if (dialFragment == null) {
                dialFragment = new DialFragment();
                FragmentTransaction trt = getSupportFragmentManager().beginTransaction();
                trt.add(R.id.frg_container, dialFragment).commit();
            }
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
                getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the existing dial fragment and adds a new one, so it reads its showcase and country
     * state again. This happens only when a dial fragment exists and is not already being removed;
     * otherwise only the back stack is cleared.
     */
    public void homeWithReset() {
        if (MainActivity.this.isFinishing()) return;
        coldstart = false;
        try {
            if (dialFragment != null && !dialFragment.isRemoving()) {
                FragmentTransaction trt = getSupportFragmentManager().beginTransaction();
                trt.remove(dialFragment).commit();
                dialFragment = new DialFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.frg_container, dialFragment).commit();
            }
            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
                getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSupport() {
        openFragment(new SendEmailFragment());
    }

    /**
     * Created by home() and replaced by homeWithReset(). It is the bottom screen that back-stack
     * pops return to.
     */
    private DialFragment dialFragment = null;
    private static final int SELECT_COUNTRY = 1230;

    /**
     * Results are ignored once the activity is finishing. A country chosen in the list is saved
     * with an empty phone and a dialing prefix from PhoneUtils.parseNumber for that country. The
     * dial screen is then rebuilt with homeWithReset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (MainActivity.this.isFinishing()) return;

        if (requestCode == SELECT_COUNTRY && data != null) {
            String cosde_iso2 = data.getStringExtra("country_code2");
            try {
                Prefs.save("PREFS_LAST_SIM_COUNTRY_CODE", cosde_iso2);
                Prefs.save("PREFS_LAST_SIM_PHONE", "");
                Prefs.save("PREFS_LAST_SIM_PHONE_PREFIX", PhoneUtils.parseNumber(cosde_iso2, "573463765").getCode());
                Locale loc = new Locale("", cosde_iso2);
                Prefs.save("PREFS_LAST_SIM_COUNTRY_ISO", loc.getISO3Country());
                Prefs.save("PREFS_LAST_SIM_COUNTRY_NAME", loc.getCountry());
            } catch (Exception e) {
                TallerexLogger.log(TAG, TAG, "failed parsing number: " + e.getMessage());
            }
            homeWithReset();
        } else if (requestCode == PICK_CONTACT) {
            if (getTopFragment() instanceof SMSConversationFragment)
                ((SMSConversationFragment) getTopFragment()).catchContact(resultCode == Activity.RESULT_OK, data);
            else if (getTopFragment() instanceof ExtensionFragment) {
                ((ExtensionFragment) getTopFragment()).catchContact(resultCode == Activity.RESULT_OK, data);
            }
        }
    }

    public ApiClient getApiClient() {
        return ((App) getApplication()).getApiClient();
    }

    public Typeface getGotic3RegTypeFace() {
        return ((App) getApplication()).getGotic3Typeface();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * The menu button and the buy-credit button each log an event before acting; the up button
     * returns to the dial screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_button:
                TallerexFacebookLogger.fbLogCustom("menuClick", null);

                openMenu();
                break;
            case R.id.nav_up_button:
                home();
                break;
            case R.id.bar_credit_plus:
                Bundle log2 = new Bundle();
                log2.putString("from", "topBar");
                TallerexFacebookLogger.fbLogCustom("menuClickedBuyCredit", log2);
                openAddCredit();
                break;
        }

    }

    /**
     * The keyboard is hidden using the tab container's window token before the drawer slides in.
     */
    public void openMenu() {
        UiUtils.hideKeyboard(this, getJustAView());
        drawerLayout.openDrawer(drawer);
    }

    public void closeMenu() {
        drawerLayout.closeDrawer(drawer);
    }

    /**
     * Any pushed fragment closes the drawer, so a menu choice never leaves the drawer over the new
     * screen.
     */
    @Override
    protected void onFragmentPushed() {
        closeMenu();
    }

    public boolean isMenuOpen() {
        return drawerLayout.isDrawerOpen(drawer);
    }

    /**
     * The opposite of onResume: the launched flag is cleared, call-popup callbacks stop reaching
     * this activity, and the transition timer starts.
     */
    @Override
    protected void onPause() {
        super.onPause();
        setResumedAndAlive(false);
        TallerexFacebookLogger.fbOnPause();
        Prefs.save("PREFS_APP_IS_LAUNCHED", false);
        InOutCallReceiver.setCbpuIface(null);
        ((App) getApplication()).startActivityTransitionTimer();
    }

    /**
     * isExit is set so a running contact loader stops at its next row. The network listener is
     * removed because the receiver would otherwise keep calling into this finished activity.
     */
    @Override
    protected void onDestroy() {
        TallerexNetworkStateReceiver.removeListener(this);
        isExit = true;
        mPushManager.destroy();
        TallerexLogger.log(null, "App", "* stop app * \n");
        getSupportInfoManager().destroy();
        super.onDestroy();
    }

    public boolean checkConnection() {

        return NetUtils.isNetworkAvailable(this);
    }

    /**
     * Calls the top main fragment's onResume directly so it reloads its state without a real
     * lifecycle change.
     */
    public void kickDialer() {
        getTopMainFragment().onResume();
    }

    /**
     * The package is matched by exact registration ID, and if several match, the last one wins. An
     * empty DID or no matching package opens the general messages screen instead.
     */
    private void openConversation(String from, String did) {
        if (did == null || did.isEmpty()) {
            openFragment(Constants.MENU_MESSAGES);
        } else {
            Package p = null;
            for (Package pack : getUserInfo().getPackages()) {
                if (pack.getPackageRegistrationID().equals(did))
                    p = pack;
            }
            if (p != null) {
                final BaseFragment smsFrag = new SMSConversationFragment();
                ((SMSConversationFragment) smsFrag).setPack(p);
                PhoneNumberItem ni = new PhoneNumberItem();
                ni.setmPhone(from);
                ni.setmType("SMS");
                ((SMSConversationFragment) smsFrag).setBuddy(ni);
                openFragment(smsFrag);
            } else
                openFragment(Constants.MENU_MESSAGES);
        }
    }

    /**
     * "chat" offers to open chat; "sms" offers to open the conversation. An SMS push always
     * refreshes the latest messages and the badge, and the dialog is skipped unless SMSManager
     * says SMS popups are wanted. Any other type shows only a cancel button, and a null type
     * throws, which is caught and logged.
     */
    @Override
    public void onPushReceived(PushItem pushData, String pushType) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (pushType.equalsIgnoreCase("chat")) {
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openFragment(Constants.MENU_CHAT_OR_CALL);
                    }
                });
            } else if (pushType.equalsIgnoreCase("sms")) {
                builder.setTitle("SMS");
                final String did = pushData.getPackageRegistrationId();
                final String from = pushData.getSmsFrom();
                builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openConversation(from, did);
                    }
                });

                getLatestSMS(setBadge);
                if (!SMSManager.needShowSMSPopup())
                    return;
            } else
                builder.setPositiveButton(R.string.cancel, null);

            builder.setMessage(pushData.getContent());
            builder.show();
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "failed showing push message: " + e.getMessage());

        }
    }

    /**
     * The message comes from the resumed top fragment, otherwise from the resumed main-layer
     * fragment, otherwise from the generic offline text. Any earlier fail dialog still showing is
     * dismissed first.
     */
    public void showInetAlert(DialogInterface.OnClickListener listener) {
        if (alert != null && alert.isShowing())
            alert.dismiss();
        showFailAlert(getTopFragment() != null && getTopFragment().isResumed()
                ? getTopFragment().getNetworkWarningText()
                : getTopMainFragment() != null && getTopMainFragment().isResumed()
                ? getTopMainFragment().getNetworkWarningText()
                : getString(R.string.error_connection_passive), listener);
    }

    /**
     * Inserts the CLI manager's current mode text into the connection-error message.
     */
    public void showCliAlert(DialogInterface.OnClickListener listener) {
        showFailAlert(String.format(getString(R.string.error_connection_cli), cliManager.getCliModeText()), listener);
    }

    public void showFailAlert(DialogInterface.OnClickListener listener) {
        showFailAlert(getString(R.string.error_server), listener);
    }

    public void showBalanceAlert(DialogInterface.OnClickListener listener) {
        showFailAlert(getString(R.string.error_connection_balance), listener);
    }

    public void showOfflineActionAlert() {
        showFailAlert(getString(R.string.error_connection_action), null);
    }

    /**
     * The only button is labelled cancel and runs the caller's listener, which may be null. The
     * dialog is stored in alert so showInetAlert can dismiss it later.
     */
    public void showFailAlert(String text, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(text);
            builder.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    alert = null;
                }
            });
            builder.setPositiveButton(R.string.cancel, listener);

            alert = builder.show();
        } catch (Exception e) {
            TallerexLogger.log(TAG, TAG, "failed showFailAlert: " + e.getMessage());
        }
    }

    public void showPopup(int text) {
        showPopup(getString(text));
    }

    /**
     * The dialog has no buttons, so the user closes it with back or a tap outside.
     */
    public void showPopup(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.show();
    }

    public void alertNoNumber() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addPhoneNumber();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.setMessage(R.string.alert_non_tallerex_number);
        builder.show();
    }

    public CLIManager getCliManager() {
        return cliManager;
    }

    public CallTypeManager getCallTypeManager() {
        return callTypeManager;
    }

    /**
     * The waiting indicator hides itself after 30 000 ms if no callback arrives. The Handler uses
     * the looper of the thread calling this method.
     */
    @Override
    public void showWaitingForCallback() {
        showProgress(getResources().getString(R.string.call_type_waiting_cb));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWaitingForCallback();
            }
        }, 1000 * 30);
    }

    @Override
    public void hideWaitingForCallback() {
        hideProgress();
    }

    /**
     * An empty title shows the balance in the bar; any other title hides it. The dial screen, for
     * example, passes "" and so shows the balance.
     */
    public void setBarTitle(String title) {
        TextView barTitle = (TextView) findViewById(R.id.bar_title);
        if (barTitle != null) {
            barTitle.setText(title);
            if (title.isEmpty())
                barBalance.setVisibility(View.VISIBLE);
            else
                barBalance.setVisibility(View.INVISIBLE);
        }
    }

    public BalanceDelegate getBalanceDelegate() {
        return balanceDelegate;
    }

    /**
     * Puts the bar and the menu into their loading state and marks user data as being fetched.
     * When the balance arrives it shows the new values, clears the flag, hides the dialog, and
     * fetches the latest messages, which also refreshes the badge.
     */
    public void refreshBalance() {
        updateBarBalance();
        menuController.updateMenuBalance();
        retrievingUserData = true;
        balanceDelegate.refreshBalance(new Runnable() {
            @Override
            public void run() {
                setBarBalance();
                retrievingUserData = false;
                menuController.setMenuBalance();
                hideTransparrentDialog();
                getLatestSMS(setBadge);
            }
        });
    }

    //region top main frags
    public MainLayerFragment getTopMainFragment() {
        // lastElement throws on an empty stack. The exception is caught so an empty stack returns
        // null.
        try {
            return topMainFragment.lastElement();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * The bottom entry is never popped. The new top gets its title and network state only if it is
     * resumed.
     */
    public void popTopMainFragment() {
        if (topMainFragment.size() > 1)
            topMainFragment.pop();
        if (getTopMainFragment().isResumed()) {
            setBarTitle(getTopMainFragment().getTitle());
            topMainFragmentCheckNetwork();
        }
    }

    public void setTopMainFragment(MainLayerFragment fragment) {
        topMainFragment.add(fragment);
        topMainFragmentCheckNetwork();
    }

    /**
     * Tells the resumed top main-layer fragment whether the device is online, so a newly shown
     * screen matches the current connection.
     */
    private void topMainFragmentCheckNetwork() {
        if (getTopMainFragment().isResumed()) {
            if (checkConnection()) getTopMainFragment().onReconnected();
            else getTopMainFragment().onDisconnected();
        }
    }

    /**
     * The home screen gets the white background; other screens use the empty one.
     */
    public void setWindowBG(boolean home) {
        if (home) getWindow().setBackgroundDrawableResource(R.drawable.background_white);
        else getWindow().setBackgroundDrawableResource(R.drawable.background_empty);
    }
    //endregion

    @Override
    public void networkAvailableChanged(boolean isConnected) {
        // Offline: the menu shows its network error, the offline dialog appears, both top
        // fragments are told, and the balance text turns grey. Online: the fragments are told and
        // the text goes back to white (-1 is opaque white as an ARGB int).
        menuController.setNetError(!isConnected);
        if (!isConnected) {
            showInetAlert(null);
            if (getTopFragment() != null)
                getTopFragment().onDisconnected();
            if (getTopMainFragment() != null)
                getTopMainFragment().onDisconnected();
            barBalanceText.setTextColor(getResources().getColor(R.color.offline));
        } else {
            if (getTopFragment() != null)
                getTopFragment().onReconnected();
            if (getTopMainFragment() != null)
                getTopMainFragment().onReconnected();
            barBalanceText.setTextColor(-1);
        }
    }

    @Override
    public boolean isResumedAndAlive() {
        return resumed;
    }

    /**
     * Becoming resumed re-reports the current connection, so changes made while paused still reach
     * the fragments.
     */
    @Override
    public void setResumedAndAlive(boolean resumed) {
        this.resumed = resumed;
        if (this.resumed)
            networkAvailableChanged(checkConnection());
    }

    /**
     * This view's window token is used to hide the keyboard when the drawer opens.
     */
    public View getJustAView() {
        return mTabsContainer;
    }

    /**
     * Both the main-layer fragment and the stacked top fragment hear keyboard changes, because
     * either may be the visible screen.
     */
    @Override
    public void onKeyboardVisibilityChanged(final boolean keyboardVisible) {
        if (getTopMainFragment() != null)
            getTopMainFragment().onKeyboardVisibilityChanged(keyboardVisible);
        if (getTopFragment() != null)
            getTopFragment().onKeyboardVisibilityChanged(keyboardVisible);
    }

    public boolean isRetrievingUserData() {
        return retrievingUserData;
    }

    public boolean isLoadingContacts() {
        return isLoadingContacts;
    }

    public void setIsLoadingContacts(boolean isLoadingContacts) {
        this.isLoadingContacts = isLoadingContacts;
    }

    public boolean isOngoingCallAttempt() {
        return ongoingCallAttempt;
    }

    public void setOngoingCallAttempt(boolean ongoingCallAttempt) {
        this.ongoingCallAttempt = ongoingCallAttempt;
    }
}
