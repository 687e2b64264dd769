/*
 * Runs the dial-pad screen. Digits from the keypad, a paste or a restored number build
 * mCurrentPhone, and a text watcher on the number field works out the country from the leading
 * digits. It highlights that country code, swaps the flag and, for numbers typed without a code,
 * adds the SIM country's calling code. checkForPriceRequest fetches call prices through loadPrice
 * and showPrice. Two panels, the caller-ID list and the call-type list, slide in and out through
 * openCallerList and openCallTypeList, each guarded by its own animating flag. A call tap runs
 * preCall, then call, which re-enters itself with one check fewer after each confirmed alert
 * before handing the number to the call manager.
 */
package com.tallerex.mobile.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.data.models.OutCallerInfo;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.interfaces.EditTextContextActionListener;
import com.tallerex.mobile.interfaces.PhoneProcessingListener;
import com.tallerex.mobile.utils.CallManager;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.AutofadingLinearLayout;
import com.tallerex.mobile.views.ClipboardActionAwareEditText;
import com.tallerex.mobile.widgets.CallerSettingsAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

@SuppressLint({"DefaultLocale", "SetTextI18n"})
public class DialFragment extends MainLayerFragment implements View.OnClickListener, View.OnTouchListener {

    // Duration in milliseconds of each half of the flag swap: 100 ms slide out, then 100 ms slide
    // in.
    private static final int ANIMTIME = 100;
    // Slide-in and slide-out animations for the flag, loaded on the first switchFlagsTo call and
    // reused after that.
    private Animation fin;
    private Animation fout;
    // Drawable id last passed to switchFlagsTo; an equal id sets the image without animating.
    private int currentFlagId;
    @SuppressWarnings("deprecation")
    private ForegroundColorSpan fcs;
    private View mDialerContainer;
    private View mCallTypeContainer;
    // Slide distance for the caller-ID panel, measured on its first opening; 0 means not yet
    // measured.
    private int mDialerContainerH;
    private TextView txtv_price;
    private TextView cbPrice;
    private TextView ctPrice;
    private View mPriceProgress;
    private View ctProgress;
    private View cbProgress;
    // Set by setInternationalPrefix when MF or BL is chosen, so the watcher can tell those two
    // regions apart on the shared 590 prefix.
    private boolean isSaintMartin = false;
    private ImageView callTypeIv;
    private View mCallTypeListRootContainer;
    private View mCallerListRootContainer;
    private ListView mListView;
    // Both flags hold the closed state; openCallerList and openCallTypeList take the new closed
    // state as their argument, so callers pass the negated flag to toggle.
    private boolean isCallerListClosed;
    private boolean isCallTypeListClosed;
    // Slide distance for the call-type panel, twice the height of one option row, measured lazily;
    // 0 means not yet measured.
    private int mCallTypeH;
    private CallerSettingsAdapter mAdapter;
    private TextView mTxtvFrom;
    private ClipboardActionAwareEditText mEdtxPhone;
    private ImageView mImgvCountryFlag;
    private ImageView mImgvExpander;
    private ImageView mCallTypeExpander;
    private View mCallerContainer;
    // Repeat-delete timer and the delayed task that starts it, both driven by the delete button's
    // touch events.
    private CountDownTimer mTimer;
    private Runnable mRemoveTask;
    // Set while a panel animation runs, so taps during the 700 ms or 350 ms slide are ignored
    // rather than queued.
    private boolean isCallTypeAnimating;
    private boolean isCliAnimating;

    // Digits as entered and the value the field is kept equal to. It stays null until onCreateView
    // sets it to "", and the watcher does nothing while it is null.
    private String mCurrentPhone;
    // Holds a two-letter region code, such as "DE", as set by the watcher, getCurrentCountryFlag
    // or the saved preference.
    private String mCurrentCountryName;
    // Three-letter code from Locale.getISO3Country, used to name flag drawables ("DEU" gives
    // "deu"); call converts it back with App.iso3TOiso2.
    private String mCurrentISO;

    // Caller-ID entries last delivered by the CLI manager. fillCallerListRun reads position 0, the
    // last position and the one before it as special entries.
    private List<CallerItem> mItems;


    // Asks the CLI manager for the caller list. The callback receives that list as its argument,
    // rebuilds the adapter and refreshes the "from" label.
    private void refreshCliList() {
        getMainActivity().getCliManager().fillCallerList(new ArgumentedRunnable() {
            @Override
            public void run() {
                fillCallerListRun((List<CallerItem>) getArgument());
                updateCurrentCallerInfo();
            }
        } ,true);
    }

    // True makes the next onResume reload the saved country and reset the field to that country's
    // prefix. It starts true for the first resume and is set again by the country picker tap and
    // after a processed call.
    private boolean flagPending = true;

    // Restores the dial country from Prefs. An empty saved ISO takes the device path:
    // getCurrentCountryFlag fills mCurrentISO and mCurrentCountryName as a side effect, and both
    // are then saved. The prefix written at the end replaces the field text and so runs the
    // watcher.
    private void refreshCode() {
        mCurrentISO = Prefs.getString("PREFS_DIAL_SELECTED_ISO");
        mCurrentCountryName = Prefs.getString("PREFS_DIAL_SELECTED_COUNTRY");
        if (mCurrentISO.equals("")) {
            switchFlagsTo(getCurrentCountryFlag());
            Prefs.save("PREFS_DIAL_SELECTED_ISO", mCurrentISO);
            Prefs.save("PREFS_DIAL_SELECTED_COUNTRY", mCurrentCountryName);
        } else {
            // getIdentifier returns 0 when no drawable has that name.
            switchFlagsTo(getResources().getIdentifier(
                    "drawable/" + mCurrentISO.toLowerCase(Locale.ROOT), null, getMainActivity().getPackageName()));
        }
        setInternationalPrefix(mCurrentCountryName);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_dial, null);

        txtv_price = (TextView) mRootElement.findViewById(R.id.txtv_out_price);
        mPriceProgress = mRootElement.findViewById(R.id.load_progress);

        ctProgress = mRootElement.findViewById(R.id.load_progress_callthrough);
        cbProgress = mRootElement.findViewById(R.id.load_progress_callback);
        cbPrice = (TextView) mRootElement.findViewById(R.id.callback_price);
        ctPrice = (TextView) mRootElement.findViewById(R.id.callthrough_price);

        mListView = (ListView) mRootElement.findViewById(R.id.callers_list_view);

        mTxtvFrom = (TextView) mRootElement
                .findViewById(R.id.txtv_caller_from);

