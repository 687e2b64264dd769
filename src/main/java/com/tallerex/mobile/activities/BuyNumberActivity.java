/*
 * Drives the screen where a user picks a country or sublocation for a new number, enters their own
 * phone number, sees the package price and pays for it. onResume obtains two maps, one after the
 * other. Once both report loaded, fillData reads the pending SubscriptionItem row (status=0); when
 * fields are missing it completes the row through getCountryFirst and getStateFirst, and loadFee
 * prices it. next animates into a summary with payment buttons, and payment registers the package,
 * then opens a payment fragment or confirms the number through updateUserInfo and purchaseSuccess.
 * mSubscriptionItem, feeLoading, mapsAnimated, isAnimating and isSummary are shared by all these
 * callbacks.
 */
package com.tallerex.mobile.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.TallerexProgressDialog;
import com.tallerex.mobile.data.AnaliticsManager;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.AppParamsManager;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.utils.DebugTapListener;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AppParams;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.fragments.BuyPackageFragment;
import com.tallerex.mobile.fragments.ChangePaymentWebFragment;
import com.tallerex.mobile.fragments.ChangePaymentWebFragmentMap;
import com.tallerex.mobile.fragments.CountryDIDListFragmentMap;
import com.tallerex.mobile.fragments.CountryDialListFragmentMap;
import com.tallerex.mobile.fragments.PaySubscriptionFragmentMap;
import com.tallerex.mobile.fragments.StateListFragmentMap;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.interfaces.CountryCodeMapIface;
import com.tallerex.mobile.interfaces.CountryCodeSelectionListener;
import com.tallerex.mobile.interfaces.FragmentResumeListener;
import com.tallerex.mobile.interfaces.NetworkAware;
import com.tallerex.mobile.utils.LatLongZoom;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Sequence;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * Activity for choosing and buying a number.
 **/
@SuppressLint("SetTextI18n")
public class BuyNumberActivity extends FragmentActivity implements GoogleMap.OnMapLoadedCallback, NetworkAware, CountryCodeSelectionListener, CountryCodeMapIface {

    /**
     * Turns the map's top plus bottom margins into the height the middle container gives up, and
     * the lower collapsar gains, during the summary animations. For example, margins of 40 and 60
     * px move 100 × 1.3 = 130 px.
     */
    private static final float MARGINS_FACTOR = 1.3f;
    /**
     * Intent extra. When true, the "later" button is shown and back leads to the dashboard instead
     * of the default back behaviour.
     */
    public static final String FLAG_FROM_ONBOARDING = "FROM_ONBOARDING";
    /**
     * Each summary or buy-number transition is driven by wall-clock time against this length, not
     * by a fixed frame count.
     */
    private static final int DURATION = 500; // duration of animation in msec
    /**
     * Tags for the child fragments added over buy_number_container. All of them go on the back
     * stack under the same name, so back pops one at a time.
     */
    private static final String FR_TAG_PAYMENT = "PAYMENT";
    private static final String FR_TAG_SELECT_COUNTRY = "SELECT_COUNTRY";
    private static final String FR_TAG_SELECT_DESTINATION = "SELECT_DESTINATION";
    private static final String FR_TAG_SELECT_STATE = "SELECT_STATE";
    private static final String FR_TAG_SUMMARY = "SUMMARY";
    /**
     * Created only by the no-argument showDimmedProgress. The ProgressDialog in mProgressDlg comes
     * from showProgress, and hideDimmedProgress dismisses both.
     */
    private TallerexProgressDialog progressBar;
    /**
     * map1 shows the pending subscription's country or sublocation. map2 shows its tallerex
     * location and the country resolved from the phone input. Both stay null until getMapAsync
     * delivers them in onResume, and mapTo does nothing for a null map.
     */
    private GoogleMap map1;
    private GoogleMap map2;
    private SupportMapFragment mapFragment1;
    private SupportMapFragment mapFragment2;
    /**
     * Padding offsets read from dimens. fillData gives map1 top and right padding and map2 top and
     * left padding, which shifts where each camera target appears.
     */
    private int mOffV;
    private int mOffH;
    private View background;
    /**
     * Spacer views whose heights the two animations trade against the map margins, so the overall
     * layout height stays put while the summary opens or closes.
     */
    private View upperCollapsar;
    private View lowerCollapsar;
    private View buttonsNumber;
    private View buttonsPayment;
    private View buttonsContainer;
    /**
     * Progress indicator shown while the arrow and circle are hidden, which means while a fee or a
     * map animation is pending.
     */
    private View circleProg;
    private View midContainer;
    private UserInfo mUserInfo;
    private TextView minutesTv;
    private TextView additionalMinutesTv;
    private View minutesMinutes;
    private ImageView countryIv;
    private TextView countryTv;
    private Button paypalButton;
    private Button creditCardButton;
    private Button couponButton;
    private Button proceedButton;
    private TextView areaTv;
    private View areaLl;
    private View maskView;
    /**
     * discountPercent and discountCost are filled from AppParams in next and
     * updateViewsWithDiscount. discountCost is the bundle credit amount × (1 − discount). For
     * example, an amount of 20 with a discount of 0.25 gives 15, which is added to totals while
     * addCreditCheckbox is checked.
     */
    private float discountPercent = 0.0f;
    private float discountCost = 0.0f;
    private TextView incomingPriceTv;
    private CheckBox addCreditCheckbox;
    private CheckBox topupCheckbox;
    private TextView didPriceTv;
    private TextView totalPriceTv;
    private TextView postTotalPriceTv;
    private PhoneNumberView mEdtxPhone;
    /**
     * Dial prefix digits, set only by setInternationalPrefix. They are prepended to the typed
     * national number before PhoneUtils.parseNumber, and null is treated as an empty prefix.
     */
    private String mCurrentInternetionalCode;
    /**
     * The user's own number as last typed or loaded. onCreate seeds it from several stored
     * sources, and the text watcher keeps it in step with the field.
     */
    private String mCurrentPhone;
    private String mCurrentCountryName;
    /**
     * Three-letter country code, converted with App.iso3TOiso2 before phone parsing. fillData
     * loads it from PREFS_TEMP_ISO, and getCurrentCountryFlag derives it from the SIM or the
     * locale.
     */
    private String mCurrentISO;
    /**
     * True while animateToSummary or animateToBuyNumber runs. The shared click listener and
     * onBackPressed ignore input during that time, so the layout is not changed mid-animation.
     */
    private boolean isAnimating = false;

    private ProgressDialog mProgressDlg;

    private ViewPager pager;
    private View arrow;
    private View circle;
    /**
     * Last known connectivity. checkConnection shows its toast only when this flips from true to
     * false, not on every failed check.
     */
    private boolean isInet;
    private Animation fadeIn;
    private Animation fadeOut;
    private Animation zoomIn;
    private Animation zoomOut;
    /**
     * Hidden gesture on the title: ten taps open the debug options (see DebugTapListener).
     */
    public View.OnClickListener debugOcl = new DebugTapListener(this);
    /**
     * Keeps mCurrentPhone in step with the phone field and reprices the package when the number
     * changes, since loadFee sends the number with the request.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // A fee request starts only once a pending item exists and the text is longer than 5
        // characters. "12345" does nothing, "123456" triggers a request, and every further edit
        // triggers another one.
        @Override
        public void afterTextChanged(Editable s) {
            mCurrentPhone = s.toString();
            if (mSubscriptionItem != null) {
                if (s.length() > 5) {
                    loadFee();
                }
            }
        }
    };
    /**
     * Tour steps queued by addTour, which showShow turns into a Sequence and then empties.
     */
    private List<TourGuide> tours = new ArrayList<>();
    /**
     * The TourGuide currently playing, either a single tip from showSingle or the sequence from
     * showShow. The overlay and mask click handlers call next or cleanUp on it.
     */
    private TourGuide mTutorialHandler;
    /**
     * isShowingTour and currentSequence let the mask view decide whether a tap advances a
     * sequence, closes a tip or just hides the mask.
     */
    private boolean isShowingTour = false;
    private Sequence currentSequence = null;
    private String nationalPhone;
    /**
     * Number of camera animations started by mapTo that have not yet finished or been cancelled.
     * The arrow and circle appear only when this is back to zero and no fee is loading.
     */
    private int mapsAnimated = 0;
    /**
     * Makes showArrowAndCircle and hideArrowAndCircle idempotent, so repeated calls from map and
     * fee callbacks do not restart the animations.
     */
    boolean arrowShown = false;
    /**
     * True from the start of loadFee, getCountryFirst or getStateFirst until loadFee's response
     * arrives. While set, a finishing map animation does not show the arrow before the price is
     * known.
     */
    boolean feeLoading = false;
    /**
     * The child fragment on top of the screen. onBackPressed asks it first, and onSelected or
     * clearCurrentFragment reset it to null.
     */
    private BackAware currentFragment = null;

