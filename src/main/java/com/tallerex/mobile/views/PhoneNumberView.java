/*
 * Phone number entry that watches the digits typed, works out which country's calling code they
 * start with, highlights that code, shows the matching flag and rewrites trunk-prefixed input into
 * international form. The text watcher installed in init does this on every edit, guarded by
 * isEditing so its own setText calls do not re-run it, and hands the region to switchFlagsTo,
 * which animates the flag and reports the code to mapIface. Picking a country goes through
 * countryCodeSelectionListener; when onResume finds refreshCodeRequested set, refreshCode reads
 * the stored country and setInternationalPrefix writes its prefix into the field, which the
 * watcher then resolves again.
 */
package com.tallerex.mobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.interfaces.CountryCodeMapIface;
import com.tallerex.mobile.interfaces.CountryCodeSelectionListener;
import com.tallerex.mobile.interfaces.EditTextContextActionListener;
import com.tallerex.mobile.interfaces.FragmentResumeListener;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;

import java.util.Locale;
import java.util.Stack;

public class PhoneNumberView extends RelativeLayout implements FragmentResumeListener {

    /**
     * Static, so one request is shared by every instance; the first instance whose onResume sees
     * it clears it and refreshes.
     */
    public static boolean refreshCodeRequested = false;
    /**
     * Duration in milliseconds of each half of the flag slide, out and in.
     */
    private static final int ANIMTIME = 100;

    private CountryCodeMapIface mapIface;
    private ClipboardActionAwareEditText mEdtxPhone;
    /**
     * mCurrentCountryName holds a two-letter region code, not a display name: the watcher and
     * getCurrentCountryFlag store region codes in it, and refreshCode passes it to
     * setInternationalPrefix as a region. mCurrentPhone is the last text the watcher handled, used
     * to tell real edits from its own re-sets.
     */
    private String mCurrentCountryName, mCurrentISO, mCurrentPhone;
    private CountryCodeSelectionListener countryCodeSelectionListener;
    private boolean isBig = false;
    private ImageView mImgvCountryFlag;
    /**
     * Set around every setText the watcher performs, so the nested afterTextChanged that call
     * causes returns at once instead of resolving again.
     */
    private boolean isEditing = false;
    /**
     * Drawable id of the flag shown or being slid in; switchFlagsTo compares against it to decide
     * whether to animate.
     */
    private int currentFlagId;
    /**
     * Code 590 is shared by two regions, so the last choice made through setInternationalPrefix
     * decides which of them the watcher picks.
     */
    private boolean isSaintMartin = false;
    /**
     * One span object reused across edits, so removeSpan can take the previous highlight off
     * before it is set again.
     */
    private ForegroundColorSpan fcs;
    /**
     * Loaded by the first switchFlagsTo call and reused afterwards.
     */
    private Animation fin, fout;
    private View progbar, plus;