        mImgvExpander = (ImageView) mRootElement.findViewById(R.id.imgv_expander);
        mCallTypeExpander = (ImageView) mRootElement.findViewById(R.id.call_type_expander);
        mCallerContainer = mRootElement.findViewById(R.id.callerid_list_container);
        mCallerListRootContainer = mRootElement.findViewById(R.id.caller_list_root);
        mCallTypeContainer = mRootElement.findViewById(R.id.call_type_list_container);
        mCallTypeListRootContainer = mRootElement.findViewById(R.id.call_type_list_root);
        mDialerContainer = mRootElement.findViewById(R.id.dialer_container);
        // Both panels start closed; their views are placed off screen by the layout until the
        // first slide.
        isCallerListClosed = true;
        isCallTypeListClosed = true;
        fcs = new ForegroundColorSpan(getResources().getColor(R.color.blue_new));
        mEdtxPhone = (ClipboardActionAwareEditText) mRootElement
                .findViewById(R.id.phoneNumberEditText);
        // On a paste reported by the edit text, the field is cleared; cut and copy need no
        // handling.
        mEdtxPhone.setEditTextContextActionListener(new EditTextContextActionListener() {
            @Override
            public void onTextPaste() {
                mEdtxPhone.setText("");
            }

            @Override
            public void onTextCut() {

            }

            @Override
            public void onTextCopy() {

            }
        });
        // Each edit runs, in order: font fitting, country-code detection, prefix overrides,
        // highlighting, syncing mCurrentPhone, the NANP and SIM fallbacks, the flag switch, and
        // rewriting local numbers to international form. Several steps call setText, which
        // re-enters this watcher with the new text.
        mEdtxPhone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                String value = "";
                String icode = "";
                String code = "";
                // A null mCurrentPhone means setup has not finished, so edits then pass through
                // untouched.
                if (mCurrentPhone == null) {
                    return;
                }
                if (editable == null) {
                    return;
                }

