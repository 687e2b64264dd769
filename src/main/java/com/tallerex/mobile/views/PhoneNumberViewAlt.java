/*
 * Shows a phone number field with a country flag beside it, and rewrites the number as the user
 * types. Every edit goes through the TextWatcher set up in init. It shrinks or grows the text to
 * fit and parses the number with libphonenumber against the SIM country stored in Prefs. It then
 * colors the calling-code digits, records mCurrentISO and mCurrentCountryName, picks a flag
 * drawable for switchFlagsTo, and may replace a leading 0 or Russian 8 with the calling code.
 * switchFlagsTo slides the old flag out and the new one in, sharing currentFlagId and two
 * animations that are built once.
 */
package com.tallerex.mobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.interfaces.EditTextContextActionListener;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Stack;

public class PhoneNumberViewAlt extends RelativeLayout {

	private ClipboardActionAwareEditText mEdtxPhone;
	private Animation fin, fout;
	private int currentFlagId;
	private static final int ANIMTIME = 100;
	private ImageView mImgvCountryFlag;
	/**
	 * Last text the watcher wrote back; comparing against it lets the setText inside
	 * afterTextChanged, which calls afterTextChanged again, stop after one round.
	 */
	private String mCurrentPhone;
	private ForegroundColorSpan fcs, fcs2;
	/**
	 * init reads this from every constructor while it is still false, so the regular layout is
	 * inflated and the text is not selectable; setIsBig only changes the field.
	 */
	private boolean isBig = false;
	private String mCurrentISO;
	private String mCurrentCountryName;
	private boolean isSaintMartin = false;

	public PhoneNumberViewAlt(Context context) {
		super(context);
		init();
	}

	public PhoneNumberViewAlt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PhoneNumberViewAlt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		inflate(getContext(), isBig ? R.layout.view_phone_number_big : R.layout.view_phone_number, this);
		if(mCurrentPhone == null){
			mCurrentPhone = "";
		}
		fcs = new ForegroundColorSpan(getResources().getColor(R.color.blue_new));
		fcs2 = new ForegroundColorSpan(getResources().getColor(R.color.blue_bizarre));
		mImgvCountryFlag = (ImageView)findViewById(R.id.originCountryImageView);
		mEdtxPhone = (ClipboardActionAwareEditText)findViewById(R.id.phoneNumberEditText);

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

