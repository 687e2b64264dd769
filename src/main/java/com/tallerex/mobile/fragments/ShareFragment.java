/*
 * Builds a share screen whose editable text names the user's country and the active package's
 * number. Tapping the save button passes the text to ShareUtils. onCreateView wires the views and
 * resolves the country name from the saved SIM or GPS code. It then calls setDidNumber and
 * fillEdtx, and both run again whenever a package is picked from the slide-down list. fillEdtx
 * writes the raw number at once, and parseDidNumber later rewrites the text with a parsed form.
 * isPackageListClosed and isCliAnimating are read by every tap and back path, and they gate
 * openPackageList so only one slide runs at a time.
 */
package com.tallerex.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.userinfo.Product;
import com.tallerex.mobile.utils.ShareUtils;
import com.tallerex.mobile.widgets.PackageSelectionAdapter;

import java.util.List;
import java.util.Locale;

public class ShareFragment extends SecondaryFragment implements View.OnClickListener {

    private List<com.tallerex.mobile.data.models.userinfo.Package> mItems;
    private PackageSelectionAdapter mAdapter;
    private ImageView mImgvExpander;
    private Button mBtnOk;
    private EditText mEdtxShare;
    private TextView mTxtvDescr;
    private TextView mTxtvDid;
    private TextView mTxtvTitle;
    private View mCallerContainer;
    private ListView mListView;
    private View mCallerListRootContainer;
    /**
     * Display name of the country from the saved SIM code, else the GPS code; left unset if that
     * lookup throws.
     */
    private String mCountry;
    /**
     * True while the package list is hidden; starts true in onCreateView and flips when a slide
     * begins, not when it ends.
     */
    private boolean isPackageListClosed;
    /**
     * Set while a slide animation runs and cleared on end or cancel; openPackageList ignores calls
     * while it is set.
     */
    private boolean isCliAnimating;
    /**
     * Whether the active pack has at least one product, which decides if the number label is shown
     * at all.
     */
    private boolean isTallerexNumber = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_share, null);
        // Probing the first product: any exception, such as no active pack or an empty product
        // list, means there is no number to show.
        try {
            this.getMainActivity().getActivePack().getProduct().get(0);
            isTallerexNumber = true;
        } catch (Exception e) {
            isTallerexNumber = false;
        }


        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

        mItems = getMainActivity().getUserInfo().getPackages();
        mAdapter = new PackageSelectionAdapter(getMainActivity(), mItems);

        mTxtvDid = mRootElement.findViewById(R.id.txtv_voice_descr);
        mListView = mRootElement.findViewById(R.id.package_list_view);
        mImgvExpander = mRootElement.findViewById(R.id.imgv_expander);
        mCallerContainer = mRootElement.findViewById(R.id.package_list_container);
        mCallerListRootContainer = mRootElement.findViewById(R.id.package_list_root);
        isPackageListClosed = true;

        // The expander arrow is only offered when there is more than one package to choose from;
        // otherwise it keeps its layout visibility.
        if (mItems.size() > 1) {
            mImgvExpander.setVisibility(View.VISIBLE);
        }

        mEdtxShare = mRootElement.findViewById(R.id.edtx_share);
        mTxtvDescr = mRootElement.findViewById(R.id.txtv_content_descr);
        mTxtvTitle = mRootElement.findViewById(R.id.txtv_content_title);
        mBtnOk = mRootElement.findViewById(R.id.saveButton);
        mBtnOk.setOnClickListener(this);

        Typeface typeface = getMainActivity().getGotic3RegTypeFace();
        mTxtvTitle.setTypeface(typeface);
        mTxtvDescr.setTypeface(typeface);
        mEdtxShare.setTypeface(typeface);
        mBtnOk.setTypeface(typeface);

        if (isTallerexNumber) {
            mTxtvDid.setVisibility(View.VISIBLE);
            setDidNumber();
        } else {
            mTxtvDid.setVisibility(View.GONE);
        }

        // Prefers the SIM country and falls back to GPS only when the SIM code is empty. A Locale
        // with an empty language and a region code yields the region's display name in the device
        // language, e.g. "DE" gives "Germany" on an English device.
        try {
            String gpsCountryISO2 = Prefs.getString("PREFS_GPS_ISO2");
            String simCountryISO2 = Prefs.getString("PREFS_LAST_SIM_COUNTRY_CODE");
            if (simCountryISO2.length() > 0) {
                mCountry = new Locale("", simCountryISO2).getDisplayCountry();
            } else {
                mCountry = new Locale("", gpsCountryISO2).getDisplayCountry();
            }
        } catch (Exception e) {

        }


        // Runs after mCountry is resolved, because the share pattern embeds the country name.
        fillEdtx();

        getMainActivity().getAnaliticsManager().trackEvent("Social - Share");

        mImgvExpander.setOnClickListener(this);


        // Taps on the overlay and the list container go through onClick, which closes the list
        // whenever it is open.
        mCallerListRootContainer.setOnClickListener(this);
        mCallerContainer.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a package makes it active and refreshes the label and share text from
                // it. It then passes true to openPackageList, which closes the list.
                getMainActivity().setActivePack(mItems.get(position));
                setDidNumber();
                fillEdtx();
                openPackageList(true);
            }
        });

        return mRootElement;
    }

    /**
     * The argument is the desired closed state: true hides the list and false shows it. A call
     * made during a running slide is dropped, and so is one asking for the state the list is
     * already in.
     */
    private void openPackageList(boolean open) {
        if (isCliAnimating) {
            return;
        }

        if (isPackageListClosed == open) {
            return;
        }
        // The flag flips before the animation starts, so onClick and onBackPressed see the new
        // state immediately.
        isPackageListClosed = open;
        isCliAnimating = true;

        if (!isPackageListClosed) {
            if (mAdapter != null) {
                // Redraws the rows before the list is shown, so changes since the last showing
                // appear.
                mAdapter.notifyDataSetChanged();
            }

            mImgvExpander.setImageResource(R.drawable.arrow_blue_up);

            // Slides down from one full root height above its place, e.g. with a measured root of
            // 1200 px translationY goes from -1200 to 0 over 700 ms.
            ObjectAnimator listExpanded = ObjectAnimator
                    .ofFloat(mCallerContainer, "translationY",
                            -mRootElement.getMeasuredHeight(), 0);
            listExpanded.setDuration(700);

            listExpanded.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                    // The overlay must be made visible and raised at the start, or the list would
                    // slide in behind other views.
                    mCallerListRootContainer.setVisibility(View.VISIBLE);
                    mCallerListRootContainer.bringToFront();
                    mCallerListRootContainer.requestLayout();
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    isCliAnimating = false;
                }

                // Cancel clears the flag too; otherwise every later toggle would be ignored.
                @Override
                public void onAnimationCancel(Animator arg0) {
                    isCliAnimating = false;
                }
            });
            listExpanded.start();
        } else {
            mImgvExpander.setImageResource(R.drawable.arrow_blue_down);

            // Reverse slide, from 0 up to minus the root height.
            ObjectAnimator listCollapsed = ObjectAnimator
                    .ofFloat(mCallerContainer, "translationY", 0,
                            -mRootElement.getMeasuredHeight());
            listCollapsed.setDuration(700);
            listCollapsed.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The overlay is hidden only after the slide ends, so it stays on screen while
                    // moving. INVISIBLE keeps its layout space.
                    mCallerListRootContainer.setVisibility(View.INVISIBLE);
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                    isCliAnimating = false;
                }
            });
            listCollapsed.start();
        }
    }

    /**
     * Parses the first product's DID on a new thread, with the product's location code converted
     * by App.iso3TOiso2, then posts the label text to the UI thread. The label reads "(code)" plus
     * the national number with a dash after the third digit. E.g. country code 1 and national
     * number 2125550123 give "(1)212-5550123".
     */
    private void setDidNumber() {
        Runnable numberParse = new Runnable() {

            @Override
            public void run() {
                Phonenumber.PhoneNumber phoneNumberDid = null;
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    phoneNumberDid = phoneUtil.parse(getMainActivity().getActivePack().getProduct().get(0).getDID(), App.iso3TOiso2(getMainActivity().getActivePack().getProduct().get(0).getDIDLocationISO()));
                    phoneUtil.format(phoneNumberDid, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed parse leaves null, which makes the UI step throw and fall back to
                    // the raw DID.
                    phoneNumberDid = null;
                }

                // Copied to a final local so the posted Runnable can capture it.
                final Phonenumber.PhoneNumber phoneNumberDidF = phoneNumberDid;

                getMainActivity().runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        String did = "";
                        try {
                            // The raw DID is assigned first, so it is what remains if the
                            // formatting lines below throw; if this line throws, the label becomes
                            // empty.
                            did = getMainActivity().getActivePack().getProduct().get(0).getDID();
                            StringBuilder sbPhone = new StringBuilder("" + phoneNumberDidF.getNationalNumber()).insert(3, "-");
                            did = "(" + phoneNumberDidF.getCountryCode() + ")" + sbPhone.toString();
                        } catch (Exception e) {

                        }
                        mTxtvDid.setText(did);
                    }
                });
            }
        };
        // Each call starts a separate thread, so label updates land in the order the threads
        // finish.
        new Thread(numberParse).start();
    }

    /**
     * Writes the share pattern with mCountry and the raw DID of the active pack's first product,
     * then starts parseDidNumber to replace the text with a formatted number. Returns without
     * touching the text when there is no first product.
     */
    private void fillEdtx() {
        Product prod;
        try {
            prod = getMainActivity().getActivePack().getProduct().get(0);
        } catch (Exception e) {
            return;
        }
        // The pattern receives the country first and the number second.
        String text = String.format(getMainActivity().getString(R.string.sahre_pattern), mCountry, prod.getDID());
        mEdtxShare.setText(text);
        parseDidNumber(prod.getDID(), prod.getDIDLocationISO());
    }

    @Override
    public void onClick(View v) {

        // While the list is open, any tap closes it no matter which view was hit; the switch runs
        // only when the list is closed.
        if (!isPackageListClosed) {
            openPackageList(!isPackageListClosed);

        } else {
            switch (v.getId()) {
                case R.id.back_view:
                    getMainActivity().popFragments();
                    break;
                case R.id.imgv_expander:
                    // The list is closed here, so this passes false and opens it.
                    openPackageList(!isPackageListClosed);
                    break;
                case R.id.package_list_container:
                    openPackageList(!isPackageListClosed);
                    break;
                case R.id.saveButton:
                    String body = mEdtxShare.getText().toString();
                    // Whatever the user left in the text box is what gets shared, with
                    // share_subject as the subject.
                    ShareUtils.shareMultipleFiltered(getMainActivity(), body, getMainActivity().getString(R.string.share_subject));
                    break;
            }
        }
    }

    /**
     * Parses the number off the UI thread. On success it rewrites the share text as "(+code)
     * national number", e.g. code 44 and national number 2071234567 give "(+44) 2071234567".
     * iso2Code is passed through App.iso3TOiso2, and fillEdtx supplies getDIDLocationISO for it. A
     * parse failure returns null and leaves the raw-number text as it is.
     */
    private void parseDidNumber(final String didNumber, final String iso2Code) {
        new AsyncTask<Void, Void, Phonenumber.PhoneNumber>() {
            @Override
            protected Phonenumber.PhoneNumber doInBackground(Void... voids) {
                Phonenumber.PhoneNumber phoneNumberDid = null;
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    phoneNumberDid = phoneUtil.parse(didNumber, App.iso3TOiso2(iso2Code));
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                return phoneNumberDid;
            }

            @Override
            protected void onPostExecute(Phonenumber.PhoneNumber phoneNumber) {
                super.onPostExecute(phoneNumber);

                if (phoneNumber != null) {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                    StringBuilder sbPhone = new StringBuilder("" + phoneNumber.getNationalNumber());
                    String did = "(+" + phoneNumber.getCountryCode() + ") " + sbPhone.toString();

                    // Replaces the whole text, including any edits made since fillEdtx set it.
                    String text = String.format(getMainActivity().getString(R.string.sahre_pattern), mCountry, did);
                    mEdtxShare.setText(text);
                }
            }
        }.execute();
    }

    /**
     * Consumes back and returns true only to close an open list; with the list closed it returns
     * false.
     */
    @Override
    public boolean onBackPressed() {
        boolean out;
        if (!isPackageListClosed) {
            openPackageList(!isPackageListClosed);
            out = true;
        } else {
            out = false;
        }
        return out;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_share);
    }
}