    public PhoneNumberView(Context context) {
        super (context);
        init ();
    }

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super (context, attrs);
        init ();
    }

    public PhoneNumberView(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        init ();
    }

    public String getCurrentISO() {
        return mCurrentISO;
    }

    public EditText getEditText() {
        return mEdtxPhone;
    }

    private void startWaiting () {
        progbar.setVisibility (VISIBLE);
        plus.setVisibility (INVISIBLE);
    }

    private void stopWaiting () {
        progbar.setVisibility (GONE);
        plus.setVisibility (VISIBLE);
    }

    /**
     * Runs from every constructor, so isBig still holds false here and the small layout is the one
     * inflated.
     */
    private void init() {
        inflate (getContext(), isBig ? R.layout.view_phone_number_big : R.layout.view_phone_number, this);

        if (mCurrentPhone == null)
            mCurrentPhone = "";

        fcs = new ForegroundColorSpan(getResources ().getColor(R.color.blue_new));

        mImgvCountryFlag = findViewById (R.id.originCountryImageView);
        plus = findViewById (R.id.plusTextView);
        progbar = findViewById (R.id.plusProgbar);

        findViewById(R.id.originCountryImageViewContainer).setOnClickListener(mChangeCountryListener);

        mEdtxPhone = (ClipboardActionAwareEditText) findViewById(R.id.phoneNumberEditText);
        // Cut and copy need no handling; a reported paste empties the field.
        mEdtxPhone.setEditTextContextActionListener(new EditTextContextActionListener() {
            @Override
            public void onTextCut() {

            }

            @Override
            public void onTextCopy() {

            }

            @Override
            public void onTextPaste() {
                mEdtxPhone.setText("");
            }
        });

        mEdtxPhone.addTextChangedListener (new TextWatcher () {
            // Text lengths at which the font was shrunk, most recent on top. Shrinking pushes and
            // growing back pops, so the size comes back one step each time the text gets shorter
            // than the length that caused the last shrink.
            Stack<Integer> lengths = new Stack<> ();
            // True when a change replaces the whole text, as setText does; the caret then goes to
            // the end.
            boolean replacedAll;
            
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                replacedAll = i1 == charSequence.length ();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(final Editable editable) {

                if (isEditing)
                    return;

                // Shows the progress bar in place of the plus sign until a flag has been chosen
                // for this text.
                startWaiting ();

                if (editable != null) {
                    int step;

                    // Font step in pixels: 15 for the big layout, 5 otherwise.
                    if (isBig) {
                        step = 15;
                    }
                    else
                        step = 5;

                    // Example with step 5 at 40px: a digit that makes the text wider than the
                    // field drops it to 35px and pushes that length, say 12. Deleting back to 11
                    // digits grows it to 40px and pops 12. Growth stops at the
                    // dial_phone_num_text_size dimension, but the stack entry is still popped.
                    if (mEdtxPhone.getMeasuredWidth () > 0 &&
                            mEdtxPhone.getPaint ().measureText(mEdtxPhone.getText ().toString ()) > mEdtxPhone.getMeasuredWidth()) {
                        mEdtxPhone.setTextSize (TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize () - step);
                        lengths.add(editable.length());
                    } else {
                        if (lengths.size() > 0 && editable.length() < lengths.get(lengths.size() - 1)) {
                            if (mEdtxPhone.getTextSize() < getResources().getDimension(R.dimen.dial_phone_num_text_size)) {
                                mEdtxPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize() + step);
                            }
                            lengths.pop();
                        }
                    }

                    String countryLen = "";

                    String resolvedCountry = "";

                    // Outside the +1 plan, the first region in the lookup map whose calling code
                    // prefixes the text wins. Where one code is a prefix of another or is shared,
                    // the map's iteration order decides. countryLen keeps the matched calling code
                    // for highlighting.
                    if (!editable.toString ().startsWith ("1")) {
                        for (String iso : App.getCountryLookupMap ().keySet ()) {
                            String code = String.valueOf (PhoneNumberUtil.getInstance ().getCountryCodeForRegion (iso));
                            if (editable.toString ().startsWith (code)) {
                                resolvedCountry = iso;
                                countryLen = code;
                                break;
                            }
                        }
                    }
                    else {
                        // Inside the +1 plan the region is picked by the three-digit area code
                        // after the 1. An area code not listed leaves it empty and falls to the US
                        // or Canada choice below.
                        if (editable.length () > 0) {

                                if (editable.toString ().startsWith ("1242")) { // Bahamas
                                    resolvedCountry = "BS";
                                }
                                else if (editable.toString ().startsWith ("1246")) { // Barbados
                                    resolvedCountry = "BB";
                                }
                                else if (editable.toString ().startsWith ("1264")) { // Anguilla
                                    resolvedCountry = "AI";
                                }
                                else if (editable.toString ().startsWith ("1268")) { // antigua
                                    resolvedCountry = "AG";
                                }
                                else if (editable.toString ().startsWith ("1284")) { // british virgin islands
                                    resolvedCountry = "VG";
                                }
                                else if (editable.toString ().startsWith ("1340")) { // us virgin islands
                                    resolvedCountry = "VI";
                                }
                                else if (editable.toString ().startsWith ("1345")) { // cayman
                                    resolvedCountry = "KY";
                                }
                                else if (editable.toString ().startsWith ("1441")) { // bermuda
                                    resolvedCountry = "BM";
                                }
                                else if (editable.toString ().startsWith ("1473")) { // grenada
                                    resolvedCountry = "GD";
                                }
                                else if (editable.toString ().startsWith ("1649")) { // turks caicos
                                    resolvedCountry = "TC";
                                }
                                else if (editable.toString ().startsWith ("1664")) { // montserrat
                                    resolvedCountry = "MS";
                                }
                                else if (editable.toString ().startsWith ("1670")) { // north mariana
                                    resolvedCountry = "MP";
                                }
                                else if (editable.toString ().startsWith ("1671")) { // guam
                                    resolvedCountry = "GU";
                                }
                                else if (editable.toString ().startsWith ("1684")) { // american samoa
                                    resolvedCountry = "AS";
                                }
                                else if (editable.toString ().startsWith ("1721")) { // sint maarten
                                    resolvedCountry = "SX";
                                }
                                else if (editable.toString ().startsWith ("1758")) { // saint lucia
                                    resolvedCountry = "LC";
                                }
                                else if (editable.toString ().startsWith ("1767")) { // dominica
                                    resolvedCountry = "DM";
                                }
                                else if (editable.toString ().startsWith ("1784")) { // saint vincent grenadines
                                    resolvedCountry = "VC";
                                }
                                else if (editable.toString ().startsWith ("1787") || editable.toString ().startsWith ("1939")) { // puerto rico
                                    resolvedCountry = "PR";
                                }
                                else if (editable.toString ().startsWith ("1809") || editable.toString ().startsWith ("1829") ||
                                        editable.toString ().startsWith ("1849")) { // dominican republic
                                    resolvedCountry = "DO";
                                }
                                else if (editable.toString ().startsWith ("1868")) { // trinidad tobago
                                    resolvedCountry = "TT";
                                }
                                else if (editable.toString ().startsWith ("1869")) { // saint kitts and nevis
                                    resolvedCountry = "KN";
                                }
                                else if (editable.toString ().startsWith ("1876")) { // jamaica
                                    resolvedCountry = "JM";
                                }

                            countryLen = "1"; // NANP calling code
                        }
                    }

                    // These checks run after either branch and override only the region, leaving
                    // countryLen as found. For 6189162 the highlight still covers just the calling
                    // code the lookup matched.
                    if (editable.toString ().startsWith ("61")) {
                        if (editable.toString ().startsWith ("6189162")) {
                            resolvedCountry = "CC";
                        }
                        else if (editable.toString ().startsWith ("6189164")) {
                            resolvedCountry = "CX";
                        }
                        else {
                            resolvedCountry = "AU";
                        }
                    }
                    else if (editable.toString ().startsWith ("441624")) {
                        resolvedCountry = "IM";
                    }
                    else if (editable.toString ().startsWith ("672")) {
                        if (editable.toString ().startsWith ("6723")) {
                            resolvedCountry = "NF";
                        }
                        else {
                            resolvedCountry = "AQ";
                        }
                    }
                    else if (editable.toString ().startsWith ("590")) {
                        if (isSaintMartin) {
                            resolvedCountry = "MF";
                        }
                        else {
                            resolvedCountry = "BL";
                        }
                    }
                    else if (editable.toString ().startsWith("77")) {
                        resolvedCountry = "KZ";
                    }
                    else if (editable.toString ().startsWith("212")) {
                        resolvedCountry = "MA";
                    }
                    else if (editable.toString().startsWith("47")) { // Norway
                        resolvedCountry = "NO";
                    }

                    // The old highlight is always removed first. It is set again only when a
                    // calling code was matched and still prefixes the text; INCLUSIVE_INCLUSIVE
                    // lets the color spread to digits typed at its edges until the next edit.
                    editable.removeSpan(fcs);
                    if (!countryLen.isEmpty() && !countryLen.equalsIgnoreCase("0")) {
                        if (editable.toString ().startsWith (countryLen)) {
                            editable.setSpan(fcs, 0, countryLen.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }

                    // Only when the text differs from the last one handled is it written back,
                    // under isEditing, and the caret restored. The caret goes to the end after a
                    // whole-text replacement or when there was no selection.
                    if (editable.toString ().length () != mCurrentPhone.length () ||
                            !editable.toString ().equalsIgnoreCase (mCurrentPhone)) {

                        mCurrentPhone = editable.toString ();
                        isEditing = true;

                        int selection = mEdtxPhone.getSelectionStart ();
                        mEdtxPhone.setText (editable);
                        mEdtxPhone.setSelection(replacedAll || selection < 0 ? mEdtxPhone.getText ().length () : selection);

                        isEditing = false;
                    }

                    // A +1 number with no listed area code defaults to US, or to CA when the
                    // digits after the 1 start with an entry of App.caCodes.
                    if (countryLen.equalsIgnoreCase ("1") && resolvedCountry.isEmpty ()) {
                        resolvedCountry = "US";

                        for (String c : App.caCodes) {
                            if (editable.toString ().startsWith ("1" + c)) {
                                resolvedCountry = "CA";
                                break;
                            }
                        }
                    }

                    // With no calling code matched, the region falls back to the last SIM country,
                    // then PhoneUtils' device ISO, then the GPS one, taking the first non-empty
                    // value.
                    if (countryLen.isEmpty () || countryLen.equalsIgnoreCase ("0")) { // Couldn't resolve country code
                        resolvedCountry = Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE");

                        if (resolvedCountry.isEmpty ()) {
                            resolvedCountry = PhoneUtils.getCountryISO (getContext ());
                        }

                        if (resolvedCountry.isEmpty ()) {
                            resolvedCountry = Prefs.getString ("PREFS_GPS_ISO2");
                        }
                    }

                    // The region becomes its three-letter ISO code, e.g. BS becomes BHS, whose
                    // lowercase form names the flag drawable, here drawable/bhs; getIdentifier
                    // returns 0 when no such drawable exists.
                    Locale res = new Locale ("", resolvedCountry);

                    mCurrentISO = res.getISO3Country ();
                    mCurrentCountryName = resolvedCountry;

                    // This one number gets its own flag drawable and passes no ISO, so mapIface is
                    // not told about it.
                    if (editable.toString().startsWith("672999999999")) {
                        int identifier = getResources ().getIdentifier("drawable/pir", null, getContext ().getPackageName ());
                        switchFlagsTo (identifier, null);
                    }
                    else {
                        switchFlagsTo (getResources ().getIdentifier("drawable/" + mCurrentISO.toLowerCase (Locale.ROOT), null, getContext ().getPackageName ()), mCurrentISO.toLowerCase (Locale.ROOT));
                    }
                    stopWaiting ();

                    // A leading 0 is dropped, except when the region resolved to IT, and a calling
                    // code is put in front. That code comes from the SIM country pref, with the
                    // GPS one and then US as the defaults passed to Prefs. Example with SIM
                    // country DE, code 49: 0151 becomes 49151.
                    if (editable.toString ().startsWith ("0") && editable.length () > 1) {

                        String fix = editable.toString ();

                        if (!resolvedCountry.equalsIgnoreCase ("IT")) {
                            fix = fix.substring (1);
                        }

                        // Because isEditing is set, the watcher skips the rewritten text, so its
                        // flag and highlight are worked out on the next edit.
                        isEditing = true;

                        mEdtxPhone.setText (PhoneNumberUtil.getInstance ().getCountryCodeForRegion (Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE", Prefs.getString ("PREFS_GPS_ISO2", "US"))) + fix);
                        mEdtxPhone.setSelection(mEdtxPhone.getText().length());

                        isEditing = false;
                    }
                    else if (editable.toString ().startsWith ("8") && editable.length () > 1 && resolvedCountry.equalsIgnoreCase ("RU")) {

                        String fix = editable.toString ();

                        fix = fix.substring (1);

                        isEditing = true;

                        mEdtxPhone.setText(PhoneNumberUtil.getInstance ().getCountryCodeForRegion (Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE")) + fix);
                        mEdtxPhone.setSelection(mEdtxPhone.getText().length());

                        isEditing = false;
                    }
                    else if (editable.length() > 2 && countryLen.equalsIgnoreCase ("0")) {
                        isEditing = true;

                        mEdtxPhone.setText(PhoneNumberUtil.getInstance ().getCountryCodeForRegion (Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE")) + editable.toString ());

                        mCurrentISO = res.getISO3Country();
                        mCurrentCountryName = Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE");
                        mEdtxPhone.setSelection(mEdtxPhone.getText().length());

                        isEditing = false;
                    }
                }
            }
        });

        // Text selection is enabled only in the big layout.
        mEdtxPhone.setTextIsSelectable (isBig);
    }

    /**
     * Swaps the flag image, sliding the old one out and the new one in when the resource id
     * changes, and reports localIso to mapIface when both it and mapIface are set.
     */
    private void switchFlagsTo (final int flagResource, final String localIso) {

        boolean needsAnimation = (flagResource != currentFlagId);

        if (fin == null) {
            fin = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
            fin.setInterpolator (new DecelerateInterpolator());
            fin.setDuration (ANIMTIME);
        }
        if (fout == null) {
            fout = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
            fout.setInterpolator (new AccelerateInterpolator());
            fout.setDuration (ANIMTIME);
        }

        // Both listeners are replaced on every call, so the image set when the in-slide starts is
        // this call's flagResource. The out-slide's end starts the in-slide, and the image changes
        // between the two.
        fout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mImgvCountryFlag.startAnimation(fin);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fin.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mImgvCountryFlag.setImageResource(flagResource);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (needsAnimation)
            mImgvCountryFlag.startAnimation(fout);
		else
            mImgvCountryFlag.setImageResource (flagResource);

		// Recorded at once, before the slide finishes, so a repeat call with the same id during
		// the slide sets the image directly instead of restarting it.
		currentFlagId = flagResource;
        if (mapIface != null && localIso != null)
            mapIface.onCountryResolved (localIso);
	}

    /**
     * Applies the country kept in the temporary prefs, falling back to the device country when no
     * ISO is stored. It then writes that country's prefix into the field and stores the result
     * back.
     */
    private void refreshCode () {
        mCurrentISO = Prefs.getString ("PREFS_TEMP_ISO");
        mCurrentCountryName = Prefs.getString ("PREFS_TEMP_COUNTRY");

        if (mCurrentISO.equals ("")) {
            // Java evaluates arguments left to right, so getCurrentCountryFlag runs first and
            // fills mCurrentISO and mCurrentCountryName. The ISO passed on is the one it just
            // chose.
            switchFlagsTo (getCurrentCountryFlag(), mCurrentISO.toLowerCase (Locale.ROOT));
            Prefs.save ("PREFS_TEMP_ISO", mCurrentISO);
            Prefs.save ("PREFS_TEMP_COUNTRY", mCurrentCountryName);
        }
        else {
            switchFlagsTo(getResources ().getIdentifier ("drawable/" + mCurrentISO.toLowerCase (Locale.ROOT),null, getContext ().getPackageName ()), mCurrentISO.toLowerCase (Locale.ROOT));
        }

        // Writing the prefix fires the text watcher, which resolves the country again from those
        // digits and may change mCurrentISO and the flag before the prefs below are saved.
        setInternationalPrefix (mCurrentCountryName);
        if (mCurrentISO.isEmpty ())
            getCurrentCountryFlag ();

        Prefs.save("PREFS_TEMP_ISO", mCurrentISO);
        Prefs.save("PREFS_TEMP_COUNTRY", mCurrentCountryName);
    }

    OnClickListener mChangeCountryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Needs setCountryCodeSelectionListener to have been called first; with no connection
            // the click is ignored.
            if (!countryCodeSelectionListener.checkConnection()) {
                return;
            }

            // Hiding the keyboard is best effort: any failure is logged and the country choice
            // still goes ahead.
            try {
                UiUtils.hideKeyboard (countryCodeSelectionListener.getActivity (), mEdtxPhone);
            }
            catch (Exception e) {
                Log.i ("Keyboard", "failed to hide keyboard");
            }
            countryCodeSelectionListener.onCountryCodeChoiceRequested();
        }
    };

	/**
	 * Writes the dialing prefix for a two-letter region into the field; the text watcher then
	 * resolves the region from those digits.
	 */
	private void setInternationalPrefix(String resCountry) {
		// AQ, CC, CX, KZ and NF get the exact prefixes that the watcher's overrides map back to
		// them; PN gets 64.
		if (resCountry.equalsIgnoreCase("AQ")) {
            mEdtxPhone.setText("672");
            return;
        }

        if (resCountry.equalsIgnoreCase("CC")) {
            mEdtxPhone.setText("6189162");
            return;
        }

        if (resCountry.equalsIgnoreCase("CX")) {
            mEdtxPhone.setText("6189164");
            return;
        }

        if (resCountry.equalsIgnoreCase("KZ")) {
            mEdtxPhone.setText("77");
            return;
        }

        if (resCountry.equalsIgnoreCase("NF")) {
            mEdtxPhone.setText("6723");
            return;
        }

        if (resCountry.equalsIgnoreCase("PN")) {
            mEdtxPhone.setText("64");
            return;
        }

		// Records which of the two regions sharing 590 was chosen, for the watcher; other regions
		// leave the flag as it was.
		if (resCountry.equalsIgnoreCase ("MF")) {
			isSaintMartin = true;
		}
		else if (resCountry.equalsIgnoreCase ("BL")) {
			isSaintMartin = false;
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber number;
		String internationalPrefix;
		try {
			// Parsing a fixed short number against the region yields its calling code; a region
			// the library rejects clears the field instead.
			number = phoneUtil.parse ("111", resCountry);
		} catch (NumberParseException e) {
			e.printStackTrace();
			mEdtxPhone.setText ("");
			return;
		}

		phoneUtil.format (number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

		String callingPrefix;
        String areaPrefix = "";

        callingPrefix = String.valueOf (number.getCountryCode ());

		// 1 is North America. They have area codes
		if ((callingPrefix.equalsIgnoreCase ("1") && !resCountry.equalsIgnoreCase ("US")) || resCountry.equalsIgnoreCase ("IM")) {
			// For +1 regions other than US, and for IM, an area code is appended. It is the
			// leading digits of the library's example number for the region, as many as its
			// geographic area code length; a 3-digit area code gives 1 plus those 3 digits.
			int len = phoneUtil.getLengthOfGeographicalAreaCode (phoneUtil.getExampleNumber (resCountry));
			areaPrefix = String.valueOf (phoneUtil.getExampleNumber (resCountry).getNationalNumber ());
			areaPrefix = areaPrefix.substring (0, len);
		}

        if (resCountry.equalsIgnoreCase ("CA")) {
            // CA always gets this fixed area prefix, replacing the one taken from the example
            // number.
            areaPrefix = "416";
        }

		internationalPrefix = callingPrefix + areaPrefix;
		// For US only the calling code is written, giving 1, which the watcher then resolves back
		// to US.
		mEdtxPhone.setText (internationalPrefix);
    }

    public boolean isBig () {
        return isBig;
    }

    /**
     * init runs from the constructors while this is still false, so a later change affects only
     * the font step the watcher reads.
     */
    public void setIsBig(boolean isBig) {
        this.isBig = isBig;
    }

	/**
	 * Empty input is only logged and leaves the field as it is. Text starting with null has every
	 * null replaced by 0 when longer than four characters, so null123 becomes 0123 for the watcher
	 * to convert, while exactly null becomes empty. Every plus sign is stripped.
	 */
	public void setText (String s) {
        if (s.isEmpty())
            TallerexLogger.log ("AUTH", "AUTH", "its empty");
        else {
            if (s.startsWith("null")) {
                if (s.length () > 4)
                    s = s.replace ("null", "0");
                else
                    s = "";
            }
            String number;

			if (s.startsWith ("+")) {
				number = s.replace ("+", "");
			}
			else {
				number = s;
			}

			mEdtxPhone.setText (number);
		}
	}


    /**
     * Picks the device country from the SIM pref, then PhoneUtils, then the GPS pref, and the
     * configured locale when all are empty. It sets mCurrentISO and mCurrentCountryName, and
     * returns the drawable id named by the lowercase three-letter code, or 0 when there is none.
     */
    public int getCurrentCountryFlag () {
        String cc = Prefs.getString ("PREFS_LAST_SIM_COUNTRY_CODE");
        if (cc.isEmpty ()) {
            cc = PhoneUtils.getCountryISO (getContext ());
        }
        if (cc.isEmpty ()) {
            cc = Prefs.getString ("PREFS_GPS_ISO2");
        }

        Locale d = (cc == null || cc.isEmpty ()) ? getResources ().getConfiguration ().locale : new Locale ("", cc);
        mCurrentISO = d.getISO3Country ();
        mCurrentCountryName = d.getCountry ();

        String b = d.getISO3Country ().toLowerCase (Locale.ROOT);
        return getResources ().getIdentifier ("drawable/" + b,null, getContext ().getPackageName ());
    }

	public String getText () {
		return mEdtxPhone.getText ().toString ();
	}

	public void setCountryCodeSelectionListener (CountryCodeSelectionListener selectionInterface) {
		this.countryCodeSelectionListener = selectionInterface;
		// Also registers this view for resume callbacks, which is how onResume and so refreshCode
		// get called.
		countryCodeSelectionListener.setResumeListener(this);
	}

	public void setHint (int resid) {
		getEditText ().setHint (resid);
	}

    public void setHint (String str) {
        getEditText ().setHint (str);
    }

	@Override
	public void onResume() {
        // The flag is cleared before the work so each request is handled once; post runs
        // refreshCode later from the UI thread's message queue.
        if (refreshCodeRequested) {
            refreshCodeRequested = false;
            post(new Runnable() {
                @Override
                public void run() {
                    refreshCode();
                }
            });
        }
	}

    public void setMapIface (CountryCodeMapIface mapIface) {
        this.mapIface = mapIface;
    }
}
