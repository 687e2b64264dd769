/*
 * Shows the voicemail mode of the active package (off, forward when not answered, forward all) and
 * lets the user change it, and lets the user switch packages through a list that slides down over
 * the screen. onCreateView reads the active package once to learn whether it has a product, its
 * registration id and its voicemail settings, then highlights the current mode through
 * selectOption. Tapping a mode button calls updatePrefs, which sends the choice to the server and,
 * on success, saves it locally and redraws the buttons. setDidNumber formats the package's number
 * on a worker thread and posts the text to the UI thread. While the package list is open, any
 * click or back press first closes it, and openPackageList ignores requests while a slide is
 * running.
 */
package com.tallerex.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.VoiceMailFeature;
import com.tallerex.mobile.widgets.PackageSelectionAdapter;

import java.util.List;

public class VoiceDetailsFragment extends SecondaryFragment implements View.OnClickListener {

    private PackageSelectionAdapter mAdapter;
    private ListView mListView;

    private View mCallerContainer, mCallerListRootContainer;

    private View mBtnNot, mBtnAll, mBtnOff;
    private TextView mTxtvNot, mTxtvAll, mTxtvOff, mTxtvDid;
    private int mBlueColor;

    /**
     * True while the package list is hidden; openPackageList changes it when an animation starts,
     * not when it ends, so it holds the target state.
     */
    private boolean isPackageListClosed;

    /**
     * Set while a slide runs and cleared on end or cancel; it blocks new open or close requests so
     * two animators never move the container at once.
     */
    private boolean isCliAnimating;

    private ImageView mImgvExpander;

    /**
     * The user's packages, shared with mAdapter and indexed by list position in the item click
     * handler.
     */
    private List<Package> mItems;

    /**
     * Gates the mode buttons and the number line, and is set once in onCreateView.
     */
    private boolean isTallerexNumber = false;

    /**
     * Registration id of the active package, sent as the first argument of setVoiceOptions.
     */
    private String mPackRegId;
    /**
     * Voicemail settings of the active package; an empty VoiceMailFeature replaces it when the
     * package or its settings can't be read, so later callbacks have an object to work on.
     */
    private VoiceMailFeature mVMParams;

    public VoiceDetailsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootElement = inflater.inflate(R.layout.frgm_voice_mail, null);


        // the active package owns a number only if it has at least one product
        try {
            // Called only for its exception: a null pack, a null product list or an empty list all
            // leave isTallerexNumber false. The value is computed once here and is not refreshed
            // when the package changes.
            getMainActivity().getActivePack().getProduct().get(0);
            isTallerexNumber = true;
        } catch (Exception e) {
            isTallerexNumber = false;
        }

        mItems = getMainActivity().getUserInfo().getPackages();
        mAdapter = new PackageSelectionAdapter(getMainActivity(), mItems);

        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

        mTxtvDid = (TextView) mRootElement.findViewById(R.id.txtv_voice_descr);
        mListView = (ListView) mRootElement.findViewById(R.id.package_list_view);
        mImgvExpander = (ImageView) mRootElement.findViewById(R.id.imgv_expander);
        mCallerContainer = mRootElement.findViewById(R.id.package_list_container);
        mCallerListRootContainer = mRootElement.findViewById(R.id.package_list_root);

        isPackageListClosed = true;

        mBtnOff = mRootElement.findViewById(R.id.btn_off);
        mBtnNot = mRootElement.findViewById(R.id.btn_not_answ);
        mBtnAll = mRootElement.findViewById(R.id.btn_forw_all);
        mTxtvAll = (TextView) mRootElement.findViewById(R.id.txtv_forw_all);
        mTxtvNot = (TextView) mRootElement.findViewById(R.id.txtv_not_answ);
        mTxtvOff = (TextView) mRootElement.findViewById(R.id.txtv_off);

        mRootElement.findViewById(R.id.imgv_info1).setOnClickListener(this);
        mRootElement.findViewById(R.id.imgv_info2).setOnClickListener(this);
        mRootElement.findViewById(R.id.imgv_info3).setOnClickListener(this);
        mRootElement.findViewById(R.id.manage_record_button).setOnClickListener(this);