		mEdtxPhone.addTextChangedListener(new TextWatcher() {

			// Text lengths at which the text overflowed, one entry per 15 px shrink, so each
			// shrink is undone once the text gets shorter than the length that caused it.
			Stack<Integer> lengths = new Stack<>();

			@Override
			public void onTextChanged(CharSequence s, int start, int before , int count) {


			}

			@SuppressLint("SetTextI18n") @Override
			public void afterTextChanged(Editable s) {

				if(s != null){

					// assumes that the text is already set
					if(mEdtxPhone.getMeasuredWidth() > 0
							&& mEdtxPhone.getPaint().measureText(mEdtxPhone.getText().toString()) > mEdtxPhone.getMeasuredWidth()){
						// shrink the text and remember the length at which it stopped fitting
						mEdtxPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize()-15);
						lengths.add(s.length());

					}
					else if(lengths.size() > 0){
						// grow the text back once it is shorter than the last recorded length
						if(s.length() < lengths.get(lengths.size() - 1)){
							// Example: if the text first overflows at 14 characters, the size
							// drops by 15 px and 14 is pushed; deleting down to 13 adds 15 px
							// back, only while below the dial_phone_num_text_size dimension, and
							// pops 14.
							if(mEdtxPhone.getTextSize() < getResources().getDimension(R.dimen.dial_phone_num_text_size)){
								mEdtxPhone.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEdtxPhone.getTextSize()+15);
							}
							lengths.pop();
						}
					}

					Phonenumber.PhoneNumber myPhone = new Phonenumber.PhoneNumber();
					try {
						// If parsing fails, the empty PhoneNumber created above stays; it has no
						// country code, so the branch below that uses the stored SIM country is
						// taken.
						myPhone = PhoneNumberUtil.getInstance().parse(s.toString(), Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE"));
					} catch (NumberParseException e) {
						e.printStackTrace();
					}
					if(myPhone.hasCountryCode() && myPhone.getCountryCode() != 0){
						String ccode = String.valueOf(myPhone.getCountryCode());
						// Colors as many leading characters as the calling code has digits, e.g.
						// code 44 colors the first two; Math.min keeps the span inside text
						// shorter than the code.
						s.setSpan(fcs, 0, Math.min(ccode.length(), s.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(myPhone);
						s.length();
						ccode.length();
						if(regionCode != null){
							regionCode.length();
						}
					}


					if(s.toString().length() != mCurrentPhone.length() || !s.toString().equalsIgnoreCase(mCurrentPhone)){
						mCurrentPhone = s.toString();
						// setText moves the caret, so it is saved first and clamped to the new
						// length afterwards.
						int caret = mEdtxPhone.getSelectionStart();
						mEdtxPhone.setText(mCurrentPhone);
						mEdtxPhone.setSelection(Math.max(0, Math.min(caret, mEdtxPhone.getText().length())));
					}

					String iso3;

					String countryNameShort2;

					if(myPhone.hasCountryCode() && myPhone.getCountryCode() != 0){
						String numberRegion = PhoneNumberUtil.getInstance().getRegionCodeForNumber(myPhone);
						// When the number matches no single region, the main region for its
						// calling code is used instead, and it is kept only if libphonenumber
						// supports it.
						if(numberRegion == null){
							numberRegion = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(myPhone.getCountryCode());
						}
						countryNameShort2 = PhoneNumberUtil.getInstance().getSupportedRegions().contains(numberRegion) ? numberRegion : "";
					}
					else {
						countryNameShort2 = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
					}

					// getISO3Country throws MissingResourceException for a code with no
					// three-letter form, such as AC; iso3 is then empty.
					Locale loc = new Locale("", countryNameShort2);
					// The region becomes the three-letter ISO code used to name the flag drawable,
					// e.g. DE gives DEU.
					try {
						iso3 = loc.getISO3Country();
					} catch (MissingResourceException e) {
						iso3 = "";
					}

					mCurrentISO = iso3;
					mCurrentCountryName = countryNameShort2;

					if(s.toString().startsWith("672999999999")){
						int specialFlagResId = getResources().getIdentifier("drawable/" + "pir", null, getContext().getPackageName());
						switchFlagsTo(specialFlagResId);
					}
					else {
						// Flag drawables are named by the lowercase three-letter code, so DEU
						// looks up drawable/deu.
						int flagResId = getResources().getIdentifier("drawable/" + iso3.toLowerCase(Locale.ROOT), null, getContext().getPackageName());
						switchFlagsTo(flagResId);
					}

					// Example: with stored SIM country GB, "07700" loses the zero and becomes
					// "447700", 44 being the calling code for GB; with IT the zero stays, so "06"
					// becomes "3906". The caret then goes to the end.
					if(s.toString().startsWith("0") && s.length() > 1){
						String number = s.toString();

						if(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE").equalsIgnoreCase("IT")){
							// do nothing
						}
						else {
							number = number.substring(1);
						}

						mEdtxPhone.setText(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE", Prefs.getString("PREFS_GPS_ISO2", "US"))) + number);
						mEdtxPhone.setSelection(mEdtxPhone.getText().length());
						mCurrentISO = iso3;
						mCurrentCountryName = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
					}
					else if(s.toString().startsWith("8") && s.length() > 1 && Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE").equalsIgnoreCase("RU")){
						String number = s.toString().substring(1);

						mEdtxPhone.setText(PhoneNumberUtil.getInstance().getCountryCodeForRegion(Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE")) + number);
						mEdtxPhone.setSelection(mEdtxPhone.getText().length());
						mCurrentISO = iso3;
						mCurrentCountryName = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {



			}
		});

		mEdtxPhone.setTextIsSelectable(isBig);
	}

	/**
	 * An id equal to the one shown is set at once; a new id slides the old flag out, then the end
	 * listener sets the new image and slides it in. currentFlagId starts at 0, so the first
	 * nonzero id animates.
	 */
	private void switchFlagsTo(final int rid){

		boolean animate = false;

		if(rid != currentFlagId){
			animate = true;
		}

		// Both animations are loaded on the first call and reused afterwards.
		if(fin == null){
			fin = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
			fin.setInterpolator(new DecelerateInterpolator());
			fin.setDuration(ANIMTIME);
		}

		if(fout == null){
			fout = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
			fout.setInterpolator(new AccelerateInterpolator());
			fout.setDuration(ANIMTIME);
		}

		// Start the second animation only if the first ends.
		fout.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Change the image after it has slided out
				mImgvCountryFlag.setImageResource(rid);
				// Finally slide in the new image
				mImgvCountryFlag.startAnimation(fin);
			}
		});

		// The listener is replaced on each call, so the image applied when fout ends is the rid
		// from the latest call.
		if(animate){
			mImgvCountryFlag.startAnimation(fout);
		}
		else {
			mImgvCountryFlag.setImageResource(rid);
		}

		currentFlagId = rid;
	}

	public boolean isBig(){
		return isBig;
	}

	public void setIsBig(boolean isBig){
		this.isBig = isBig;
	}
}