    /**
     * Empty camera listener; InitMap1 registers it on map1.
     */
    GoogleMap.OnCameraChangeListener occl = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }
    };
    /**
     * The pending (status=0) subscription row. fillData re-reads it from the database each time,
     * getCountryFirst replaces it on the UI thread, and it stays null until such a row exists.
     * selectState and next return early without it.
     */
    private SubscriptionItem mSubscriptionItem;

    /**
     * The pager has a single page. Each getItem call creates a BuyPackageFragment and appends it
     * here, and showSubsItem and hideSubsItem talk only to frags.get(0), doing nothing until the
     * pager has created it.
     */
    List<BuyPackageFragment> frags = new ArrayList<>();
    FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int i) {
            BuyPackageFragment f = new BuyPackageFragment();
            frags.add(f);
            return f;
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    /**
     * One click handler for every button on the screen, dispatched by view id. The analytics
     * bundle captures the current country and area label texts at the moment of the tap.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Taps during a transition are dropped, so a payment or screen change cannot start
            // against a half-animated layout.
            if (isAnimating) return;

            Bundle fbParams = new Bundle();
            fbParams.putString("country", countryTv.getText().toString());
            fbParams.putString("sublocation", areaTv.getText().toString());

            switch (v.getId()) {
                case R.id.country_selector:
                    TallerexFacebookLogger.fbLogCustom("GetNumberDidSelectCountry", null);
                    selectCountry();
                    break;
                case R.id.later_button:
                    TallerexFacebookLogger.fbLogCustom("GetNumberClickedLater", fbParams);
                    startDashboardActivity(null);
                    break;
                case R.id.get_number_button:
                    TallerexFacebookLogger.fbLogCustom("GetNumberClickedGetNumberNow", fbParams);
                    next();
                    break;
                case R.id.paypal_button:
                    // The payment buttons are disabled before payment so a second tap cannot start
                    // a second registration. payment and its failure paths turn them back on.
                    enablePayBtns(false);
                    payment("PayPal");
                    break;
                case R.id.credit_card_button:
                    enablePayBtns(false);
                    payment("CreditGuard");
                    break;
                case R.id.proceed_pay_button:
                    // The confirmation price is the coupon's price after discount when one is set
                    // and not −1, otherwise the fee. The checkbox adds discountCost. For example,
                    // fee 10, coupon 7 and credit cost 15 with the box checked give "22.0",
                    // because String.valueOf formats a double.
                    double price = 0;
                    if (mSubscriptionItem.getPriceAfterDiscount() != null && mSubscriptionItem.getPriceAfterDiscount() != -1){
                        price = mSubscriptionItem.getPriceAfterDiscount();
                    } else {
                        price = mSubscriptionItem.getFee();
                    }
                    paymentAlert(getUserInfo().getPaymentMethod(), String.valueOf(addCreditCheckbox.isChecked() ? price + discountCost : price));
                    break;
                case R.id.coupon_button:
                    validateCoupon();
                    break;
                case R.id.area_selector:
                    TallerexFacebookLogger.fbLogCustom("GetNumberDidSelectSubLocation", null);
                    selectState();
                    break;
            }
        }

    };
    private int mapsLoaded = 0;

    /**
     * Wires every view and listener, picks the starting phone number, adds both map fragments and
     * starts loading app parameters. Maps are requested later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read again in onBackPressed; here it only decides whether the later button stays
        // visible.
        boolean fromOnboarding = getIntent().getBooleanExtra(FLAG_FROM_ONBOARDING, false);

        setContentView(R.layout.act_buy_number);

        // needUpdate selects whether stored AppParams may be reused at the end of onCreate. A
        // missing extra means a fresh load.
        boolean needUpdate = false;
        try {
            needUpdate = getIntent().getBooleanExtra("needUpdate", false);
        } catch (Exception e) {
        }

        // Starts as connected, so the first failed checkConnection shows its toast.
        isInet = true;

        // The mask covers the screen during tours. A tap advances a running sequence, ends it
        // after the last step, or closes a single tip. With no tour, the tap only hides the mask.
        maskView = findViewById(R.id.mask_view);
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowingTour) {
                    try {
                        if (currentSequence != null) {
                            // mCurrentSequence below the array length means steps remain.
                            // Otherwise the tour is torn down, and any exception takes the same
                            // teardown path in the catch block.
                            if (currentSequence.mCurrentSequence < currentSequence.getTourGuideArray().length) {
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
                } else {
                    maskView.setVisibility(View.GONE);
                }
            }
        });

        pager = (ViewPager) findViewById(R.id.package_pager);
        mOffV = getResources().getDimensionPixelSize(R.dimen.map_offset_v);
        mOffH = getResources().getDimensionPixelSize(R.dimen.map_offset_h);

        upperCollapsar = findViewById(R.id.upper_collapsar);
        lowerCollapsar = findViewById(R.id.lower_collapsar);

        buttonsNumber = findViewById(R.id.bottom_container1);
        buttonsPayment = findViewById(R.id.bottom_container2);
        buttonsContainer = findViewById(R.id.button_container);
        circleProg = findViewById(R.id.circle_prog);

        midContainer = findViewById(R.id.middle_container);

        // Toggling the extra-credit box re-renders the package so both totals add or drop
        // discountCost.
        addCreditCheckbox = (CheckBox) findViewById(R.id.discount_cb);
        addCreditCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSubscriptionItem != null) {
                    showSubsItem();
                }
            }
        });
        topupCheckbox = (CheckBox) findViewById(R.id.topup_cb);

        Button laterBtn = (Button) findViewById(R.id.later_button);
        Button getBtn = (Button) findViewById(R.id.get_number_button);

        paypalButton = (Button) findViewById(R.id.paypal_button);
        creditCardButton = (Button) findViewById(R.id.credit_card_button);
        proceedButton = (Button) findViewById(R.id.proceed_pay_button);
        couponButton = (Button) findViewById(R.id.coupon_button);


        laterBtn.setOnClickListener(ocl);
        // The later button, which goes straight to the dashboard, is offered only when arriving
        // from onboarding.
        if (!fromOnboarding) {
            laterBtn.setVisibility(View.GONE);
        }

        findViewById(R.id.title_container).setOnClickListener(debugOcl);
        getBtn.setOnClickListener(ocl);

        paypalButton.setOnClickListener(ocl);
        creditCardButton.setOnClickListener(ocl);
        proceedButton.setOnClickListener(ocl);
        couponButton.setOnClickListener(ocl);

        // A stored payment method shows a single proceed button, while none shows the PayPal and
        // card buttons. The literal text "null" counts as no method. updateViewsWithDiscount
        // repeats this choice, also honouring a coupon that needs no method.
        String paymentMethod = getUserInfo().getPaymentMethod();

        if (paymentMethod != null && !paymentMethod.equals("") && !paymentMethod.equals("null")) {
            proceedButton.setVisibility(View.VISIBLE);
            paypalButton.setVisibility(View.GONE);
            creditCardButton.setVisibility(View.GONE);
        } else {
            // if no payment options
            proceedButton.setVisibility(View.GONE);
            paypalButton.setVisibility(View.VISIBLE);
            creditCardButton.setVisibility(View.VISIBLE);
        }

        View countrySelector = findViewById(R.id.country_selector);
        countrySelector.setOnClickListener(ocl);

        areaLl = findViewById(R.id.area_selector);
        areaLl.setOnClickListener(ocl);

        arrow = findViewById(R.id.arrow_frame);
        circle = findViewById(R.id.circle_frame);

        minutesTv = (TextView) findViewById(R.id.minutes_tv);
        additionalMinutesTv = (TextView) findViewById(R.id.additional_minute_tv);
        minutesMinutes = findViewById(R.id.minutes_minutes);
        background = findViewById(R.id.buy_number_background);

        // The activity acts as the phone view's country-code listener and map interface.
        // onCountryCodeChoiceRequested and onCountryResolved are called back from this view.
        mEdtxPhone = (PhoneNumberView) findViewById(R.id.destination_container);
        mEdtxPhone.getEditText().addTextChangedListener(textWatcher);
        mEdtxPhone.setCountryCodeSelectionListener(this);
        mEdtxPhone.setMapIface(this);

        // Registers the phone view, so onSelected can tell it to resume after a child fragment
        // picks something.
        setResumeListener(mEdtxPhone);

        countryTv = (TextView) findViewById(R.id.country_selector_tv);
        areaTv = (TextView) findViewById(R.id.area_selector_tv);
        countryIv = (ImageView) findViewById(R.id.country_selector_iv);

        didPriceTv = (TextView) findViewById(R.id.did_price_text);
        incomingPriceTv = (TextView) findViewById(R.id.incoming_price_text);
        totalPriceTv = (TextView) findViewById(R.id.total_price_text);
        postTotalPriceTv = (TextView) findViewById(R.id.post_total_tv);

        mapFragment1 = new SupportMapFragment();
        mapFragment2 = new SupportMapFragment();

        // While midContainer still measures 0, its height is fixed to the background minus the
        // buttons, upper collapsar and title. This gives the animations a definite starting
        // height. The listener stays attached but acts only while the height is 0.
        buttonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (midContainer.getMeasuredHeight() == 0) {
                    ViewGroup.LayoutParams lp = midContainer.getLayoutParams();
                    lp.height = background.getMeasuredHeight() - buttonsContainer.getMeasuredHeight()
                            - upperCollapsar.getMeasuredHeight() - findViewById(R.id.title_container).getMeasuredHeight();
                    midContainer.setLayoutParams(lp);
                }
            }
        });

        // Sources are tried in order: the authorised number, PREFS_TEMP_PHONE,
        // PREFS_LAST_SIM_PHONE, the SIM through PhoneUtils, and finally PREFS_VERIFICATION_PHONE.
        // The first non-empty one wins.
        mCurrentPhone = AuthNumberManager.getAuthNumber();

        // Both tests check for an empty string; an empty auth number moves on to the stored phone
        // preferences.
        if (mCurrentPhone.equalsIgnoreCase("") || mCurrentPhone.isEmpty()) {

            mCurrentPhone = Prefs.getString("PREFS_TEMP_PHONE", Prefs.getString("PREFS_LAST_SIM_PHONE", ""));

            // Falling through to the SIM also clears the temp ISO and country, so a country saved
            // with an earlier typed number does not carry over.
            if (mCurrentPhone.equalsIgnoreCase("") || mCurrentPhone.isEmpty()) {
                // Trying to load from SIM
                mCurrentPhone = PhoneUtils.getPhoneNumber(this);

                // Clear temp ISO and country name.
                Prefs.save("PREFS_TEMP_ISO", "");
                Prefs.save("PREFS_TEMP_COUNTRY", "");

                if (mCurrentPhone.equalsIgnoreCase("") || mCurrentPhone.isEmpty()) {
                    mCurrentPhone = Prefs.getString("PREFS_VERIFICATION_PHONE", "");
                }
            }
        }

        mEdtxPhone.setText(mCurrentPhone);

        // The map fragments are only attached here. The GoogleMap objects arrive asynchronously
        // once onResume calls getMapAsync.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.map_container1, mapFragment1)
                .commit();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.map_container2, mapFragment2)
                .commit();


        pager.setAdapter(pagerAdapter);
        // A negative margin pulls pager pages 80 px closer together.
        pager.setPageMargin(-80);

        // All four animations are set to 300 ms in code, overriding whatever duration the
        // animation resources declare.
        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.setDuration(300);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setDuration(300);
        zoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomIn.setDuration(300);
        zoomOut = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        zoomOut.setDuration(300);

        final Animation wobble = AnimationUtils.loadAnimation(this, R.anim.wobble_vertical);

        // When the circle's zoom-in ends, the arrow starts its vertical wobble, so the wobble
        // follows each showArrowAndCircle.
        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                arrow.startAnimation(wobble);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Both onMapLoaded callbacks must count from 0 for onBothMapsLoaded to run.
        mapsLoaded = 0;

        // Without needUpdate, parameters are always fetched. With it, a stored AppParams row is
        // used to initialise the APIs, and the fetch happens only when no row exists.
        if (!needUpdate) {
            // Trying to Init API manager
            AppParamsManager.firstLoadAppParams((App) getApplication(), null);
        } else {
            // Check for Parameters
            AppParams appParams = Select.from(AppParams.class).fetchSingle();
            if (appParams == null) {
                AppParamsManager.firstLoadAppParams((App) getApplication(), null);
            } else {
                AppParamsManager.initApis(appParams);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears coupon fields on the in-memory item only, since resumeCoupon does not call save.
        // Open progress dialogs are dismissed so they do not outlive the activity.
        resetCoupon();
        if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
        if (mProgressDlg != null && mProgressDlg.isShowing()) mProgressDlg.dismiss();
        super.onDestroy();
    }

    /**
     * Leaves for MainActivity with the purchased package id as an extra; the id is null when the
     * user leaves without buying. PREF_IS_LOGIN is set to true on every exit through here.
     */
    public void startDashboardActivity(String _packId) {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        Intent dashboardStartIntent = new Intent(BuyNumberActivity.this, MainActivity.class);
        dashboardStartIntent.putExtra("PREFS_PURCHASED_PACK_ID", _packId);

        startActivity(dashboardStartIntent);
        Prefs.save("PREF_IS_LOGIN", true);
    }


    /**
     * Drops the coupon price, the payment-method flag and the code, so later totals fall back to
     * the undiscounted price.
     */
    private void resetCoupon() {
        if (mSubscriptionItem != null) {
            mSubscriptionItem.setPriceAfterDiscount(null);
            mSubscriptionItem.setNeedPayMethod(null);
            mSubscriptionItem.setCoupon(null);
        }
    }


    /**
     * Reloads the pending item and brings labels, maps and price up to date. With no item or no
     * country, it starts the default-country chain and returns. With sublocations but no state
     * name, it fetches states and returns. Each chain ends by calling fillData again, so a second
     * pass reaches the rendering below.
     */
    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    private void fillData() {

        // Padding is applied only once both maps exist. Earlier calls skip it, and
        // onBothMapsLoaded runs fillData again later.
        if (map1 != null && map2 != null) {
            map1.setPadding(0, mOffV, mOffH, 0);
            map2.setPadding(mOffH, mOffV, 0, 0);
        }

        mSubscriptionItem = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();

        mCurrentISO = Prefs.getString("PREFS_TEMP_ISO");
        mCurrentCountryName = Prefs.getString("PREFS_TEMP_COUNTRY");

        // Runs on every pass. Its response moves map2 to the temp ISO's country and writes the ISO
        // and name back to prefs.
        getCountryCoordinates(Prefs.getString("PREFS_TEMP_ISO"));

        // A pending row that holds only a location (the sign-up phone picker saves one) has no
        // country yet and is completed the same way.
        if (mSubscriptionItem == null || mSubscriptionItem.getCountryCode() == null || countryTv == null) {

            AppParams appParams = Select.from(AppParams.class).fetchSingle();
            if (appParams != null) {
                String defaultsStr = appParams.getApp_DefaultSourceLocation();
                // The default source location must split into exactly two ";"-separated parts,
                // such as "A;B". Any other shape leaves the screen without an item.
                String[] defaults = defaultsStr.split(";");
                if (defaults.length == 2) {
                    getCountryFirst(defaults[0], defaults[1]);
                }
            }
            return;
        }

        String state = mSubscriptionItem.getStateFullName();

        // has_sublocations is a string compared case-insensitively with "true". getCountryFirst
        // writes "True", which therefore forces the state fetch.
        if (state.equalsIgnoreCase("") && mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {

            // We have sublocations and don't have state name. We need to refresh data about it.
            getStateFirst(mSubscriptionItem.getCountryCode2(), "");
            return;
        }

        String c_name = mSubscriptionItem.getCountryFullName();

        // Measures the full country name in pixels against the label's width, to decide whether it
        // fits. A failed measure leaves 0, so the name is kept.
        float c_txt_w = 0;
        try {
            c_txt_w = countryTv.getPaint().measureText(c_name);
        } catch (Exception e) {
        }
        float c_tw = countryTv.getMeasuredWidth();

        if (mSubscriptionItem.getHas_sublocations() != null && mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
            areaLl.setVisibility(View.VISIBLE);

            // Prices only when a dial code is present and either it or the state name is
            // non-empty. A zero fee means loadFee has not priced this item yet.
            if (mSubscriptionItem.getCountryDialCode() != null && (!mSubscriptionItem.getCountryDialCode().equals("") || !mSubscriptionItem.getStateFullName().equals(""))) {
                if (mSubscriptionItem.getFee() == 0) {
                    loadFee();
                } else {
                    showSubsItem();
                }
            }
        } else {
            areaLl.setVisibility(View.GONE);
            // Without sublocations the area row is gone, so the country label may use the
            // container width minus three flag widths.
            c_tw = findViewById(R.id.country_area_container).getMeasuredWidth() - (countryIv.getMeasuredWidth() * 3);

            if (mSubscriptionItem.getFee() == 0) {
                loadFee();
            } else {
                showSubsItem();
            }
        }

        // For example, a name measuring 240 px in a 180 px label with dial code "44" shows "(44)".
        // With no dial code the full name is kept even when it overflows.
        boolean useDialCode = (c_txt_w > c_tw && mSubscriptionItem.getCountryDialCode() != null && !mSubscriptionItem.getCountryDialCode().isEmpty());

        String c_value = useDialCode ? ("(" + mSubscriptionItem.getCountryDialCode() + ")") : c_name;
        countryTv.setText(c_value);

        // The flag drawable is looked up by the lowercased country code. getIdentifier returns 0
        // when no such drawable exists.
        int resId = getResources().getIdentifier("drawable/" + mSubscriptionItem.getCountryCode().toLowerCase(Locale.ROOT), null, getPackageName());
        countryIv.setImageResource(resId);

        float s_txt_w = areaTv.getPaint().measureText(state);
        float s_tw = areaTv.getMeasuredWidth();

        // The same fit test as the country label. A state name wider than the label is replaced by
        // "(" + area code + ")".
        boolean useAreaCode = (s_txt_w > s_tw);

        String s_value = useAreaCode ? "(" + mSubscriptionItem.getAreaCode() + ")" : state;
        areaTv.setText(s_value);

        String location = mSubscriptionItem.getCountryLocation();
        String stateLocation = mSubscriptionItem.getStateLocation();
        String tallerexLocation = mSubscriptionItem.getTallerexLocation();

        LatLongZoom l;
        String title;

        // A state location wins over the country location, titled with the city or else the state
        // name. With sublocations, map1 moves only through the state branch. Without them, the
        // call below moves map1 to whichever location was picked.
        if (location != null && !location.equalsIgnoreCase("") && !location.isEmpty()) {
            if (stateLocation != null && !stateLocation.equalsIgnoreCase("") && !stateLocation.isEmpty()) {
                l = new LatLongZoom(stateLocation);
                title = !mSubscriptionItem.getCityName().equalsIgnoreCase("") ? mSubscriptionItem.getCityName()
                        : mSubscriptionItem.getStateName();
                mapTo(l, title, map1);
            } else {
                l = new LatLongZoom(location);
                title = mSubscriptionItem.getCountryFullName();
            }

            if (!mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
                mapTo(l, title, map1);
            }
        }

        // map2 is moved to the tallerex location with no marker title.
        if (tallerexLocation != null && !tallerexLocation.equalsIgnoreCase("") && !tallerexLocation.isEmpty()) {
            l = new LatLongZoom(tallerexLocation);
            mapTo(l, "", map2);
        }
    }

    /**
     * Queues one tour step on the view for showShow. isLowerText puts the tooltip above the view.
     * The overlay click reads currentSequence, which showShow sets before play starts, to decide
     * between the next step and teardown.
     */
    public void addTour(final int textRes, View view, boolean isCircle, boolean isLowerText) {
        Animation tva = new AlphaAnimation(0F, 1F);
        tva.setDuration(1000);
        tva.setFillAfter(true);
        tva.setInterpolator(new DecelerateInterpolator());
        final TourGuide tourGuideHandler = TourGuide.init(this).setToolTip(new ToolTip().setEnterAnimation(tva)
                .setGravity(isLowerText ? Gravity.TOP : Gravity.BOTTOM).setTitle(null).setDescription(getString(textRes))

                .setBackgroundColor(getResources().getColor(R.color.blue_new)))

                .setOverlay(new Overlay().disableClick(true).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (currentSequence.mCurrentSequence >= currentSequence.getTourGuideArray().length) {
                            mTutorialHandler.cleanUp();
                            currentSequence = null;
                            isShowingTour = false;
                            maskView.setVisibility(View.GONE);
                        } else {
                            mTutorialHandler.next();
                        }
                    }

                }).setStyle(isCircle ? Overlay.Style.Circle : Overlay.Style.Rectangle).setBackgroundColor(getResources().getColor(R.color.showcase_veil)));

        tours.add(tourGuideHandler.playLater(view));
    }

    /**
     * Ends any tour in progress and drops queued steps. Errors from cleanup are swallowed, so this
     * is safe to call at any time.
     */
    public void clearTours() {
        try {
            if (mTutorialHandler != null) {
                mTutorialHandler.cleanUp();
            }

            if (tours != null) {
                tours.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces any running tour with one tip on the view and shows the mask. Tapping the overlay
     * closes it. currentSequence is nulled, so the mask handler treats a tap as closing a single
     * tip.
     */
    public void showSingle(final int textRes, View view, boolean isCircle, boolean isLowerText) {
        if (mTutorialHandler != null) {
            try {
                mTutorialHandler.cleanUp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentSequence = null;

        maskView.setVisibility(View.VISIBLE);
        Animation tva = new AlphaAnimation(0F, 1F);
        tva.setDuration(1000);
        tva.setFillAfter(true);
        tva.setInterpolator(new DecelerateInterpolator());



        mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click);

        isShowingTour = true;

        TourGuide t = mTutorialHandler.setToolTip(new ToolTip().setEnterAnimation(tva)
                .setGravity(isLowerText ? Gravity.TOP : Gravity.BOTTOM).setTitle(null).setDescription(getString(textRes))

                .setBackgroundColor(getResources().getColor(R.color.blue_new)))

                .setOverlay(new Overlay().disableClick(true).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        mTutorialHandler.cleanUp();
                        isShowingTour = false;
                        maskView.setVisibility(View.GONE);
                    }

                }).setStyle(isCircle ? Overlay.Style.Circle : Overlay.Style.Rectangle).setBackgroundColor(getResources().getColor(R.color.showcase_veil)));

        t.playOn(view);
    }

    /**
     * Plays the queued steps in order and empties the queue, so each addTour batch plays once.
     * With an empty queue, only the current handler is cleaned up.
     */
    public void showShow() {
        if (mTutorialHandler != null) {
            mTutorialHandler.cleanUp();
        }
        if (tours != null && !tours.isEmpty()) {
            TourGuide[] array = new TourGuide[tours.size()];

            TourGuide[] tourGuideArray = tours.toArray(array);

            Sequence sequence = new Sequence.SequenceBuilder()
                    .add(tourGuideArray)
                    .setContinueMethod(Sequence.ContinueMethod.OverlayListener)
                    .build();
            isShowingTour = true;
            currentSequence = sequence;
            maskView.setVisibility(View.VISIBLE);

            mTutorialHandler = TourGuide.init(this).with(TourGuide.Technique.Click)
                    .playInSequence(sequence);

            tours.clear();
        }
    }

    /**
     * Moves a map to the given point and zoom with a single marker. map1 gets the marker_tallerex
     * icon and any other map gets marker_person. Nothing happens for a null location or a map that
     * is not ready yet.
     */
    private void mapTo(LatLongZoom location, String title, GoogleMap map) {
        if (location != null && map != null) {

            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ll, location.getZoomLevel());

            // The marker icon depends on which map object this is, compared with map1.
            int resId = map.equals(map1) ? R.drawable.marker_tallerex : R.drawable.marker_person;

            map.clear();
            map.addMarker(new MarkerOptions().position(ll).title(title)
                    .anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(resId)));

            // Counted before the camera starts. onFinish shows the arrow only once all animations
            // finish and no fee is loading. A cancelled animation is uncounted without showing it.
            mapsAnimated++;

            map.animateCamera(cu, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mapsAnimated--;
                    if (mapsAnimated == 0 && !feeLoading) {
                        showArrowAndCircle();
                    }
                }

                @Override
                public void onCancel() {
                    mapsAnimated--;
                }
            });
        }
    }

    /**
     * Hides the arrow and circle with zoom-out and fade-out animations and shows the progress ring
     * in their place. Does nothing if already hidden.
     */
    public void hideArrowAndCircle() {
        if (!arrowShown) return;

        arrowShown = false;

        circle.clearAnimation();
        arrow.clearAnimation();

        circle.setVisibility(View.INVISIBLE);
        arrow.setVisibility(View.INVISIBLE);

        circle.startAnimation(zoomOut);
        arrow.startAnimation(fadeOut);

        circleProg.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of hideArrowAndCircle, with zoom-in and fade-in. zoomIn's end listener then
     * starts the arrow wobble.
     */
    public void showArrowAndCircle() {
        if (arrowShown) return;

        arrowShown = true;

        circle.clearAnimation();
        arrow.clearAnimation();

        circle.setVisibility(View.VISIBLE);
        arrow.setVisibility(View.VISIBLE);

        circle.startAnimation(zoomIn);
        arrow.startAnimation(fadeIn);

        circleProg.setVisibility(View.INVISIBLE);
    }

    /**
     * Renders the item into the package page and the price rows. Prices are cast to int, so 4.5 +
     * 5.7 shows a total of $10. updateViewsWithDiscount then rewrites both totals, taking any
     * coupon into account.
     */
    private void showSubsItem() {
        if (frags.size() > 0) {
            frags.get(0).showPackage(mSubscriptionItem);

            minutesTv.setText(String.valueOf(mSubscriptionItem.getMinutes()));
            // The additional-minute price is divided by 100 and shown with four decimals, so 2.5
            // is shown as "$0.0250".
            additionalMinutesTv.setText(getResources().getString(R.string.buy_number_additional) + " $" +
                    String.format(new Locale("en_US"), "%.4f", mSubscriptionItem.getAdditionalMinutePrice() / 100.0));
            minutesMinutes.setVisibility(View.VISIBLE);

            didPriceTv.setText("$" + (int) mSubscriptionItem.getTotalDIDPrice());
            incomingPriceTv.setText("$" + (int) mSubscriptionItem.getTotalPackageBalance());
            int total = (int) (mSubscriptionItem.getTotalDIDPrice() + mSubscriptionItem.getTotalPackageBalance());
            totalPriceTv.setText("$" + total);

            postTotalPriceTv.setText(getString(R.string.buy_number_post_total) +
                    (addCreditCheckbox.isChecked() ? (int) (total + discountCost) : total));


            updateViewsWithDiscount();
        }
    }

    /**
     * Clears the package view and minutes and hides the arrow while a new selection is loaded.
     */
    private void hideSubsItem() {
        if (frags.size() > 0) {
            frags.get(0).hidePackage();
            minutesTv.setText("");
            minutesMinutes.setVisibility(View.INVISIBLE);
            hideArrowAndCircle();
        }
    }

    /**
     * Loads the full user info on first use and caches it; setUserInfo replaces the cached value.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = UserInfo.getFullInfo(false);
        }

        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    /**
     * Prices the pending item for the typed number and the chosen location. It needs a connection
     * and sets feeLoading. The location code is the sublocation id when the item has sublocations,
     * otherwise the tallerex country code. On success the returned fields are stored, saved and
     * shown.
     */
    private void loadFee() {
        boolean isConnected = checkConnection();
        TallerexLogger.log("Subscription Choose Country", "Api", "Internet connection: " + isConnected + " Before ShowDidProductsAPP");
        if (!isConnected) {
            return;
        }
        feeLoading = true;

        String mAcountId = getUserInfo().getAccountId();
        String cc2 = mSubscriptionItem.getTallerexCountryCode();
        String cc = mSubscriptionItem.getCountryCode();

        String locCode = mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true") ? mSubscriptionItem.getTallerexCountryCodeID() : cc2;
        String phone = mCurrentInternetionalCode;
        hideArrowAndCircle();
        if (phone != null && phone.equals("")) {
        }

        // Combines the dial prefix with the typed digits and parses them for the current country.
        // The parsed original form is what the server receives.
        PhoneStruct phoneStruct = PhoneUtils.parseNumber(App.iso3TOiso2(mCurrentISO), (mCurrentInternetionalCode != null ? mCurrentInternetionalCode : "") + mEdtxPhone.getText().toString());
        String numberToSend = phoneStruct.getOriginalPhone();

        getApiClient().getDidApp_V2(cc, numberToSend,
                locCode, mAcountId, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        feeLoading = false;
                        TallerexLogger.log("Subscription Choose Country", "Api", "ShowDidProductsAPP_V2 Response success: " + response);

                        // Any missing field or unparsable number ends the success handler here.
                        // feeLoading is already false at that point, and the item is left unsaved.
                        try {
                            JSONObject obj = new JSONObject(response);
                            String price = obj.getString("Price");
                            String minutes = obj.getString("TotalMinutes");
                            String minutePrice = obj.getString("AdditionalMinutePrice");
                            String te = obj.getString("TotalDIDPrice");
                            String tb = obj.getString("TotalPackageBalance");
                            mSubscriptionItem.setProductID(obj.getString("ProductID"));
                            mSubscriptionItem.setFee(Double.valueOf(price));
                            mSubscriptionItem.setMinutes(Integer.valueOf(minutes));
                            mSubscriptionItem.setAdditionalMinutePrice(Double.valueOf(minutePrice));
                            mSubscriptionItem.setTotalDIDPrice(Double.valueOf(te));
                            mSubscriptionItem.setTotalPackageBalance(Double.valueOf(tb));

                            mSubscriptionItem.save();
                            showSubsItem();

                            // If map animations are still running, their finish callback shows the
                            // arrow instead.
                            if (mapsAnimated == 0) {
                                showArrowAndCircle();
                            }

                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        super.onFailure(e, content);
                        feeLoading = false;
                        TallerexLogger.log("Subscription Choose Country", "Api", "ShowDidProductsAPP_V2 Response fail: " + content);

                        try {
                            // On failure the arrow is shown anyway, so the screen does not stay in
                            // its loading state.
                            showArrowAndCircle();
                        } catch (Exception e1) {

                        }
                    }
                });
    }

    /**
     * Opens the country list over the screen. onSelected is the public hook that clears
     * currentFragment and refreshes the data.
     */
    private void selectCountry() {
        CountryDIDListFragmentMap f = new CountryDIDListFragmentMap();
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_SELECT_COUNTRY).addToBackStack("boo").commit();

        currentFragment = f;
    }

    /**
     * Needs a connection and an item with both a country code and a name; otherwise the state list
     * is not opened.
     */
    private void selectState() {
        boolean isConnected = checkConnection();
        TallerexLogger.log("Subscription Choose Country", "Api", "Internet connection: " + isConnected + " Before open state list fragment");
        if (!isConnected) {
            return;
        }

        if (mSubscriptionItem == null) return;

        String countryCode = mSubscriptionItem.getCountryCode();
        String full_name = mSubscriptionItem.getCountryFullName();

        if (countryCode == null || full_name == null) return;

        StateListFragmentMap f = StateListFragmentMap.createInstanse(countryCode, full_name);
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_SELECT_STATE).addToBackStack("boo").commit();

        currentFragment = f;
    }

    /**
     * Opens the card payment web page as a back-stack fragment that receives back presses.
     */
    public void openCreditCard() {
        ChangePaymentWebFragmentMap f = new ChangePaymentWebFragmentMap();
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_PAYMENT).addToBackStack("boo").commit();
        currentFragment = f;
    }

    /**
     * Same as openCreditCard, but created for the PayPal method.
     */
    public void openPayPal() {
        ChangePaymentWebFragmentMap f = ChangePaymentWebFragmentMap.createInstanse(ChangePaymentWebFragmentMap.PAY_METHID_PAYPAL);
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_PAYMENT).addToBackStack("boo").commit();
        currentFragment = f;
    }

    /**
     * Passes the pref keys, not values, under which the dial list stores the chosen ISO and
     * country name.
     */
    private void selectDestination() {
        CountryDialListFragmentMap f = CountryDialListFragmentMap.createInstanse("PREFS_TEMP_ISO", "PREFS_TEMP_COUNTRY");
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_SELECT_DESTINATION).addToBackStack("boo").commit();

        currentFragment = f;
    }

    /**
     * isSummary is true once animateToSummary finishes and false after animateToBuyNumber. resumed
     * backs isResumedAndAlive.
     */
    private boolean isSummary = false;
    private boolean resumed = false;

    /**
     * Back is ignored mid-animation. Otherwise it goes first to the top fragment, popping it when
     * the fragment declines, then from the summary back to number selection, and last either to
     * the dashboard for onboarding or to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (isAnimating) return;

        if (currentFragment != null) {
            if (!currentFragment.onBackPressed()) {
                getSupportFragmentManager().popBackStack();
            }
        } else if (isSummary) {
            animateToBuyNumber();
        } else {
            if (getIntent().getBooleanExtra(FLAG_FROM_ONBOARDING, false)) {
                startDashboardActivity(null);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Called after a selection: forgets the top fragment, hides the old package, reloads from the
     * database and lets the phone view refresh.
     */
    public void onSelected() {
        currentFragment = null;
        hideSubsItem();
        fillData();

        if (resumeListener != null) {
            resumeListener.onResume();
        }
    }

    public void clearCurrentFragment() {
        currentFragment = null;
    }

    /**
     * Warns when offline; dismissing the warning finishes the activity. map2 is requested only
     * after map1 is ready. While map1 is null, the request is repeated on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        setResumedAndAlive(true);

        if (!checkConnection()) {
            showInetAlert(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        if (map1 == null) {
            mapFragment1.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap _map) {
                    map1 = _map;
                    InitMap1();

                    mapFragment2.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap _map) {
                            map2 = _map;
                            InitMap2();
                            // onBothMapsLoaded can be reached from here or from onMapLoaded,
                            // whichever sees both load callbacks counted.
                            if (mapsLoaded == 2) {
                                onBothMapsLoaded();
                            }
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        setResumedAndAlive(false);
    }

    /**
     * All gestures and zoom controls are turned off, so the maps only display what mapTo sets. The
     * activity receives the load callback.
     */
    private void InitMap1() {
        if (map1 != null) {
            map1.setOnMapLoadedCallback(this);
            UiSettings ui1 = map1.getUiSettings();
            ui1.setAllGesturesEnabled(false);
            ui1.setZoomControlsEnabled(false);
            map1.setOnCameraChangeListener(occl);
        }
    }

    private void InitMap2() {
        if (map1 != null) {
            map2.setOnMapLoadedCallback(this);
            UiSettings ui = map2.getUiSettings();
            ui.setAllGesturesEnabled(false);
            ui.setZoomControlsEnabled(false);
        }
    }

    public AnaliticsManager getAnaliticsManager() {
        return ((App) getApplication()).getAnaliticsManager();
    }

    public ApiClient getApiClient() {
        return ((App) getApplication()).getApiClient();
    }

    /**
     * Saves the current text before the dial list opens, then hides the keyboard. Keyboard errors
     * are ignored.
     */
    @Override
    public void onCountryCodeChoiceRequested() {
        mCurrentPhone = mEdtxPhone.getText();

        try {
            UiUtils.hideKeyboard(this, mEdtxPhone);
        } catch (Exception e) {

        }
        selectDestination();
    }

    /**
     * Returns live connectivity and keeps isInet in step. The toast appears only on the first
     * failed check after being connected.
     */
    @Override
    public boolean checkConnection() {
        boolean result = NetUtils.isNetworkAvailable(this);

        if (!result) {
            if (isInet) {
                Toast.makeText(this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                isInet = false;
            }
        } else {
            isInet = true;
        }

        return result;
    }

    private FragmentResumeListener resumeListener;

    /**
     * Registered listener whose onResume is called by onSelected. onCreate sets it to the phone
     * view.
     */
    @Override
    public void setResumeListener(FragmentResumeListener listener) {
        this.resumeListener = listener;
    }

    /**
     * Toggles all three payment buttons together, whichever are visible.
     */
    public void enablePayBtns(boolean enable) {
        creditCardButton.setEnabled(enable);
        paypalButton.setEnabled(enable);
        proceedButton.setEnabled(enable);
    }

    /**
     * Asks for a coupon code and validates it against the integer package total and the product
     * id. On success the discounted price, the payment-method flag and the code are stored on the
     * item in memory, and the views are refreshed. An empty code only shows a toast.
     */
    private void validateCoupon() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.btn_coupon_msg);

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        input.setBackgroundResource(R.drawable.field_background);

        builder.setView(input);

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String couponCode = input.getText().toString();
                int total = (int) (mSubscriptionItem.getTotalDIDPrice() + mSubscriptionItem.getTotalPackageBalance());

                if (couponCode.isEmpty()) {
                    Toast.makeText(BuyNumberActivity.this, "EMPTY CODE", Toast.LENGTH_SHORT).show();
                } else {
                    getApiClient().validateCoupon(couponCode, String.valueOf(total), mSubscriptionItem.getProductID(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, String response) {
                            super.onSuccess(statusCode, response);

                            TallerexLogger.log(BuyNumberActivity.class.getSimpleName(), "PACKAGE_COUPON", "Success: " + response);
                            try {
                                JSONObject obj = new JSONObject(response);

                                double priceAfterDiscount = obj.getDouble("PriceAfterDiscount");
                                String description = obj.getString("Description");
                                boolean needPayMethod = obj.getBoolean("IsPaymentMethodNeeded");

                                TallerexLogger.log(BuyNumberActivity.class.getSimpleName(), "PACKAGE_COUPON", "Description: " + description);

                                mSubscriptionItem.setPriceAfterDiscount(priceAfterDiscount);
                                mSubscriptionItem.setNeedPayMethod(needPayMethod);
                                mSubscriptionItem.setCoupon(couponCode);

                                showMessageAlert(description, null);

                                updateViewsWithDiscount();
                            } catch (Exception e) {
                                showFailAlert(null);
                                TallerexLogger.log(BuyNumberActivity.class.getSimpleName(), "PACKAGE_COUPON", "Fail: bad JSON");
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String response) {
                            super.onFailure(e, response);
                            TallerexLogger.log(BuyNumberActivity.class.getSimpleName(), "PACKAGE_COUPON", "Fail: " + response);
                            showFailAlert(null);
                        }
                    });
                }
            }
        });
        builder.show();
    }

    /**
     * Confirms before charging the stored method. The card label is used when the method matches
     * the card constant, otherwise the PayPal label. The price fills the format's placeholder, and
     * "no" only hides progress. Any exception skips the dialog.
     */
    private void paymentAlert(final String _payMethod, String _price) {
        try {
            UserInfo userInfo = getUserInfo();
            String payMethod = userInfo.getPaymentMethodDetails();
            String paymentPostfix;

            if (ChangePaymentWebFragment.PAY_METHID_CARD.equals(_payMethod)) {
                paymentPostfix = String.format(getString(R.string.payment_method_details_card), payMethod);
            } else {
                paymentPostfix = String.format(getString(R.string.payment_method_details_paypal), payMethod);
            }


            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(String.format(
                    getString(R.string.alert_subs_do_you_want_to_subs) + " " + paymentPostfix, _price));
            d.setCancelable(false);
            d.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enablePayBtns(false);
                    payment(_payMethod);
                }
            });
            d.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideDimmedProgress();
                }
            });
            d.show();

        } catch (Exception e) {
        }

    }

    /**
     * Turns on auto-refill if requested, logs the amount as an int, and shows the new number. On
     * OK, the previous active package id is kept as PREFS_PREF_PACKAGE before the new one becomes
     * active, and the dashboard opens.
     */
    private void purchaseSuccess(String didNumber, final String _packId, Bundle data) {
        setAutorefill();
        enablePayBtns(true);

        Bundle params = new Bundle();

        double price = addCreditCheckbox.isChecked() ? mSubscriptionItem.getFee() + discountCost : mSubscriptionItem.getFee();
        params.putInt("amount", (int) price);
        TallerexFacebookLogger.fbLogCustom("FBSDKAppEventNamePurchasedText", params);
        TallerexFacebookLogger.afLogCustom(this, "FBSDKAppEventNamePurchasedText", null);

        try {
            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(String.format(getString(R.string.alert_subs_success_content), didNumber));
            d.setTitle(R.string.alert_subs_success);
            d.setCancelable(false);
            d.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Prefs.save("PREFS_PREF_PACKAGE", Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
                    Prefs.save("PREFS_ACTIVE_PACKAGE_ID", _packId);

                    hideDimmedProgress();

                    enablePayBtns(true);

                    startDashboardActivity(_packId);
                }
            });
            d.show();

        } catch (Exception e) {
        }

    }

    /**
     * Sends the auto-refill request only when the top-up box is checked; nothing is sent
     * otherwise.
     */
    public void setAutorefill() {
        if (topupCheckbox.isChecked()) {
            getApiClient().setAutorefill(getUserInfo().getAccountId(), true);
        }
    }

    /**
     * Registers the package with the chosen method, the coupon and the extra-credit choice. It
     * needs a connection and re-enables the buttons when offline. Prefs flag a refresh and record
     * the purchase time before the request. The response status decides the next step.
     */
    private void payment(final String _payMethod) {
        boolean isConnected = checkConnection();
        TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConnected + " Before RegisterToPackageSubscription");
        if (!isConnected) {
            enablePayBtns(true);
            return;
        }

        Prefs.save("PREFS_NEED_REFRESH_CLI", true);
        Prefs.save("PREFS_NEED_REFRESH_PACKAGES", true);

        getAnaliticsManager().trackEvent("Subscription: Selected Credit Option", "" + mSubscriptionItem.getFee(), "");


        String userName = getUserInfo().getUserName();
        String pakageId = mSubscriptionItem.getProductID();
        String locCode = mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true") ? mSubscriptionItem.getTallerexCountryCodeID() : mSubscriptionItem.getTallerexCountryCode();
        String isoCountryNameValue = Prefs.getString("PREFS_TEMP_ISO");
        // The user's number is sent without its "+".
        String myPhone = mSubscriptionItem.getOriginal_my_phone().replace("+", "");

        showDimmedProgress(R.string.alert_long_action);
        final boolean addCredit = addCreditCheckbox.isChecked();

        Prefs.save("PREFS_TEMP_BLOCK_PURCHASE_TIME", System.currentTimeMillis());

        getApiClient().registerPacakge(userName, pakageId, myPhone, locCode, isoCountryNameValue,
                addCredit, mSubscriptionItem.getCoupon(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        getApiClient().resetTimeout();

                        Map<String, Object> params = new HashMap<>();

                        Bundle fbParams = new Bundle();
                        // Amount counts purchased parts: 2 with extra credit, 1 without.
                        fbParams.putInt("Amount", (addCredit ? 2 : 1));
                        fbParams.putBoolean("AddCreditChecked", addCredit);
                        fbParams.putBoolean("TopUpChecked", topupCheckbox.isChecked());
                        fbParams.putString("PaymentMethod", _payMethod);

                        params.put("Amount", new Integer((addCredit ? 2 : 1)));
                        params.put("AddCreditChecked", new Boolean(addCredit));
                        params.put("TopUpChecked", new Boolean(topupCheckbox.isChecked()));
                        params.put("PaymentMethod", _payMethod);

                        TallerexFacebookLogger.fbLogCustom("SummaryPurchaseNewClicked", fbParams);
                        TallerexFacebookLogger.fbLogCustom("fb_mobile_purchase", fbParams);

                        TallerexFacebookLogger.afLogCustom(BuyNumberActivity.this, "SummaryPurchaseNewClicked", params);
                        TallerexFacebookLogger.mpLogCustom(BuyNumberActivity.this, "mpPurchasePackage", params);

                        TallerexLogger.log("Subscription: Summary", "Api", "RegisterToPackageSubscription Response success: " + response);
                        // Analytics are logged even if the activity is closing, but the UI is not
                        // touched then.
                        if (isFinishing()) {
                            return;
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("PackageStatus");
                            String pkgId = obj.getString("PacakgeRegistrationId");

                            // "InProcess" continues in the payment fragment, and "Enable" means
                            // the package is active and the DID is looked up. Any other status
                            // re-enables payment and shows a server error.
                            if (status.equalsIgnoreCase("InProcess")) {
                                showArrowAndCircle();
                                purchaseInProcess(pkgId, _payMethod);
                            } else if (status.equalsIgnoreCase("Enable")) {
                                updateUserInfo(pkgId, fbParams);
                            } else {
                                showArrowAndCircle();
                                hideDimmedProgress();
                                enablePayBtns(true);
                                App.alertErrorContactUsNumber(BuyNumberActivity.this, getString(R.string.error_server));
                            }
                        } catch (Exception e) {
                            showArrowAndCircle();
                            hideDimmedProgress();
                            enablePayBtns(true);
                            App.alertErrorContactUsNumber(BuyNumberActivity.this, getString(R.string.error_server));
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        getApiClient().resetTimeout();

                        Bundle fbParams = new Bundle();
                        fbParams.putString("reason", "failToRegisterPackage");
                        fbParams.putString("content", response);
                        TallerexFacebookLogger.fbLogCustom("didFailPurchaseForProduct", fbParams);

                        TallerexLogger.log("Subscription: Summary", "Api", "RegisterToPackageSubscription Response fail: " + response);
                        if (isFinishing()) {
                            return;
                        }

                        // On failure the UI is restored first. The body is then read for an
                        // ErrorCode, and anything unparsable gets the generic server error.
                        showArrowAndCircle();

                        enablePayBtns(true);
                        hideDimmedProgress();

                        try {
                            JSONObject obj = new JSONObject(response);
                            int code = obj.getInt("ErrorCode");

                            if (code == 35) { // no number available in the selected location
                                App.alertErrorContactUsNumber(BuyNumberActivity.this,
                                        getString(R.string.alert_message_no_number_in_location), getString(R.string.alert_title_no_number_in_location),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                startDashboardActivity(null);
                                            }
                                        });
                            } else {
                                showError(obj.getString("Description"));
                            }

                        } catch (Exception e1) {
                            App.alertErrorContactUsNumber(BuyNumberActivity.this, getString(R.string.error_server));
                        }
                    }
                });
    }

    /**
     * Fetches fresh user info and looks up the DID number for the new package. Parsing and saving
     * run on a worker thread, and the result is handled on the UI thread. A missing number shows
     * the failure alert and re-enables payment. Connectivity is only logged here, not checked.
     */
    private void updateUserInfo(final String _packId, final Bundle data) {
        boolean isConnected = NetUtils.isNetworkAvailable(this);
        TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConnected + " Before GetUserByUserName");

        getApiClient().getUserInfo(Prefs.getString("PREFS_USER_NAME"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String response) {
                super.onSuccess(statusCode, response);
                TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + response);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final UserInfo info = ObjParser.parseUserInfo(response);

                        if (info != null) {
                            info.saveFullInfo(true);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showArrowAndCircle();
                                String didNumber = UserInfo.getDidNumber(info, _packId);

                                if (didNumber != null) {
                                    purchaseSuccess(didNumber, _packId, data);
                                } else {
                                    showArrowAndCircle();
                                    showFailAlert(null);
                                    hideDimmedProgress();
                                    enablePayBtns(true);
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFailure(Throwable e, String response) {
                super.onFailure(e, response);
                TallerexLogger.log(null, "Api", "GetUserByUserName Response fail: " + response);

                showArrowAndCircle();
                hideDimmedProgress();
                showFailAlert(null);
            }

        });
    }

    /**
     * Shows a server-provided error; the button does nothing beyond closing the dialog.
     */
    private void showError(String message) {
        App.alertErrorContactUsNumber(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * Opens the payment fragment for a registration still in process, with the extra-credit choice
     * from the moment it opens.
     */
    public void purchaseInProcess(String _pkgId, String _payMthd) {

        PaySubscriptionFragmentMap f = PaySubscriptionFragmentMap.createInstanse(_pkgId, _payMthd, addCreditCheckbox.isChecked());
        getSupportFragmentManager().beginTransaction().add(R.id.buy_number_container, f, FR_TAG_SUMMARY).addToBackStack("boo").commit();

        currentFragment = f;
    }

    /**
     * Places the arrow at 65 % of map1's container height, so 400 px gives a 260 px bottom margin.
     * fillData is posted after countryTv relayouts so the label widths it measures are valid.
     */
    private void onBothMapsLoaded() {
        View map1 = findViewById(R.id.map_container1);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) arrow.getLayoutParams();
        lp.bottomMargin = (int) (map1.getHeight() * 0.65);
        arrow.setLayoutParams(lp);

        countryTv.requestLayout();
        countryTv.post(new Runnable() {
            @Override
            public void run() {
                fillData();
            }
        });

    }

    /**
     * Both maps register this callback, and the second one to load triggers the layout and data
     * pass.
     */
    @Override
    public void onMapLoaded() {
        mapsLoaded++;
        if (mapsLoaded == 2) {
            onBothMapsLoaded();
        }
    }

    /**
     * Looks up a country's coordinates and name, moves map2 there, and on success stores the code
     * and name as the temp ISO and country. Failures are only logged.
     */
    private void getCountryCoordinates(final String countryCode) {

        getApiClient().getCountryCoordinates(countryCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responce) {
                super.onSuccess(statusCode, responce);
                TallerexLogger.log(null, "Api", " Response success: ShowDidCountryCoordinates; response: " + responce);

                try {
                    JSONObject obj = new JSONObject(responce);
                    final String latitude = obj.getString("Latitude");
                    final String longitude = obj.getString("Longitude");
                    final String zoomLevel = obj.getString("ZoomLevel");
                    // LatLongZoom takes one space-separated "latitude longitude zoom" string, the
                    // same format SubscriptionItem locations use.
                    LatLongZoom l = new LatLongZoom(latitude + " " + longitude + " " + zoomLevel);

                    mCurrentCountryName = obj.getString("CountryName");

                    mapTo(l, mCurrentCountryName, map2);
                    Prefs.save("PREFS_TEMP_ISO", countryCode);
                    Prefs.save("PREFS_TEMP_COUNTRY", mCurrentCountryName);
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", " Response fail: ShowDidCountryCoordinates; response: " + content);
            }
        });
    }

    /**
     * Parses mCurrentPhone for the country on a background thread to learn its dial prefix. The
     * result then sets mCurrentInternetionalCode, and the field shows the national number, or
     * empty when no phone was known.
     */
    private void setInternationalPrefix(final String countryCode) {

        AsyncTask<Void, Void, Phonenumber.PhoneNumber> generate = new AsyncTask<Void, Void, Phonenumber.PhoneNumber>() {
            @Override
            protected Phonenumber.PhoneNumber doInBackground(Void... params) {
                PhoneNumberUtil phoneNumberUtil;
                Phonenumber.PhoneNumber phoneNumber = null;
                try {
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    if (!mCurrentPhone.equals("")) {
                        phoneNumber = phoneNumberUtil.parse(mCurrentPhone, countryCode);
                    } else {
                        // With no phone, a fixed digit string is parsed, so a PhoneNumber and its
                        // country code can still be produced.
                        phoneNumber = phoneNumberUtil.parse("3657368", countryCode);
                    }
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                return phoneNumber;
            }

            @Override
            protected void onPostExecute(Phonenumber.PhoneNumber phoneNumber) {
                super.onPostExecute(phoneNumber);
                if (phoneNumber != null) {
                    PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
                    String format = instance.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

                    String prefix = String.valueOf(phoneNumber.getCountryCode());
                    mCurrentInternetionalCode = prefix;

                    if (!mCurrentPhone.equals("")) {
                        mEdtxPhone.setText(phoneNumber.getNationalNumber() + "");
                        nationalPhone = phoneNumber.getNationalNumber() + "";
                    } else {
                        mEdtxPhone.setText("");
                        nationalPhone = "";
                    }

                }

            }
        };

        generate.execute();

    }

    /**
     * Finds the country from the SIM, then the network, then the device locale. It sets
     * mCurrentISO and mCurrentCountryName and returns the flag drawable named after the lowercased
     * ISO3 code. For example, SIM "us" gives ISO3 "USA", country "US" and drawable "usa".
     */
    @SuppressLint("DefaultLocale")
    public int getCurrentCountryFlag() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String countryIso = "";

        if (tm != null) {
            countryIso = tm.getSimCountryIso();

            if (countryIso == null || countryIso.isEmpty()) {
                countryIso = tm.getNetworkCountryIso();
            }
        }

        Locale loc;
        if (countryIso != null && !countryIso.isEmpty()) {
            loc = new Locale("", countryIso);
        } else {
            loc = getResources().getConfiguration().locale;
        }

        mCurrentISO = loc.getISO3Country();
        mCurrentCountryName = loc.getCountry();

        String s = loc.getISO3Country().toLowerCase(Locale.ROOT);
        return getResources().getIdentifier("drawable/" + s, null, getPackageName());
    }

    /**
     * Moves to the summary. It needs a connection, a pending item and a non-empty phone. The
     * parsed number and prefix are saved on the item for payment. A discount value that will not
     * parse stops here, with no animation.
     */
    private void next() {

        boolean isConnected = checkConnection();
        if (!isConnected || mSubscriptionItem == null) {
            return;
        }

        nationalPhone = mEdtxPhone.getText().toString();

        PhoneStruct phoneStruct = PhoneUtils.parseNumber(App.iso3TOiso2(mCurrentISO), (mCurrentInternetionalCode != null ? mCurrentInternetionalCode : "") + nationalPhone);

        if (nationalPhone == null || nationalPhone.equals("")) {
            Toast.makeText(this, R.string.alert_choose_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }

        mSubscriptionItem.setOriginal_my_phone(phoneStruct.getOriginalPhone());
        mSubscriptionItem.setOriginal_phone_code_prefix(mCurrentInternetionalCode);
        mSubscriptionItem.save();

        try {
            UiUtils.hideKeyboard(this, mEdtxPhone);
        } catch (Exception e) {
        }
        try {
            AppParams appParams = Select.from(AppParams.class).fetchSingle();
            discountPercent = Float.parseFloat(appParams.getAppBundleCreditDiscount());
            discountCost = Float.parseFloat(appParams.getAppBundleCreditAmount()) * (1f - discountPercent);
            // Checkbox text is the whole discount percent, the label string and the whole credit
            // cost, for example 25 and 15.
            addCreditCheckbox.setText((int) (discountPercent * 100) + getString(R.string.buy_number_summary_discount) + (int) discountCost);

            int total = (int) (mSubscriptionItem.getTotalDIDPrice() + mSubscriptionItem.getTotalPackageBalance());
            postTotalPriceTv.setText(getString(R.string.buy_number_post_total) +
                    (addCreditCheckbox.isChecked() ? (int) (total + discountCost) : total));

            animateToSummary();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recomputes discount values and totals. A coupon price hides the breakdown rows and replaces
     * the total. Totals print as doubles, so a coupon price of 7 shows "$7.0". Proceed alone is
     * shown when the coupon says no method is needed or a method is stored.
     */
    private void updateViewsWithDiscount() {
        AppParams appParams = Select.from(AppParams.class).fetchSingle();
        discountPercent = Float.parseFloat(appParams.getAppBundleCreditDiscount());
        discountCost = Float.parseFloat(appParams.getAppBundleCreditAmount()) * (1f - discountPercent);

        addCreditCheckbox.setText((int) (discountPercent * 100) + getString(R.string.buy_number_summary_discount) + (int) discountCost);

        double total = (int) (mSubscriptionItem.getTotalDIDPrice() + mSubscriptionItem.getTotalPackageBalance());
        double newTotal = 0;
        if (mSubscriptionItem.getPriceAfterDiscount() != null && mSubscriptionItem.getPriceAfterDiscount() != -1) {
            newTotal = mSubscriptionItem.getPriceAfterDiscount();
            findViewById(R.id.did_price_container).setVisibility(View.GONE);
            findViewById(R.id.package_plus).setVisibility(View.GONE);
            findViewById(R.id.incoming_price_container).setVisibility(View.GONE);
            findViewById(R.id.package_equals).setVisibility(View.GONE);
        } else {
            newTotal = total;
            findViewById(R.id.did_price_container).setVisibility(View.VISIBLE);
            findViewById(R.id.package_plus).setVisibility(View.VISIBLE);
            findViewById(R.id.incoming_price_container).setVisibility(View.VISIBLE);
            findViewById(R.id.package_equals).setVisibility(View.VISIBLE);
        }

        totalPriceTv.setText("$" + newTotal);

        postTotalPriceTv.setText(getString(R.string.buy_number_post_total) +
                (addCreditCheckbox.isChecked() ? newTotal + discountCost : newTotal));


        //hide/show btns for payments
        String paymentMethod = getUserInfo().getPaymentMethod();

        if ((mSubscriptionItem.isNeedPayMethod() != null && !mSubscriptionItem.isNeedPayMethod())
                || (paymentMethod != null && !paymentMethod.equals("") && !paymentMethod.equals("null"))) {
            // if don't need payment method
            proceedButton.setVisibility(View.VISIBLE);
            paypalButton.setVisibility(View.GONE);
            creditCardButton.setVisibility(View.GONE);
        } else {
            proceedButton.setVisibility(View.GONE);
            paypalButton.setVisibility(View.VISIBLE);
            creditCardButton.setVisibility(View.VISIBLE);
        }
    }

    //============ SHOW ALERTS  =========//
    public void showFailAlert(DialogInterface.OnClickListener cl) {
        // Re-enables payment, logs a failed purchase with reason "other", and shows the server
        // error. cl runs on the dialog's only button.
        enablePayBtns(true);

        AlertDialog.Builder d = new AlertDialog.Builder(this);

        Bundle fbParams = new Bundle();
        fbParams.putString("reason", "other");
        TallerexFacebookLogger.fbLogCustom("didFailPurchaseForProduct", fbParams);

        d.setMessage(R.string.error_server);
        d.setPositiveButton(R.string.cancel, cl);
        d.show();
    }

    /**
     * Also re-enables payment, so a coupon message leaves the buttons usable.
     */
    public void showMessageAlert(String message, DialogInterface.OnClickListener cl) {
        enablePayBtns(true);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(message);
        d.setPositiveButton(R.string.ok, cl);
        d.show();
    }

    /**
     * Connectivity alert; onResume passes a listener that finishes the activity.
     */
    public void showInetAlert(DialogInterface.OnClickListener cl) {

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(R.string.error_connection);
        d.setPositiveButton(R.string.cancel, cl);
        d.show();
    }

    /**
     * Alert for purchases made too often, using the caller's listener.
     */
    public void showFrequentPurchaseAlert(DialogInterface.OnClickListener cl) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setMessage(R.string.alert_frequent_purchase);
        d.setPositiveButton(R.string.cancel, cl);
        d.show();
    }

    /**
     * Starts a selection from the default country. feeLoading is set so the arrow stays hidden
     * during the chain. Database work runs on a worker thread, and mSubscriptionItem is reassigned
     * on the UI thread once the row is saved.
     */
    private void getCountryFirst(final String counrty_code, final String country_code_id) {
        // Runs on a worker thread started below. It reuses or creates the pending row, fills the
        // country fields, blanks every state field, sets the fee to 0 and sets sublocations to
        // "True", then saves the row and continues with getStateFirst.
        feeLoading = true;
        getApiClient().getCountryCoordinates(counrty_code, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String responce) {
                super.onSuccess(statusCode, responce);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        TallerexLogger.log("Countries", "Api", "ShowDidCountryCoordinates Response success: " + responce);

                        try {
                            JSONObject ob = new JSONObject(responce);

                            final String latitude = ob.getString("Latitude");
                            final String longitude = ob.getString("Longitude");
                            final String zoomLevel = ob.getString("ZoomLevel");

                            SubscriptionItem item = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();

                            if (item == null) {
                                item = new SubscriptionItem();
                            }

                            item.setCountryCode(ob.getString("CountryCode"));
                            item.setCountryCode2(ob.getString("CountryCode2"));
                            item.setCountryFullName(ob.getString("CountryName"));
                            item.setTallerexCountryCode(ob.getString("TallerexCountryCode"));
                            item.setHas_sublocations("True");
                            item.setFee(0d);
                            item.setAreaCode("");
                            item.setCityName("");
                            item.setCountryDialCode("");
                            item.setTallerexCountryCodeID("");
                            item.setStateFullName("");
                            item.setStateName("");
                            item.setCountryLocation(latitude + " " + longitude + " " + zoomLevel);
                            item.setStateLocation("");

                            item.save();

                            final SubscriptionItem savedItem = item;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSubscriptionItem = savedItem;
                                }
                            });

                            // Called from the worker thread; getStateFirst only starts another API
                            // request.
                            getStateFirst(counrty_code, country_code_id);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                };

                Thread t = new Thread(r);
                t.start();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log("Countries", "Api", "ShowDidCountryCoordinates Response fail: " + content);
            }
        });
    }

    private void getStateFirst(final String countryTallerexId, final String stateCodeID){
        // Fetches the sublocations and rebuilds the SubLocation table on a worker thread. It picks
        // the first row, or the one matching stateCodeID, copies it into the pending row with fee
        // 0, and then runs fillData on the UI thread so loadFee prices it.
        feeLoading = true;
        getApiClient().showDidSubLocation(countryTallerexId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String response) {
                super.onSuccess(statusCode, response);
                TallerexLogger.log(null, "Api", "ShowDidLocations Response success: " + response);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<SubLocation> res = ObjParser.parseSubLocation(response);

                            // для того чтобы не хранить лишний кучи дефолтных данных, удаляем всё связаное с дефолт
                            // И сохраняем в БД только данные по странам

                            Delete.from(SubLocation.class).execute();

                            for (SubLocation l : res) {
                                String fn = l.getFullName();

                                // A case-sensitive substring check; a full name containing
                                // "default" anywhere is skipped.
                                if (fn != null && fn.contains("default")) continue;

                                l.save();
                            }

                            SubLocation subLocation = Select.from(SubLocation.class).fetchSingle();

                            if (!stateCodeID.equalsIgnoreCase("")) {
                                // The id is appended to the where clause as written, without
                                // quotes. An empty id keeps the first row.
                                subLocation = Select.from(SubLocation.class).where("TallerexCountryCodeID=" + stateCodeID).fetchSingle();
                            }

                            if (subLocation != null) {
                                final String latitude = subLocation.getLatitude();
                                final String longitude = subLocation.getLongitude();
                                final String zoomLevel = subLocation.getZoomLevel();

                                SubscriptionItem item = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();
                                if (item == null) {
                                    item = new SubscriptionItem();
                                }

                                item.setAreaCode(subLocation.getAreaCode());
                                item.setCityName(subLocation.getCityName());
                                item.setCountryDialCode(subLocation.getCountryDialCode());
                                item.setTallerexCountryCodeID(subLocation.getTallerexCountryCodeID());
                                item.setStateFullName(subLocation.getFullName());
                                item.setStateName(subLocation.getStateName());
                                item.setStateLocation(latitude + " " + longitude + " " + zoomLevel);
                                item.setFee(0d);
                                item.save();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        fillData();
                                    }
                                });

                            }
                        } catch (Exception e) {

                            TallerexLogger.log(null, "Api", "ShowDidLocations Error: " + e.getMessage());
                        }
                    }
                };

                Thread t = new Thread(r);
                t.start();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                TallerexLogger.log(null, "Api", "ShowDidLocations Response fail: " + content);
            }
        });
    }

    // ===================================== ANIMATIONS ====================================== //
    private void animateToSummary() {
        // Collapses into the summary by reposting a frame runnable until the eased progress
        // reaches 1. Decelerate easing is 1 − (1 − t)². At 250 ms of 500, t = 0.5 gives 0.75. The
        // upper collapsar and map margins shrink to 0 while the lower collapsar grows. With an
        // upper height of 200 and margins of 40 + 60, the lower collapsar ends at 330 and the
        // container shrinks by 130.
        if (isAnimating || isSummary) return;

        isAnimating = true;

        final float startHeightUpper = (float) upperCollapsar.getMeasuredHeight();
        final float startHeightAdditional = (float) additionalMinutesTv.getMeasuredHeight();

        final View mapLinear = findViewById(R.id.map_linear);

        final View title1 = findViewById(R.id.buy_number_title1);
        final View title2 = findViewById(R.id.buy_number_title_summ);

        // Incoming views start visible at alpha 0, so they can fade in from the first frame.
        couponButton.setVisibility(View.VISIBLE);
        couponButton.setAlpha(0f);

        title2.setVisibility(View.VISIBLE);
        title2.setAlpha(0f);

        buttonsPayment.setVisibility(View.VISIBLE);
        buttonsPayment.setAlpha(0f);

        final float startMarginTopMap = (float) ((FrameLayout.LayoutParams) mapLinear.getLayoutParams()).topMargin;
        final float startMarginBottomMap = (float) ((FrameLayout.LayoutParams) mapLinear.getLayoutParams()).bottomMargin;
        final float startHeightContainer = (float) midContainer.getMeasuredHeight();

        final float finishHeightContainer = startHeightContainer - (startMarginTopMap + startMarginBottomMap) * MARGINS_FACTOR;

        final long startTime = System.currentTimeMillis();
        final DecelerateInterpolator itor = new DecelerateInterpolator();

        upperCollapsar.post(new Runnable() {
            @Override
            public void run() {
                float percent = (System.currentTimeMillis() - startTime) / (float) DURATION;

                if (percent > 1) {
                    percent = 1;
                } else {
                    percent = itor.getInterpolation(percent);
                }

                float height = startHeightUpper + (0 - startHeightUpper) * percent;

                float addHeight = startHeightAdditional + (0 - startHeightAdditional) * percent;

                float containerHeight = startHeightContainer + (finishHeightContainer - startHeightContainer) * percent;
                float marginTopMap = startMarginTopMap + (0 - startMarginTopMap) * percent;
                float marginBottomMap = startMarginBottomMap + (0 - startMarginBottomMap) * percent;

                ViewGroup.LayoutParams lp = upperCollapsar.getLayoutParams();
                lp.height = (int) height;
                upperCollapsar.setLayoutParams(lp);

                lp = lowerCollapsar.getLayoutParams();
                float lowerHeight = startHeightUpper + (startMarginTopMap - marginTopMap + (startMarginBottomMap - marginBottomMap)) * MARGINS_FACTOR;
                lp.height = (int) (lowerHeight - height);
                lowerCollapsar.setLayoutParams(lp);

                pager.setAlpha(1f - percent);
                title1.setAlpha(1f - percent);
                title2.setAlpha(percent);
                buttonsNumber.setAlpha(1f - percent);
                buttonsPayment.setAlpha(percent);
                couponButton.setAlpha(percent);

                lp = additionalMinutesTv.getLayoutParams();
                lp.height = (int) addHeight;
                additionalMinutesTv.setLayoutParams(lp);

                lp = midContainer.getLayoutParams();
                lp.height = (int) containerHeight;
                midContainer.setLayoutParams(lp);

                FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) mapLinear.getLayoutParams();
                lpm.topMargin = (int) marginTopMap;
                lpm.bottomMargin = (int) marginBottomMap;
                mapLinear.setLayoutParams(lpm);

                // On the last frame, the outgoing views are removed from layout and the flags
                // flip, letting clicks and back through again.
                if (percent < 1) {
                    upperCollapsar.post(this);
                } else {
                    title1.setVisibility(View.GONE);
                    buttonsNumber.setVisibility(View.GONE);
                    isSummary = true;
                    isAnimating = false;
                }
            }
        });
    }

    /**
     * Reverses the summary: drops any coupon, restores the map margins and the additional-minutes
     * height from dimens, and collapses the lower spacer into the upper one. With a lower height
     * of 330 and margins of 40 + 60, the upper ends at 330 − 130 = 200. It finishes by
     * re-rendering the package.
     */
    private void animateToBuyNumber() {
        if (isAnimating || !isSummary) return;

        isAnimating = true;

        resetCoupon();

        final float startHeightLower = (float) lowerCollapsar.getMeasuredHeight();

        final View mapLinear = findViewById(R.id.map_linear);

        final View title1 = findViewById(R.id.buy_number_title1);
        final View title2 = findViewById(R.id.buy_number_title_summ);

        title1.setVisibility(View.VISIBLE);
        title1.setAlpha(0f);

        buttonsNumber.setVisibility(View.VISIBLE);
        buttonsNumber.setAlpha(0f);

        final float finishMarginTopMap = (float) getResources().getDimensionPixelSize(R.dimen.map_margin_top);
        final float finishMarginBottomMap = (float) getResources().getDimensionPixelSize(R.dimen.map_margin_bottom);
        final float startHeightContainer = (float) midContainer.getMeasuredHeight();

        final float finishHeightContainer = startHeightContainer + (finishMarginTopMap + finishMarginBottomMap) * MARGINS_FACTOR;

        final float finishHeightAdditional = (float) getResources().getDimensionPixelSize(R.dimen.map_additional_minute_h);

        final long startTime = System.currentTimeMillis();
        final DecelerateInterpolator itor = new DecelerateInterpolator();

        lowerCollapsar.post(new Runnable() {
            @Override
            public void run() {
                float percent = (System.currentTimeMillis() - startTime) / (float) DURATION;

                if (percent > 1) {
                    percent = 1;
                } else {
                    percent = itor.getInterpolation(percent);
                }

                float height = startHeightLower + (0 - startHeightLower) * percent;

                float containerHeight = startHeightContainer + (finishHeightContainer - startHeightContainer) * percent;
                float addHeight = 0 + (finishHeightAdditional - 0) * percent;

                float marginTopMap = 0 + (finishMarginTopMap - 0) * percent;
                float marginBottomMap = 0 + (finishMarginBottomMap - 0) * percent;

                ViewGroup.LayoutParams lp = lowerCollapsar.getLayoutParams();
                lp.height = (int) height;
                lowerCollapsar.setLayoutParams(lp);

                lp = upperCollapsar.getLayoutParams();
                float upperHeight = startHeightLower - (marginTopMap + marginBottomMap) * MARGINS_FACTOR;
                lp.height = (int) (upperHeight - height);
                upperCollapsar.setLayoutParams(lp);

                pager.setAlpha(percent);
                title1.setAlpha(percent);
                title2.setAlpha(1f - percent);
                couponButton.setAlpha(1f - percent);

                buttonsNumber.setAlpha(percent);
                buttonsPayment.setAlpha(1f - percent);

                lp = additionalMinutesTv.getLayoutParams();
                lp.height = (int) addHeight;
                additionalMinutesTv.setLayoutParams(lp);

                lp = midContainer.getLayoutParams();
                lp.height = (int) containerHeight;
                midContainer.setLayoutParams(lp);

                FrameLayout.LayoutParams lpm = (FrameLayout.LayoutParams) mapLinear.getLayoutParams();
                lpm.topMargin = (int) marginTopMap;
                lpm.bottomMargin = (int) marginBottomMap;
                mapLinear.setLayoutParams(lpm);

                if (percent < 1) {
                    lowerCollapsar.post(this);
                } else {
                    title2.setVisibility(View.GONE);
                    buttonsPayment.setVisibility(View.GONE);
                    couponButton.setVisibility(View.GONE);
                    isSummary = false;
                    isAnimating = false;
                    showSubsItem();
                }
            }
        });
    }


    /**
     * Shows a plain ProgressDialog with the message. It is created only when none is showing, so a
     * second call keeps the first text.
     */
    public void showDimmedProgress(int _resourceStr) {
        showProgress(getString(_resourceStr));
    }

    /**
     * Swaps in a fresh modal TallerexProgressDialog, dismissing any earlier one, unless the
     * activity is finishing.
     */
    public void showDimmedProgress() {
        if (!isFinishing()) {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            progressBar = TallerexProgressDialog.show(this, null, null, true, false);
            progressBar.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Dismisses and forgets both progress dialogs. While finishing it does nothing, and onDestroy
     * dismisses them instead.
     */
    public void hideDimmedProgress() {

        if (!isFinishing()) {

            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
            progressBar = null;

            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }
            mProgressDlg = null;
        }
    }

    public void showProgress(String _msg) {
        try {
            if (mProgressDlg == null) {
                mProgressDlg = ProgressDialog.show(this, "", _msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports the flag that onResume and onPause keep.
     */
    @Override
    public boolean isResumedAndAlive() {
        return resumed;
    }

    @Override
    public void setResumedAndAlive(boolean isResumed) {
        this.resumed = isResumed;
    }

    /**
     * Connectivity change notices are ignored; checkConnection is polled instead.
     */
    @Override
    public void networkAvailableChanged(boolean availabale) {
    }

    /**
     * Last ISO3 code sent to map2 from the phone view, so repeats of the same country do not
     * trigger new coordinate requests.
     */
    private String map2iso;

    /**
     * Called by the phone view with a resolved ISO3 code. A new country moves map2 and becomes the
     * temp ISO through getCountryCoordinates.
     */
    @Override
    public void onCountryResolved(String iso3) {
        if (!iso3.equals(map2iso)) {
            map2iso = iso3;
            getCountryCoordinates(iso3);
        }
    }

    /**
     * Lets the phone view reach this activity through CountryCodeMapIface.
     */
    @Override
    public Activity getActivity() {
        return this;
    }
}