        mBtnOff.setOnClickListener(this);
        mBtnNot.setOnClickListener(this);
        mBtnAll.setOnClickListener(this);

        Typeface tf = getMainActivity().getGotic3RegTypeFace();
        mTxtvOff.setTypeface(tf);
        mTxtvNot.setTypeface(tf);
        mTxtvAll.setTypeface(tf);

        // Must be loaded before selectOption runs, because that method paints the unselected
        // labels with this color.
        mBlueColor = getMainActivity().getResources().getColor(R.color.blue);
        // With no active package, or one without voicemail settings, the exception leaves
        // mPackRegId unset and the buttons keep their layout look.
        try {
            Package p = getMainActivity().getActivePack();
            mPackRegId = p.getPackageRegistrationID();
            mVMParams = p.getVoiceMailFeature();
            selectOption(mVMParams.getOptions());
        } catch (Exception e) {
            mVMParams = new VoiceMailFeature();
        }

        // The number line and expander appear only when online and the active package has a
        // product; the expander needs two or more packages, since with one there is nothing to
        // switch to.
        if (getMainActivity().checkConnection() && isTallerexNumber) {

            mTxtvDid.setVisibility(View.VISIBLE);
            if (mItems.size() > 1) {
                mImgvExpander.setVisibility(View.VISIBLE);
            }

            setDidNumber();

        } else {

            mTxtvDid.setVisibility(View.GONE);

        }

        getMainActivity().getAnaliticsManager().trackEvent("Voice Mail");