                // Font fitting. When the text is wider than the field, the size drops by 15 px and
                // the current length is pushed. When a later length falls below the last pushed
                // one, the size grows by 15 px (never above dial_phone_num_text_size) and the
                // entry is popped. Example: overflow at length 14 shrinks the font, and deleting
                // back to 13 restores it. A measured width of 0, before layout, skips shrinking.
                if (mEdtxPhone.getMeasuredWidth() > 0 && mEdtxPhone.getPaint().measureText(mEdtxPhone.getText().toString()) >
                        mEdtxPhone.getMeasuredWidth()) {
                    mEdtxPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize() - 15);
                    lengths.add(editable.length());
                } else if (lengths.size() > 0 && editable.length() < lengths.get(lengths.size() - 1)) {
                    if (mEdtxPhone.getTextSize() < getResources().getDimension(R.dimen.dial_phone_num_text_size)) {
                        mEdtxPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize() + 15);
                    }
                    lengths.pop();
                }

                // The first region, in the lookup map's key order, whose calling code begins the
                // text sets both code and icode. getCountryCodeForRegion returns 0 for a region
                // the library does not know, giving code "0", which later steps treat as no code.
                if (!editable.toString().startsWith("1")) {
                    for (String item : App.getCountryLookupMap().keySet()) {
                        int tempcode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(item);
                        String elem = String.valueOf(tempcode);
                        if (editable.toString().startsWith(elem)) {
                            code = elem;
                            icode = item;
                            break;
                        }
                    }
                } else if (editable.length() > 0) {
                    code = "1";
                    if (editable.toString().startsWith("1242")) {
                        icode = "BS";
                    } else if (editable.toString().startsWith("1246")) {
                        icode = "BB";
                    } else if (editable.toString().startsWith("1264")) {
                        icode = "AI";
                    } else if (editable.toString().startsWith("1268")) {
                        icode = "AG";
                    } else if (editable.toString().startsWith("1284")) {
                        icode = "VG";
                    } else if (editable.toString().startsWith("1340")) {
                        icode = "VI";
                    } else if (editable.toString().startsWith("1345")) {
                        icode = "KY";
                    } else if (editable.toString().startsWith("1441")) {
                        icode = "BM";
                    } else if (editable.toString().startsWith("1473")) {
                        icode = "GD";
                    } else if (editable.toString().startsWith("1649")) {
                        icode = "TC";
                    } else if (editable.toString().startsWith("1664")) {
                        icode = "MS";
                    } else if (editable.toString().startsWith("1670")) {
                        icode = "MP";
                    } else if (editable.toString().startsWith("1671")) {
                        icode = "GU";
                    } else if (editable.toString().startsWith("1684")) {
                        icode = "AS";
                    } else if (editable.toString().startsWith("1721")) {
                        icode = "SX";
                    } else if (editable.toString().startsWith("1758")) {
                        icode = "LC";
                    } else if (editable.toString().startsWith("1767")) {
                        icode = "DM";
                    } else if (editable.toString().startsWith("1784")) {
                        icode = "VC";
                    } else if (editable.toString().startsWith("1787") || editable.toString().startsWith("1939")) {
                        icode = "PR";
                    } else if (editable.toString().startsWith("1809") || editable.toString().startsWith("1829") || editable.toString().startsWith("1849")) {
                        icode = "DO";
                    } else if (editable.toString().startsWith("1868")) {
                        icode = "TT";
                    } else if (editable.toString().startsWith("1869")) {
                        icode = "KN";
                    } else if (editable.toString().startsWith("1876")) {
                        icode = "JM";
                    }
                }

                // Overrides applied regardless of what the loop chose, for regions sharing a
                // calling code. 61 gives AU unless followed by 89162 (CC) or 89164 (CX); 441624
                // gives IM; 672 gives NF when followed by 3 and AQ otherwise; 590 follows
                // isSaintMartin; 77 gives KZ; 212 gives MA; 47 gives NO. Only icode changes here;
                // code keeps the loop's value.
                if (editable.toString().startsWith("61")) {
                    if (editable.toString().startsWith("6189162")) {
                        icode = "CC";
                    } else if (editable.toString().startsWith("6189164")) {
                        icode = "CX";
                    } else {
                        icode = "AU";
                    }
                } else if (editable.toString().startsWith("441624")) {
                    icode = "IM";
                } else if (editable.toString().startsWith("672")) {
                    if (editable.toString().startsWith("6723")) {
                        icode = "NF";
                    } else {
                        icode = "AQ";
                    }
                } else if (editable.toString().startsWith("590")) {
                    if (isSaintMartin) {
                        icode = "MF";
                    } else {
                        icode = "BL";
                    }
                } else if (editable.toString().startsWith("77")) {
                    icode = "KZ";
                } else if (editable.toString().startsWith("212")) {
                    icode = "MA";
                } else if (editable.toString().startsWith("47")) {
                    icode = "NO";
                }

                // Colours the calling-code digits, so "4420…" with code "44" highlights the first
                // two characters; no code or code "0" gets no highlight.
                if (!code.isEmpty() && !code.equalsIgnoreCase("0") && editable.toString().startsWith(code)) {
                    editable.setSpan(fcs, 0, code.length(), Editable.SPAN_INCLUSIVE_INCLUSIVE);
                }


                // Copies the field into mCurrentPhone and rewrites it with the cursor at the end.
                // The nested watcher pass finds the two strings equal and skips this step, which
                // ends the recursion.
                if (editable.toString().length() != mCurrentPhone.length() || !editable.toString().equalsIgnoreCase(mCurrentPhone)) {
                    mCurrentPhone = (editable.toString());
                    mEdtxPhone.setText(mCurrentPhone);
                    mEdtxPhone.setSelection(mEdtxPhone.getText().length());
                }

                // +1 with no matching area code: US, unless "1" followed by any entry of
                // App.caCodes begins the text, which gives CA.
                if (code.equalsIgnoreCase("1") && icode.isEmpty()) {
                    icode = "US";
                    for (String codeca : App.caCodes) {
                        if (editable.toString().startsWith("1" + codeca)) {
                            icode = "CA";
                        }
                    }
                }

                // With no usable code, the region falls back to the saved SIM country.
                if (code.isEmpty() || code.equalsIgnoreCase("0")) {
                    icode = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
                }
                // For example, icode "DE" gives "DEU" and the drawable "deu"; an empty icode gives
                // an empty ISO3 string.
                Locale loc2 = new Locale("", icode);
                mCurrentISO = loc2.getISO3Country();
                mCurrentCountryName = icode;
                // Text beginning with this digit string shows the pir drawable and plays the
                // keypad wave instead of a country flag.
                if (editable.toString().startsWith("672999999999")) {
                    switchFlagsTo(getResources().getIdentifier("drawable/pir", null, getMainActivity().getPackageName()));
                    awesomeWave();
                } else {
                    switchFlagsTo(getResources().getIdentifier("drawable/" + mCurrentISO.toLowerCase(Locale.ROOT), null, getMainActivity().getPackageName()));
                }
                // Local-number rewrites. A leading 0 with no code found loses the 0, except when
                // the SIM country is IT, and gains the SIM country's calling code, or the GPS
                // country's, or US's. Example with SIM country DE: "030" becomes "4930"; with IT,
                // "06" becomes "3906". The setText call re-runs the watcher on the new text, which
                // then finds the code.
                if (editable.toString().startsWith("0") && editable.length() > 1) {

                    value = editable.toString();
                    String codeToUse = code;
                    if (codeToUse.isEmpty() || codeToUse.equalsIgnoreCase("0")) {
                        if (!Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE").equalsIgnoreCase("IT")) {
                            value = value.substring(1);
                        }
                        codeToUse = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE", Prefs.getString("PREFS_GPS_ISO2", "US"))));
                    }

                    mEdtxPhone.setText(codeToUse + value);
                    loc2 = new Locale("", icode);
                    mCurrentISO = loc2.getISO3Country();
                    mCurrentCountryName = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
                } else if (editable.toString().startsWith("8") && editable.length() > 2 && (code.isEmpty() || code.equalsIgnoreCase("0")) && Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE").equalsIgnoreCase("RU")) {
                    String codeToUse = code;
                    value = editable.toString().substring(1);
                    if (codeToUse.isEmpty() || codeToUse.equalsIgnoreCase("0")) {
                        codeToUse = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE")));
                    }
                    mEdtxPhone.setText(codeToUse + value);
                    loc2 = new Locale("", icode);
                    mCurrentISO = loc2.getISO3Country();
                    mCurrentCountryName = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
                } else if (editable.length() > 3 && (code.isEmpty() || code.equalsIgnoreCase("0"))) {
                    mEdtxPhone.setText(PhoneNumberUtil.getInstance()
                            .getCountryCodeForRegion(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE")) + editable.toString());
                    loc2 = new Locale("", icode);
                    mCurrentISO = loc2.getISO3Country();
                    mCurrentCountryName = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
                }
            }

            // Text lengths at which the font was shrunk, most recent on top; one entry per 15 px
            // step, so pops and shrinks stay paired.
            Stack<Integer> lengths = new Stack<>();

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Every touch on the field hides the soft keyboard, so digits come only from the in-app
        // keypad. Returning false keeps the normal cursor, selection and context-menu handling.
        mEdtxPhone.setTextIsSelectable(true);
        mEdtxPhone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                try {
                    // Below API 26 the keyboard is hidden at once for the touched view. From API
                    // 26 on, the hide is posted so it runs after this touch is dispatched, for
                    // whichever view has focus by then.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
                        }

                    } else {
                        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    View view = getMainActivity().getCurrentFocus();
                                    if (view != null) {
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        imm.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        mImgvCountryFlag = (ImageView) mRootElement
                .findViewById(R.id.originCountryImageView);


        View delBtn = mRootElement.findViewById(R.id.btn_delete);


        // Every keypad key, the delete button and the call, contacts and history buttons go to
        // this fragment's onClick.
        mRootElement.findViewById(R.id.callerid_container).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_0).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_1).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_2).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_3).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_4).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_5).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_6).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_7).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_8).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_9).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_star).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_resh).setOnClickListener(this);
        delBtn.setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_call).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_contacts).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_call_history).setOnClickListener(this);

        mCallerListRootContainer.setOnClickListener(this);
        mRootElement.findViewById(R.id.callerid_list_container).setOnClickListener(this);


        mRootElement.findViewById(R.id.call_back_option).setOnClickListener(this);
        mRootElement.findViewById(R.id.call_through_option).setOnClickListener(this);
        mRootElement.findViewById(R.id.imgv_call_back_info).setOnClickListener(this);
        mRootElement.findViewById(R.id.imgv_call_through_info).setOnClickListener(this);
        // callTypeButton must be assigned here, because both branches below, and the posted
        // location callback, change its visibility.
        callTypeButton = mRootElement.findViewById(R.id.btn_call_type);
        // Offline, the call-type button is hidden. With an access number both on the user info and
        // from AccessNumberManager, the call-type manager runs its check; otherwise callback is
        // forced. Online, the same decision waits for the IP location refresh, and the button is
        // hidden only in the no-number case.
        if (!getMainActivity().checkConnection()) {
            callTypeButton.setVisibility(View.GONE);
            if (getMainActivity().getUserInfo().getCurrentAccessNumber() != null && AccessNumberManager.getCurrentAccessNumber(getMainActivity(), false) != null && !AccessNumberManager.getCurrentAccessNumber(getMainActivity(), false).isEmpty()) {
                getMainActivity().getCallTypeManager().checkCallBackWithoutNumber();
            } else {
                setCallTypeCallback(true);
            }
        } else {
            getMainActivity().getCallManager().refreshIpLocation(new Runnable() {
                @Override
                public void run() {
                    if (getMainActivity().getUserInfo().getCurrentAccessNumber() != null && AccessNumberManager.getCurrentAccessNumber(getMainActivity(), false) != null && !AccessNumberManager.getCurrentAccessNumber(getMainActivity(), false).isEmpty()) {
                        getMainActivity().getCallTypeManager().checkCallBackWithoutNumber();
                    } else {
                        callTypeButton.setVisibility(View.GONE);
                        setCallTypeCallback(true);
                    }
                }
            });
        }


        callTypeIv = (ImageView) mRootElement.findViewById(R.id.call_type_iv);

        callTypeButton.setOnClickListener(this);

        mCallTypeContainer.setOnClickListener(this);

        // callTypeIv is found just above; setCallTypeButtonLooks skips the icon while it is still
        // null.
        setCallTypeButtonLooks();


        // The delete button also gets onTouch, which arms repeated deletion on a hold; the single
        // deletion for a tap still comes from onClick.
        delBtn.setOnTouchListener(this);

        mImgvExpander.setOnClickListener(this);

        // An empty string lets keypad taps append and lets the watcher run.
        if (mCurrentPhone == null) {
            mCurrentPhone = "";
        }

        // Posted by deleteChar with a 1 s delay. It reads mTimer when it runs, so it starts the
        // timer built by the latest press, and it starts it on the UI thread.
        mRemoveTask = new Runnable() {
            @Override
            public void run() {
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimer.start();
                    }
                });
            }
        };
        // Marks flagPending so that the onResume after the picker returns runs refreshCode with
        // the two Prefs keys handed to the picker.
        View.OnClickListener countryClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                flagPending = true;
                getMainActivity().openFragment(CountryDialListFragmentOld.createInstanse("PREFS_DIAL_SELECTED_ISO", "PREFS_DIAL_SELECTED_COUNTRY"));
            }
        };

        mRootElement.findViewById(R.id.originCountryImageViewContainer).setOnClickListener(countryClick);

        getMainActivity().getAnaliticsManager().trackEvent("Dialer");


        isCliAnimating = false;
        isCallTypeAnimating = false;

        // A long press on the price plays the keypad wave and toggles the dialer background. The
        // view tag holds the toggle state: null means plain white, and an Integer means the
        // drawable background is on.
        txtv_price.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                awesomeWave();

                if (mDialerContainer != null) {
                    if (mDialerContainer.getTag() == null) {
                        mDialerContainer.setBackgroundResource(R.drawable.dialer_opt_background);
                        mDialerContainer.setTag(new Integer(0));
                    } else {
                        mDialerContainer.setBackgroundColor(Color.WHITE);
                        mDialerContainer.setTag(null);
                    }
                }
                return false;
            }
        });

        return mRootElement;
    }


    @Override
    public void onResume() {
        // The first resume, and any resume after a country pick or a processed call, reloads the
        // country. Otherwise a saved restore-after-call tab (any value other than -1) is cleared
        // and the last called number is put back.
        if (flagPending) {
            flagPending = false;
            refreshCode();
        } else if (Prefs.getInt("PREFS_RESTORE_AFTER_CALL_TAB", -1) != -1) {
            Prefs.save("PREFS_RESTORE_AFTER_CALL_TAB", -1);
            mCurrentPhone = Prefs.getString("PREFS_LAST_CALLED_PHONE_NUMBER");
            updatePhoneText();
        }
        // override true forces a price request for any number of 6 or more characters, including
        // odd lengths.
        checkForPriceRequest(true);

        showBalance();


        refreshCliList();
        // The need-refresh flag triggers one extra CLI refresh and is then cleared.
        if (Prefs.getBoolean("PREFS_NEED_REFRESH_CLI", false)) {
            refreshCliList();
            Prefs.save("PREFS_NEED_REFRESH_CLI", false);
        }

        super.onResume();

        // The first visit queues the menu, caller-ID and dial tour. The balance and history tour
        // waits until a call has been processed, which sets SHOWCASE_DIALER_BALANCE_CALLED in
        // call.
        if (Prefs.getBoolean("SHOWCASE_DIALER_UNSEEN", true)) {
            Prefs.save("SHOWCASE_DIALER_UNSEEN", false);
            getMainActivity().addTour(R.string.showcase_menu, getMainActivity().getDrawerButton(), true, false);
            getMainActivity().addTour(R.string.showcase_cli, mRootElement.findViewById(R.id.callerid_container), false, false);
            getMainActivity().addTour(R.string.showcase_dial, mRootElement.findViewById(R.id.phoneNumberLayout), false, false);
            getMainActivity().showShow();
        } else if (Prefs.getBoolean("SHOWCASE_DIALER_BALANCE_UNSEEN", true)) {
            if (Prefs.getBoolean("SHOWCASE_DIALER_BALANCE_CALLED", false)) {
                Prefs.save("SHOWCASE_DIALER_BALANCE_UNSEEN", false);
                getMainActivity().addTour(R.string.showcase_balance, getMainActivity().getBarBalanceView(), true, false);
                getMainActivity().addTour(R.string.showcase_history, mRootElement.findViewById(R.id.btn_call_history), true, true);
                getMainActivity().showShow();
            }
        }

        if (!getMainActivity().isLoadingContacts()) {
            getMainActivity().startAllContactUpdater(null, false);
        }
    }

    // Any context item is treated as paste, using the primary clip's first item coerced to text;
    // an empty clipboard or empty text changes nothing.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String pastedText = null;
        ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            ClipDescription description = clip.getDescription();
            if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                pastedText = clip.getItemAt(0).getText().toString();
            }
            pastedText = clip.getItemAt(0).coerceToText(getMainActivity()).toString();
        }
        if (!TextUtils.isEmpty(pastedText)) {
            mEdtxPhone.setText(pastedText);
            mCurrentPhone = pastedText;
            mEdtxPhone.setSelection(mEdtxPhone.getText().length());
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The single Paste item reuses the view's id as its item id.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getMainActivity().getString(R.string.cmd_paste));
    }


    // The argument is the new closed state: false opens, true closes. Calls during an animation,
    // or for the state already set, return at once.
    private void openCallerList(boolean isOpen) {

        if (isCliAnimating) {
            return;
        }

        if (isCallerListClosed == isOpen) {
            return;
        }

        isCallerListClosed = isOpen;

        // Slide distance is the dialer height plus ok_h plus 10 dp, for example 900 + 120 + 30 px
        // at density 3 = 1050 px.
        if (mDialerContainerH == 0) {
            mDialerContainerH = mDialerContainer.getMeasuredHeight() + (int) getMainActivity().getResources().getDimension(R.dimen.ok_h) + UiUtils.dipToPx(getMainActivity(), 10);
        }

        isCliAnimating = true;
        // Opening slides the panel from -distance down to 0 over 700 ms, showing the root and
        // bringing it to the front at the start. Closing slides it back up and only hides the root
        // and raises the dialer when the slide ends.
        if (!isCallerListClosed) {

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mImgvExpander.setImageResource(R.drawable.arrow_blue_up);
            ObjectAnimator animator = ObjectAnimator.ofFloat(mCallerContainer, "translationY", -mDialerContainerH, 0);
            animator.setDuration(700);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mCallerListRootContainer.setVisibility(View.VISIBLE);
                    mCallerListRootContainer.bringToFront();
                    mCallerListRootContainer.requestLayout();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The guard is cleared on both end and cancel, so an interrupted slide does
                    // not lock the panel.
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } else {
            mImgvExpander.setImageResource(R.drawable.arrow_blue_down);

            ObjectAnimator animator = ObjectAnimator.ofFloat(mCallerContainer, "translationY", 0, -mDialerContainerH);
            animator.setDuration(700);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mCallerListRootContainer.setVisibility(View.INVISIBLE);
                    mDialerContainer.bringToFront();
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    // Same contract as openCallerList: the argument is the new closed state. The list rises from
    // +distance below into place over 350 ms, and closing slides it back down and hides it at the
    // end.
    private void openCallTypeList(boolean isOpen) {
        if (isCallTypeAnimating) {
            return;
        }

        if (isCallTypeListClosed == isOpen) {
            return;
        }

        isCallTypeListClosed = isOpen;


        if (mCallTypeH == 0) {
            // Twice one option's height covers the two rows, callback and call-through.
            mCallTypeH = mRootElement.findViewById(R.id.call_back_option).getMeasuredHeight() * 2;
        }


        isCallTypeAnimating = true;
        if (!isCallTypeListClosed) {

            mCallTypeExpander.setImageResource(R.drawable.arrow_white_down);
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator animator = ObjectAnimator.ofFloat(mCallTypeContainer, "translationY", mCallTypeH, 0);
            // Alpha runs from 1 to 1, so the list stays fully opaque while it slides.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mCallTypeListRootContainer, "alpha", 1, 1);
            animatorSet.setDuration(350);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mCallTypeListRootContainer.setVisibility(View.VISIBLE);
                    mCallTypeListRootContainer.bringToFront();
                    mCallTypeListRootContainer.requestLayout();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    isCallTypeAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCallTypeAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.playTogether(animator, alpha);
            animatorSet.start();
        } else {

            mCallTypeExpander.setImageResource(R.drawable.arrow_white_up);

            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator animator = ObjectAnimator.ofFloat(mCallTypeContainer, "translationY", 0, mCallTypeH);
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mCallTypeListRootContainer, "alpha", 1, 1);
            animatorSet.setDuration(350);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mCallTypeListRootContainer.setVisibility(View.INVISIBLE);
                    mDialerContainer.bringToFront();
                    isCallTypeAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    isCallTypeAnimating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animatorSet.playTogether(animator, alpha);
            animatorSet.start();
        }
    }

    // Skips the balance refresh while user data is still being fetched.
    private void showBalance() {
        if (!getMainActivity().isRetrievingUserData()) {
            getMainActivity().refreshBalance();
        }
    }

    // Shows all three spinners: the main price and the two option prices.
    private void showPriceProgress() {
        try {
            mPriceProgress.setVisibility(View.VISIBLE);
            ctProgress.setVisibility(View.VISIBLE);
            cbProgress.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    // Pads one-decimal prices to two, e.g. "0.5" becomes "0.50"; "0.123" is kept. A value without
    // "." is shown as it is.
    private void showPrice(String callThrough, String callBack) {
        try {
            if (callThrough != null) {
                // The pattern splits on a literal dot, so "0.5" gives ["0", "5"] and gets a
                // trailing 0.
                String patternValue = "\\.";

                String arr[] = callThrough.split(patternValue);
                if (arr != null && arr.length > 1 && arr[1].length() == 1) {
                    callThrough += "0";
                }
            } else {
                callThrough = "";
            }
            if (callBack != null) {
                String patternValue = "\\.";

                String arr[] = callBack.split(patternValue);
                if (arr != null && arr.length > 1 && arr[1].length() == 1) {
                    callBack += "0";
                }
            } else {
                callBack = "";
            }


            // The main label shows the price for the selected call type. The call-through label is
            // always set, even to "$" when its price is missing, while the callback label is left
            // as it was when its price is empty.
            if (getMainActivity().getCallTypeManager().getCallBack()) {
                txtv_price.setText(getMainActivity().getString(R.string.price_pattern) + " $" + callBack);
            } else {
                txtv_price.setText(getMainActivity().getString(R.string.price_pattern) + " $" + callThrough);
            }
            ctPrice.setText("$" + callThrough);
            if (callBack != null && !callBack.isEmpty()) {
                cbPrice.setText("$" + callBack);
            }

            // The price tour shows once, after the first dialer tour has been seen. It is paired
            // with the call-type tour when that button is visible.
            if (!Prefs.getBoolean("SHOWCASE_DIALER_UNSEEN", true) && Prefs.getBoolean("SHOWCASE_PRICE_DIALER_UNSEEN", true)) {
                if (callTypeButton.getVisibility() == View.VISIBLE) {
                    getMainActivity().addTour(R.string.showcase_price, txtv_price, false, false);
                    getMainActivity().addTour(R.string.showcase_call_type, callTypeButton, false, true);
                    getMainActivity().showShow();
                } else {
                    getMainActivity().showSingle(R.string.showcase_price, txtv_price, false, false);
                }

                Prefs.save("SHOWCASE_PRICE_DIALER_UNSEEN", false);
            }
        } catch (Exception e) {

        }
    }

    private void hidePrice() {
        txtv_price.setText("");
        ctPrice.setText("");
        cbPrice.setText("");
    }

    private void hidePriceProgress() {
        try {
            mPriceProgress.setVisibility(View.INVISIBLE);
            ctProgress.setVisibility(View.INVISIBLE);
            cbProgress.setVisibility(View.INVISIBLE);
        } catch (Exception e) {

        }
    }

    // Offline, only the spinners are hidden and old prices stay. Without an auth number, only the
    // call-through price is fetched and the callback label is left alone. With one, both prices
    // come from a single request. Parse errors are ignored, but the spinners are always hidden.
    private void loadPrice(String number) {
        boolean isInternetConnected = getMainActivity().checkConnection();
        TallerexLogger.log("Dialer", "Api", "Internet connection: " + isInternetConnected + " Before GetCallPriceByPrefix");
        if (!isInternetConnected) {
            hidePriceProgress();
            return;
        }
        showPriceProgress();

        if (AuthNumberManager.isAuthNumberEmpty()) {
            getMainActivity().getApiClient().getCallByPrefix(number, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    TallerexLogger.log(null, "Api", " Response success: GetCallPriceByPrefix; (no auth)response: " + content);

                    try {
                        JSONObject ar = new JSONObject(content);
                        String callThroughPrice = ar.getString("PriceExact_USD");
                        showPrice(callThroughPrice, null);
                    } catch (Exception ignored) {
                    }
                    hidePriceProgress();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log(null, "Api", " Response fail: GetCallPriceByPrefix; response: " + content);
                    hidePriceProgress();
                }
            });
        } else {

            getMainActivity().getApiClient().getCallPricesByPrefixNew(number, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    TallerexLogger.log(null, "Api", " Response success: GetCallPricesByPrefix; response: " + content);

                    try {
                        JSONObject ar = new JSONObject(content);
                        JSONObject callT = ar.getJSONObject("Callthrough");
                        JSONObject callBack = ar.getJSONObject("Callback");
                        String callThroughPrice = callT.getString("PriceExact_USD");
                        String callBackPrice = callBack.getString("PriceExact_USD");
                        showPrice(callThroughPrice, callBackPrice);
                    } catch (Exception ignored) {
                    }
                    hidePriceProgress();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log(null, "Api", " Response fail: GetCallPricesByPrefix; response: " + content);
                    // Only the authenticated path clears old prices on failure; the
                    // unauthenticated path keeps whatever was shown.
                    hidePrice();
                    hidePriceProgress();
                }
            });
        }
    }

    // Requests at even lengths of 6 or more, or at any length of 6 or more when override is set.
    // Typing digits 6, 7 and 8 sends requests at 6 and 8, and a 5-character number clears the
    // labels.
    private void checkForPriceRequest(boolean override) {
        String number = mCurrentPhone;
        int len = number.length();
        if (len >= 6 && (len % 2 == 0 || override)) {
            loadPrice(number);
        } else if (len < 6) {
            hidePrice();
        }
    }

    // Picks the country from the SIM, then the network, then the configured locale. It sets
    // mCurrentISO and mCurrentCountryName, and returns the flag drawable id or 0. Example: SIM iso
    // "de" becomes Locale country "DE", ISO3 "DEU", drawable "deu".
    public int getCurrentCountryFlag() {
        TelephonyManager tm = (TelephonyManager) getMainActivity()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountry = "";
        if (tm != null) {
            isoCountry = tm.getSimCountryIso();
        }
        if (isoCountry == null || isoCountry.isEmpty())
            isoCountry = tm.getNetworkCountryIso();
        Locale currentLocal;
        if (isoCountry != null && !isoCountry.isEmpty()) {
            currentLocal = new Locale("", isoCountry);
        } else {
            currentLocal = getResources().getConfiguration().locale;
        }

        mCurrentISO = currentLocal.getISO3Country();
        mCurrentCountryName = currentLocal.getCountry();
        String lbl = currentLocal.getISO3Country().toLowerCase(Locale.ROOT);
        return getResources().getIdentifier("drawable/" + lbl, null, getMainActivity().getPackageName());
    }

    // Writes the dial prefix for a two-letter region into the field, which then runs the watcher.
    // The fixed prefixes match the watcher's override table, so "6723" maps back to NF and "77" to
    // KZ.
    private void setInternationalPrefix(String iso) {

        String brandCode = "";

        if (iso.equalsIgnoreCase("AQ")) {
            mEdtxPhone.setText("672");
            return;
        }
        if (iso.equalsIgnoreCase("CC")) {
            mEdtxPhone.setText("6189162");
            return;
        }
        if (iso.equalsIgnoreCase("CX")) {
            mEdtxPhone.setText("6189164");
            return;
        }
        if (iso.equalsIgnoreCase("KZ")) {
            mEdtxPhone.setText("77");
            return;
        }
        if (iso.equalsIgnoreCase("NF")) {
            mEdtxPhone.setText("6723");
            return;
        }
        if (iso.equalsIgnoreCase("PN")) {
            mEdtxPhone.setText("64");
            return;
        }
        // MF and BL share the 590 prefix, and this flag lets the watcher show the chosen one.
        if (iso.equalsIgnoreCase("MF")) {
            isSaintMartin = true;
        } else if (iso.equalsIgnoreCase("BL")) {
            isSaintMartin = false;
        }
        Phonenumber.PhoneNumber phoneNumber = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            // Parsing a dummy number in the region is how the region's calling code is obtained,
            // for example "DE" gives 49. A parse failure clears the field.
            phoneNumber = PhoneNumberUtil.getInstance().parse("111", iso);
            phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            mEdtxPhone.setText("");
            return;
        }
        String code = String.valueOf(phoneNumber.getCountryCode());

        // NANP regions other than US, and IM, add the leading area-code digits of the library's
        // example number, so the field already names the region.
        if (code.equalsIgnoreCase("1") && !iso.equalsIgnoreCase("US") || iso.equalsIgnoreCase("IM")) {
            int codeLength = phoneUtil.getLengthOfGeographicalAreaCode(phoneUtil.getExampleNumber(iso));
            brandCode = String.valueOf(phoneUtil
                    .getExampleNumber(iso).getNationalNumber()).substring(0, codeLength);
        }

        if (iso.equalsIgnoreCase("CA")) {
            brandCode = "416";
        }

        mEdtxPhone.setText(code + brandCode);

    }

    // A new id slides the old flag out; when that ends, the image is set and slides in. The
    // listener is replaced on each call, so overlapping calls end on the latest id. currentFlagId
    // changes at once, before the animation finishes.
    private void switchFlagsTo(final int resid) {
        boolean needftc = !(resid == this.currentFlagId);
        if (fin == null) {
            fin = AnimationUtils.loadAnimation(
                    getMainActivity(), R.anim.slide_in_right);
            fin.setInterpolator(new DecelerateInterpolator());
            fin.setDuration(ANIMTIME);
        }
        if (fout == null) {
            fout = AnimationUtils.loadAnimation(
                    getMainActivity(), R.anim.slide_out_left);
            fout.setInterpolator(new AccelerateInterpolator());
            fout.setDuration(ANIMTIME);
        }
        fout.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImgvCountryFlag.setImageResource(resid);
                mImgvCountryFlag.startAnimation(fin);
            }
        });
        if (needftc) {
            mImgvCountryFlag.startAnimation(fout);
        } else {
            mImgvCountryFlag.setImageResource(resid);
        }
        currentFlagId = resid;
    }

    @Override
    public String getTitle() {
        return "";
    }

    // Pushes mCurrentPhone into the field with the cursor at the end; this runs the watcher.
    private void updatePhoneText() {
        if (mEdtxPhone != null) {
            mEdtxPhone.setText(mCurrentPhone);
            mEdtxPhone.setSelection(mEdtxPhone.getText().length());
        }
    }


    // The ongoing flag makes onClick ignore further call taps. The call starts with all three
    // checks after the IP location refresh.
    private void preCall() {
        getMainActivity().setOngoingCallAttempt(true);
        getMainActivity().getCallManager().refreshIpLocation(new Runnable() {
            @Override
            public void run() {
                call(true, true, true);
            }
        });
    }


    // Each flag enables one check. When an alert for that check is confirmed, call runs again with
    // that check and the ones before it turned off, so each alert shows at most once per attempt.
    private void call(final boolean checkRoaming, final boolean checkNonLocal, final boolean checkLocation) {

        final String simCountry = Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO");

        String accessNumberToUse = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);

        String phone = mEdtxPhone.getText().toString();
        String phoneFromPrefs = Prefs.getString("PREFS_LAST_CALLED_PHONE_NUMBER");
        // Length limits are set by the calling code of mCurrentISO. For GBR (44, two digits), 2 or
        // fewer characters counts as empty and redials the last called number if there is one, or
        // shows a toast. 3 to 7 characters is too short.
        if (phone.length() <= String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(App.iso3TOiso2(mCurrentISO))).length()) {
            getMainActivity().setOngoingCallAttempt(false);
            if (phoneFromPrefs.equals("")) {
                Toast.makeText(getMainActivity(), R.string.error_empty_number, Toast.LENGTH_SHORT).show();
                return;
            }
            mEdtxPhone.setText(phoneFromPrefs);
            mCurrentPhone = phoneFromPrefs;
            return;
        } else if (phone.length() <= String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(App.iso3TOiso2(mCurrentISO))).length() + 5) {
            Toast.makeText(getMainActivity(), R.string.error_short_number, Toast.LENGTH_SHORT).show();
            getMainActivity().setOngoingCallAttempt(false);
            return;
        }

        Prefs.save("PREFS_DIAL_SELECTED_ISO", mCurrentISO);
        Prefs.save("PREFS_DIAL_SELECTED_COUNTRY", mCurrentCountryName);


        // After a confirmed roaming alert, the location and non-local checks still run.
        if (checkRoaming && PhoneUtils.isRoaming(getMainActivity())) {
            try {
                getMainActivity().getCallManager().showRoamingAlert(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        call(false, true, true);
                    }
                });
            } catch (Exception e) {

            }
            return;
        }

        if (checkLocation) {
            // The location alert appears only when GPS is off and no IP country has been saved.
            if (!getMainActivity().isGpsEnabled() && Prefs.getString("PREFS_LAST_IP_COUNTRY_ISO", "").isEmpty()) {
                try {
                    getMainActivity().getCallManager().showLocationAlert(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            call(false, true, false);
                        }
                    }, accessNumberToUse);
                } catch (Exception e) {
                }
                return;
            }
        }
        String currentAccessNumberCountry = AccessNumberManager.getCurrentAccessCountryISO3(getMainActivity());
        // Warns when the access number's country differs from the saved SIM country; a null access
        // country skips this check.
        if (checkNonLocal && currentAccessNumberCountry != null && !simCountry.equalsIgnoreCase(currentAccessNumberCountry)) {
            try {
                getMainActivity().getCallManager().showNonLocalAlert(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        call(false, false, false);
                    }
                });
            } catch (Exception e) {
            }
            return;
        }

        Prefs.save("PREFS_LAST_CALL_PHONE", mCurrentPhone);

        String simCounryNameCheck = "";
        if (simCountry != null) {
            simCounryNameCheck = simCountry.toUpperCase();
        }
        // The "+" makes the parser read the leading digits as the calling code instead of a
        // national number.
        final PhoneStruct ps = PhoneUtils.parseNumber(mCurrentISO, "+" + phone);

        final OutCallerInfo callerInfo = new OutCallerInfo();
        callerInfo.setmLocalPhone("(+" + ps.getCode() + ") " + ps.getPhone());
        callerInfo.setmName(PhoneUtils.getNameByPhone(getMainActivity(), phone));


        // The same code, caller ID and call-type values go to a per-attempt event, and also to the
        // once-only events that PREFS_DID_LOG_CALL gates.
        Bundle paramBack = new Bundle();

        Map<String, Object> valueMapBack = new HashMap<>();
        paramBack.putString("code", ps.getCode());
        paramBack.putString("cli", CallManager.getCurrentCallerIdName());
        paramBack.putBoolean("callback", getMainActivity().getCallTypeManager().getCallBack());
        valueMapBack.put("code", ps.getCode());
        valueMapBack.put("cli", CallManager.getCurrentCallerIdName());
        valueMapBack.put("callback", getMainActivity().getCallTypeManager().getCallBack());

        TallerexFacebookLogger.fbLogCustom("tryTocall", paramBack);
        if (!Prefs.getBoolean("PREFS_DID_LOG_CALL", false)) {
            TallerexFacebookLogger.fbLogCustom("fb_mobile_spent_credits", null);
            TallerexFacebookLogger.afLogCustom(getMainActivity(), "tryTocall", valueMapBack);
            Prefs.save("PREFS_DID_LOG_CALL", true);
        }

        // On success, call-through dials the processed number and callback shows the waiting
        // screen. The number and country are then saved, mCurrentPhone is cleared, and flagPending
        // makes the next resume reset the field to the saved country's prefix.
        getMainActivity().getCallManager().initCall(ps.getOriginalPhone(), accessNumberToUse, getMainActivity().getUserInfo().getPinCode(), mCurrentISO, new PhoneProcessingListener() {
            @Override
            public void phoneProcessed(String number, String cliName) {
                if (!getMainActivity().getCallTypeManager().getCallBack()) {
                    getMainActivity().getCallManager().callDial(number, cliName, callerInfo);
                } else {
                    getMainActivity().showWaitingForCallback();
                }

                getMainActivity().setOngoingCallAttempt(false);
                Prefs.save("SHOWCASE_DIALER_BALANCE_CALLED", true);

                Prefs.save("PREFS_LAST_CALLED_PHONE_NUMBER", mEdtxPhone.getText().toString());
                Prefs.save("PREFS_DIAL_SELECTED_ISO", mCurrentISO);
                // Saved as a two-letter code converted from mCurrentISO, unlike the earlier save
                // of mCurrentCountryName.
                Prefs.save("PREFS_DIAL_SELECTED_COUNTRY", App.iso3TOiso2(mCurrentISO));
                mCurrentPhone = "";

                flagPending = true;
            }

            @Override
            public void failedProcessPhone() {
                getMainActivity().setOngoingCallAttempt(false);
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Clicks are dropped while another fragment is on top and resumed.
        if (getMainActivity().getTopFragment() != null && getMainActivity().getTopFragment().isResumed()) {
            return;
        }

        // With the caller-ID panel open, any click only closes it.
        if (!isCallerListClosed) {
            openCallerList(!isCallerListClosed);
            return;
        }
        // only calling and switching the call type force a price request
        boolean doUpdate = false;

        switch (v.getId()) {
            case R.id.callerid_container:
                // The caller-ID panel opens only when online; offline it shows the caller-ID
                // alert.
                if (getMainActivity().checkConnection()) {
                    openCallerList(!isCallerListClosed);
                } else {
                    getMainActivity().showCliAlert(null);
                }
                break;
            case R.id.imgv_expander:
                if (getMainActivity().checkConnection()) {
                    openCallerList(!isCallerListClosed);
                } else {
                    getMainActivity().showCliAlert(null);
                }
                break;
            case R.id.btn_0:
                mCurrentPhone += "0";
                break;
            case R.id.btn_1:
                mCurrentPhone += "1";
                break;
            case R.id.btn_2:
                mCurrentPhone += "2";
                break;
            case R.id.btn_3:
                mCurrentPhone += "3";
                break;
            case R.id.btn_4:
                mCurrentPhone += "4";
                break;
            case R.id.btn_5:
                mCurrentPhone += "5";
                break;
            case R.id.btn_6:
                mCurrentPhone = mCurrentPhone + ("6");
                break;
            case R.id.btn_7:
                mCurrentPhone = mCurrentPhone + ("7");
                break;
            case R.id.btn_8:
                mCurrentPhone = mCurrentPhone + ("8");
                break;
            case R.id.btn_9:
                mCurrentPhone = mCurrentPhone + ("9");
                break;
            case R.id.btn_star:
                mCurrentPhone = mCurrentPhone + ("*");
                break;
            case R.id.btn_resh:
                mCurrentPhone = mCurrentPhone + ("#");
                break;
            // Removes one character per tap; does nothing on an empty number.
            case R.id.btn_delete:
                if (mCurrentPhone.length() > 0) {
                    mCurrentPhone = mCurrentPhone.substring(0,
                            mCurrentPhone.length() - 1);
                }
                break;
            case R.id.btn_contacts:
                getMainActivity().openContacts();
                break;
            case R.id.btn_call:
                doUpdate = true;

                // Ignored while an attempt is in progress. When the call-type manager's check
                // returns true, no call is started here.
                if (!getMainActivity().isOngoingCallAttempt()) {
                    if (!getMainActivity().getCallTypeManager().checkCallBackWithoutNumber()) {
                        preCall();
                    }
                }
                break;
            case R.id.btn_call_history:
                getMainActivity().openCallHistory();
                break;

            // Choosing an option sets the call type, updates the icon, toggles the list and asks
            // for a price with override.
            case R.id.call_back_option:
                doUpdate = true;
                setCallTypeCallback(true);
                openCallTypeList(!isCallTypeListClosed);
                break;

            case R.id.call_type_list_container:
                openCallTypeList(!isCallTypeListClosed);
                break;

            case R.id.call_through_option:
                doUpdate = true;
                setCallTypeCallback(false);
                openCallTypeList(!isCallTypeListClosed);
                break;

            case R.id.btn_call_type:
                onCallTypeClicked();
                break;

            case R.id.imgv_call_back_info:
                showItemInfoPopup(getResources().getString(R.string.call_back_info));
                break;

            case R.id.imgv_call_through_info:
                showItemInfoPopup(getResources().getString(R.string.call_through_info));
                break;
        }


        // Runs after every click, so each key tap re-checks the price and rewrites the field
        // through the watcher.
        checkForPriceRequest(doUpdate);
        updatePhoneText();

        if (v instanceof AutofadingLinearLayout) {
            ((AutofadingLinearLayout) v).startBgFade();
        }
    }

    // Fades the twelve keys column by column with a delay of 100 ms times (column + row). btn_1
    // fades at 0 ms, btn_2 and btn_4 at 100 ms, and btn_resh last at 500 ms, giving a diagonal
    // sweep.
    private void awesomeWave() {
        final int[][] rootElements = new int[][]{
                new int[]{R.id.btn_1, R.id.btn_4, R.id.btn_7, R.id.btn_star},
                new int[]{R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_0},
                new int[]{R.id.btn_3, R.id.btn_6, R.id.btn_9, R.id.btn_resh},
        };
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                final View v = mRootElement.findViewById(rootElements[i][j]);
                if (v instanceof AutofadingLinearLayout) {
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((AutofadingLinearLayout) v).startBgFade();
                        }
                    }, 100 * (i + j));
                }
            }
        }
    }

    // The call type is stored in the call-type manager, and getCallBack reads it back everywhere
    // here.
    private void setCallTypeCallback(boolean callBack) {
        getMainActivity().getCallTypeManager().setCallBack(callBack);
        setCallTypeButtonLooks();
    }

    private void onCallTypeClicked() {
        openCallTypeList(!isCallTypeListClosed);
    }

    // Shows the callback icon or the call-through icon, following the manager's current setting.
    private void setCallTypeButtonLooks() {
        boolean callBack = getMainActivity().getCallTypeManager().getCallBack();

        if (callTypeIv != null) {
            if (callBack) {
                callTypeIv.setImageResource(R.drawable.ic_cb);
            } else {
                callTypeIv.setImageResource(R.drawable.ic_ct);
            }
        }
    }

    // Call-type toggle; hidden while offline or when there is no access number, and shown again by
    // onReconnected.
    private View callTypeButton;


    // Runs on ACTION_DOWN of the delete button. It re-arms the 1 s hold delay and builds a fresh
    // timer; the character for the tap itself is removed by onClick.
    private void deleteChar() {

        if (mEdtxPhone != null) {
            mEdtxPhone.removeCallbacks(mRemoveTask);
            mEdtxPhone.postDelayed(mRemoveTask, 1000);

            // After a 1 s hold, mRemoveTask starts this timer, which removes one character every
            // 90 ms until ACTION_UP or ACTION_CANCEL cancels it or 9999999 ms pass. Each press replaces the
            // previous timer.
            mTimer = new CountDownTimer(9999999, 90) {

                public void onTick(long millisUntilFinished) {
                    // Deletion is gated on and cuts mCurrentPhone; the watcher keeps the field
                    // equal to it.
                    if (mCurrentPhone.length() > 0) {
                        mCurrentPhone = mCurrentPhone.substring(0,
                                mCurrentPhone.length() - 1);
                        mEdtxPhone.setText(mCurrentPhone);
                    }
                }

                public void onFinish() {
                }
            };
        }

    }

    // Returns false, so the click still fires on release. Cancelling only happens once a timer
    // exists.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                deleteChar();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTimer != null) {
                    mTimer.cancel();
                    if (mEdtxPhone != null) {
                        mEdtxPhone.removeCallbacks(mRemoveTask);
                    }
                }
                break;
        }
        return false;
    }


    public boolean isCallerListOpened() {
        return !isCallerListClosed;
    }

    public boolean isCallTypeListOpened() {
        return !isCallTypeListClosed;
    }

    // Closes whichever panels are open and returns true if any was, so the back press is consumed.
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (!isCallerListClosed) {
            openCallerList(!isCallerListClosed);
            handled = true;
        }
        if (!isCallTypeListClosed) {
            openCallTypeList(!isCallTypeListClosed);
            handled = true;
        }
        return handled;
    }


    private void updateCurrentCallerInfo() {
        getMainActivity().getCliManager().updateCurrentCallerInfo(mTxtvFrom, true);
    }


    // Builds a new adapter on every delivery. Tapping row 0 sets caller-ID type 1, the last row
    // type 3 and the row before it type 2; every other row sets type 4 with that item's phone, DID
    // ISO and title. With 5 items, rows 1 and 2 are custom. Each tap then refreshes the label and
    // closes the panel.
    private void fillCallerListRun(List<CallerItem> settings) {

        mItems = settings;
        mAdapter = new CallerSettingsAdapter(getMainActivity(), mItems, true, true);
        mListView.setAdapter(mAdapter);
        mAdapter.setNotNumberListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().alertNoNumber();
            }
        });
        mAdapter.setListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                if (position == 0) {
                    getMainActivity().getCallManager().saveCallerInfo(1, "", "","");
                } else if (position == mItems.size() - 1) {
                    getMainActivity().getCallManager().saveCallerInfo(3, "", "", "");
                } else if (position == mItems.size() - 2) { //send sim
                    getMainActivity().getCallManager().saveCallerInfo(2, "", "", "");
                } else {
                    getMainActivity().getCallManager().saveCallerInfo(4, mItems.get(position).getmPhone(), mItems.get(position).getDidIso(), mItems.get(position).getmTitle());
                }
                updateCurrentCallerInfo();
                openCallerList(!isCallerListClosed);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int position = (int) v.getTag();
                    CallerItem item = mItems.get(position);
                    // Packages are sorted by their first product's DID location, so equal
                    // locations sit next to each other and lastLocation keeps one paragraph per
                    // location. For example, London, London, Paris gives two paragraphs. The
                    // formatted DID is preferred, the raw DID is the fallback, and a package that
                    // throws is skipped.
                    if (position == 0) { //info about default callerid
                        getMainActivity().setUserInfo(null);
                        List<Package> packages = getMainActivity().getUserInfo().getPackages();
                        Collections.sort(packages, new Comparator<Package>() {
                            @Override
                            public int compare(Package lhs, Package rhs) {
                                try {
                                    return lhs.getProduct().get(0).getDIDLocation().compareTo(rhs.getProduct().get(0).getDIDLocation());
                                } catch (Exception e) {
                                    return 0;
                                }
                            }
                        });
                        String value = getMainActivity().getString(R.string.call_always_def_pattern);
                        String valueGen = "";
                        String lastLocation = "";
                        for (int i = 0; i < packages.size(); i++) {
                            try {
                                String location = packages.get(i).getProduct().get(0).getDIDLocation();
                                String number = packages.get(i).getFormattedDidNumber();
                                if (number == null) {
                                    number = packages.get(i).getProduct().get(0).getDID();
                                }
                                if (!lastLocation.equals(location)) {
                                    valueGen += String.format(value, location, location, number) + "\n\n";
                                    lastLocation = location;
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        valueGen += getMainActivity().getString(R.string.call_always_def_last);
                        showItemInfoPopup(valueGen);
                    } else if (position == mItems.size() - 1) {
                        String value = getMainActivity().getString(R.string.call_always_not_send_patter);
                        showItemInfoPopup(value);
                    } else if (position == mItems.size() - 2) { //info for always send sim caller id
                        String value = getMainActivity().getString(R.string.call_always_send_sim_patter);
                        showItemInfoPopup(value);
                    } else { //info for custom caller id
                        String value = getMainActivity().getString(R.string.call_always_send_patter);
                        showItemInfoPopup(String.format(value, item.getFormattedNumber()));
                    }

                } catch (Exception e) {

                }
            }
        });
    }


    // Plain message dialog; the OK button just dismisses it.
    private void showItemInfoPopup(String value) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setMessage(value);

        builder.setPositiveButton(R.string.ok, null);

        builder.show();
    }


    // Offline state: closes the caller-ID panel, swaps the expander icon, hides the call-type
    // button and clears prices.
    @Override
    public void onDisconnected() {
        if (!isCallerListClosed) {
            openCallerList(!isCallerListClosed);
        }
        mImgvExpander.setImageResource(R.drawable.ic_caller_info);
        callTypeButton.setVisibility(View.GONE);
        mRootElement.findViewById(R.id.btn_call).requestLayout();
        setCallTypeButtonLooks();
        updateCurrentCallerInfo();
        hidePrice();
    }

    // Restores the online controls and refreshes the balance and the caller list. The price check
    // runs without override, so it fires only at even lengths of 6 or more.
    @Override
    public void onReconnected() {
        mImgvExpander.setImageResource(R.drawable.arrow_blue_down);
        callTypeButton.setVisibility(View.VISIBLE);
        mRootElement.findViewById(R.id.btn_call).requestLayout();
        setCallTypeButtonLooks();
        updateCurrentCallerInfo();
        showBalance();
        checkForPriceRequest(false);
        refreshCliList();
    }
}