        mImgvExpander.setOnClickListener(this);
        mCallerListRootContainer.setOnClickListener(this);
        mCallerContainer.setOnClickListener(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Makes the chosen package active for the whole activity, then reloads its number,
                // id and settings before closing the list.
                getMainActivity().setActivePack(mItems.get(position));

                setDidNumber();
                Package p = getMainActivity().getActivePack();
                mPackRegId = p.getPackageRegistrationID();
                mVMParams = p.getVoiceMailFeature();
                try {
                    selectOption(mVMParams.getOptions());
                } catch (Exception e) {
                    mVMParams = new VoiceMailFeature();
                }

                // The argument is the new closed state, so true closes the list.
                openPackageList(true);
            }
        });

        return mRootElement;
    }

    /**
     * The argument becomes isPackageListClosed, so true slides the list up out of sight and false
     * slides it down; calls during an animation, or for the state already reached, return at once.
     * For example, onClick passes !isPackageListClosed, so with the list closed (true) it passes
     * false and opens it.
     */
    private void openPackageList(boolean open) {
        if (isCliAnimating) {
            return;
        }

        if (isPackageListClosed == open) {
            return;
        }

        isPackageListClosed = open;
        isCliAnimating = true;

        if (!isPackageListClosed) {
            // open
            if (mAdapter != null) {
                // Refreshes the rows before they come into view, so a package change shows up.
                mAdapter.notifyDataSetChanged();
            }

            mImgvExpander.setImageResource(R.drawable.arrow_blue_up);

            // The container starts one root height above its place and slides to 0 over 700 ms;
            // the root container is shown and brought in front of its siblings at the start, so
            // the list draws on top during the slide.
            ObjectAnimator oa = ObjectAnimator.ofFloat(mCallerContainer,
                    "translationY", new float[] {
                            -mRootElement.getMeasuredHeight(), 0
                    });
            oa.setDuration(700);
            oa.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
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

                @Override
                public void onAnimationCancel(Animator arg0) {
                    isCliAnimating = false;
                }
            });
            oa.start();
        } else {
            // close
            mImgvExpander.setImageResource(R.drawable.arrow_blue_down);

            // The reverse slide; the root container turns invisible only at the end, so the list
            // stays visible while moving out.
            ObjectAnimator oa = ObjectAnimator.ofFloat(mCallerContainer,
                    "translationY", new float[] {
                            0, -mRootElement.getMeasuredHeight()
                    });
            oa.setDuration(700);
            oa.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {

                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    mCallerListRootContainer.setVisibility(View.INVISIBLE);
                    isCliAnimating = false;
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                    isCliAnimating = false;
                }
            });
            oa.start();
        }
    }

    /**
     * Reads the first product's number and its three-letter location code, which App.iso3TOiso2
     * turns into the region for parsing, on a new thread, then shows the result on the UI thread.
     * The text is "(country code)" followed by the national number with a dash after its third
     * digit: country code 1 and national number 2125550123 give "(1)212-5550123".
     */
    private void setDidNumber() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                Phonenumber.PhoneNumber pn;
                try {
                    String countryIso = App.iso3TOiso2(getMainActivity().getActivePack().getProduct().get(0)
                            .getDIDLocationISO());

                    pn = PhoneNumberUtil.getInstance().parse(getMainActivity().getActivePack().getProduct().get(0)
                            .getDID(), countryIso);

                    PhoneNumberUtil.getInstance().format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    pn = null;
                }

                final Phonenumber.PhoneNumber phoneNumberDidF = pn;

                getMainActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Stays empty if the active package has no product, so only the label is
                        // shown.
                        String did = "";
                        try {
                            did = getMainActivity().getActivePack().getProduct().get(0).getDID();
                            StringBuilder national = new StringBuilder("" + phoneNumberDidF.getNationalNumber());
                            // A national number shorter than three digits makes insert throw,
                            // which leaves the raw number in did.
                            national.insert(3, "-");
                            did = "(" + phoneNumberDidF.getCountryCode() + ")" + national;
                        } catch (Exception e) {

                        }

                        // The label and number are on separate lines.
                        mTxtvDid.setText(getMainActivity().getString(R.string.title_voicemail_phone) + "\n" + did);
                    }
                });
            }
        };
        new Thread(task).start();
    }

    /**
     * 0 - off, 1 - not answered, 2 - all
     *
     * @param n
     */
    private void selectOption(int n) {
        // All three labels are reset to blue first; each case then whitens one label and gives its
        // button the selected shape and the other two the default shapes. A value other than 0, 1
        // or 2 leaves every label blue and the backgrounds unchanged.
        mTxtvOff.setTextColor(mBlueColor);
        mTxtvAll.setTextColor(mBlueColor);
        mTxtvNot.setTextColor(mBlueColor);

        switch (n) {
        case 0:
            mTxtvOff.setTextColor(Color.WHITE);
            mBtnOff.setBackgroundResource(R.drawable.shape_voice_top);
            mBtnNot.setBackgroundResource(R.drawable.shape_voice_middle_def);
            mBtnAll.setBackgroundResource(R.drawable.shape_voice_bottom_def);
            break;

        case 1:
            mTxtvNot.setTextColor(Color.WHITE);
            mBtnOff.setBackgroundResource(R.drawable.shape_voice_top_def);
            mBtnNot.setBackgroundResource(R.drawable.shape_voice_middle);
            mBtnAll.setBackgroundResource(R.drawable.shape_voice_bottom_def);
            break;

        case 2:
            mTxtvAll.setTextColor(Color.WHITE);
            mBtnOff.setBackgroundResource(R.drawable.shape_voice_top_def);
            mBtnNot.setBackgroundResource(R.drawable.shape_voice_middle_def);
            mBtnAll.setBackgroundResource(R.drawable.shape_voice_bottom);
            break;
        }

    }

    /**
     * Returns with no message when offline; otherwise shows progress and sends the registration
     * id, mode index, user name and the fixed "30" to the server. On success the index is stored
     * in mVMParams and saved along with the active package, and the buttons are redrawn from the
     * active package's settings; on failure a toast is shown and the buttons are redrawn from
     * mVMParams, which still holds the old mode.
     */
    private void updatePrefs(final int selectedIndex) {
        boolean isOnline = getMainActivity().checkConnection();
        TallerexLogger.log("Voice Mail", "Api", "Internet connection: " + isOnline + " Before SetVoiceMailOptions");
        if (!isOnline) {
            return;
        }

        getMainActivity().showProgress(R.string.alert_loading);

        String sipRegId = "";
        try {
            sipRegId = mPackRegId;
        } catch (Exception e) {

        }

        // Both callbacks hide the progress shown above, so the spinner ends whichever way the
        // request goes.
        getMainActivity().getApiClient().setVoiceOptions(sipRegId, selectedIndex,
                getMainActivity().getUserInfo().getUserName(), "30", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);

                        TallerexLogger.log("Voice Mail", "Api", "SetVoiceMailOptions Response success: " + response);

                        if (mVMParams != null) {
                            mVMParams.setOptions(selectedIndex);
                            mVMParams.save();

                            getMainActivity().getActivePack().save();

                            selectOption(getMainActivity().getActivePack().getVoiceMailFeature().getOptions());
                        }

                        getMainActivity().hideProgress();
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        super.onFailure(e, response);
                        TallerexLogger.log("Voice Mail", "Api", "SetVoiceMailOptions Response fail: " + response);
                        Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                        getMainActivity().hideProgress();
                        selectOption(mVMParams.getOptions());
                    }

                });
    }

    @Override
    public void onClick(View v) {

        // While the list is open, any click, on any view, only closes it; this is how taps on the
        // list's root container dismiss it, since that view has no case of its own.
        if (!isPackageListClosed) {
            openPackageList(!isPackageListClosed);
            return;
        }

        // Checked once per click and used only by the three mode buttons.
        boolean isOnline = getMainActivity().checkConnection();

        switch (v.getId()) {
        case R.id.back_view:
            getMainActivity().popFragments();
            break;

        case R.id.imgv_expander:
            openPackageList(!isPackageListClosed);
            break;

        case R.id.imgv_info1:
            showSimplePopup(getMainActivity().getString(R.string.voice_info1));
            break;

        case R.id.imgv_info2:
            showSimplePopup(getMainActivity().getString(R.string.voice_info2));
            break;

        case R.id.imgv_info3:
            showSimplePopup(getMainActivity().getString(R.string.voice_info3));
            break;

        case R.id.manage_record_button:
            RecordFragment recordFragment = new RecordFragment();
            recordFragment.setPack(getMainActivity().getActivePack());
            getMainActivity().openFragment(recordFragment);
            break;

        case R.id.btn_off:
            // When offline, the alert's button leaves the screen instead of sending anything.
            if (!isOnline) {
                getMainActivity().showFailAlert(getNetworkWarningText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        getMainActivity().popFragments();
                    }
                });
                break;
            }

            // Without a product there is no number to configure, so the activity's no-number alert
            // is shown instead.
            if (isTallerexNumber) {
                updatePrefs(0);
            } else {
                getMainActivity().alertNoNumber();
            }

            break;

        case R.id.btn_not_answ:
            if (!isOnline) {
                getMainActivity().showFailAlert(getNetworkWarningText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        getMainActivity().popFragments();
                    }
                });
                break;
            }

            if (isTallerexNumber) {
                updatePrefs(1);
            } else {
                getMainActivity().alertNoNumber();
            }

            break;

        case R.id.btn_forw_all:
            if (!isOnline) {
                getMainActivity().showFailAlert(getNetworkWarningText(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        getMainActivity().popFragments();
                    }
                });
                break;
            }

            if (isTallerexNumber) {
                updatePrefs(2);
            } else {
                getMainActivity().alertNoNumber();
            }

            break;

        // Only reached with the list closed, so this tap opens it.
        case R.id.package_list_container:
            openPackageList(!isPackageListClosed);
            break;

        default:
            break;
        }
    }

    /**
     * Hides the number and expander and closes an open list, since neither can be used offline.
     */
    @Override
    public void onDisconnected() {
        mTxtvDid.setVisibility(View.GONE);
        mImgvExpander.setVisibility(View.GONE);
        if (!isPackageListClosed) {
            openPackageList(!isPackageListClosed);
        }
    }

    /**
     * Restores the views under the same product condition as onCreateView and fetches the number
     * again.
     */
    @Override
    public void onReconnected() {
        if (!isTallerexNumber) {
            return;
        }
        mTxtvDid.setVisibility(View.VISIBLE);

        setDidNumber();
        if (mItems.size() > 1) {
            mImgvExpander.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true to consume back when it closes the list, and false otherwise so the activity
     * handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (!isPackageListClosed) {
            openPackageList(!isPackageListClosed);
            return true;
        }
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_voicemail);
    }

    @Override
    public String getNetworkWarningText() {
        return getString(R.string.error_connection_voicemail);
    }

}
