/*
 * Shows the pending subscription's country, optional state and monthly fee, and sends the user to
 * the country list, the state list or the forwarding-number screen. The pending subscription is
 * the one SubscriptionItem row whose status is 0. fillData reads it again each time the view is
 * created, so changes saved to that row elsewhere appear on return. A fee of zero means the fee is
 * not yet known: loadFee asks getDidApp for it, stores the price and product ID on the row, and
 * showFee then renders it. next moves on only once a country is chosen, plus a state when the
 * country has sublocations.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.SubscriptionItem;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Registered as the click listener for the state and country rows, the Next button and the back
 * view; onClick dispatches on the view ID.
 */
public class SubsAddCountryFragment extends SecondaryFragment implements View.OnClickListener {

    private Button mBtnNext;
    private TextView mTxtvFee;
    private TextView mTxtvStateName;
    private TextView mTxtvCountryName;
    private ImageView mImgvFlag;
    private View mMainContainer;
    private View mLoadProgress;
    private View mStateContainer;
    private View mCountryContainer;
    private TextView mTxtvDescr;
    private TextView mTxtvMounthlyTitle;
    private View mFeeProgressView;
    private View mFeeContainer;

    /**
     * Pending subscription row loaded by fillData. It is null when no row has status 0, which next
     * reports as no country chosen. loadFee writes the fetched fee and product ID into it.
     */
    private SubscriptionItem mSubscriptionItem;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_subscr_add_country, null);
        mMainContainer = mRootElement.findViewById(R.id.main_container);
        mStateContainer = mRootElement.findViewById(R.id.state_container);
        mCountryContainer = mRootElement.findViewById(R.id.country_container);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mBtnNext = (Button) mRootElement.findViewById(R.id.btn_next);
        mTxtvFee = (TextView) mRootElement.findViewById(R.id.txtv_fee);
        mTxtvStateName = (TextView) mRootElement.findViewById(R.id.txtv_state_name);
        mTxtvCountryName = (TextView) mRootElement.findViewById(R.id.txtv_country_name);
        mImgvFlag = (ImageView) mRootElement.findViewById(R.id.imgv_country_flag);
        mTxtvDescr = (TextView) mRootElement.findViewById(R.id.txtv_get_number_title);
        mTxtvMounthlyTitle = (TextView) mRootElement.findViewById(R.id.txtv_mounthly_title);
        mFeeProgressView = mRootElement.findViewById(R.id.fee_load_progress);
        mFeeContainer = mRootElement.findViewById(R.id.fee_container);
        mStateContainer.setOnClickListener(this);
        mCountryContainer.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        Typeface typeface = getMainActivity().getGotic3RegTypeFace();
        mBtnNext.setTypeface(typeface);
        mTxtvFee.setTypeface(typeface, Typeface.BOLD);
        mTxtvStateName.setTypeface(typeface, Typeface.BOLD);
        mTxtvCountryName.setTypeface(typeface, Typeface.BOLD);
        mTxtvDescr.setTypeface(typeface);
        mTxtvMounthlyTitle.setTypeface(typeface);
        fillData();
        getMainActivity().getAnaliticsManager().trackEvent("Subscription Choose Country");
        return mRootElement;
    }

    private void fillData() {
        // Start with the fee and the state row hidden; the branches below reveal them only when
        // the row calls for it.
        mMainContainer.setVisibility(View.VISIBLE);
        mLoadProgress.setVisibility(View.INVISIBLE);
        mStateContainer.setVisibility(View.INVISIBLE);
        mTxtvFee.setVisibility(View.INVISIBLE);
        // fetchSingle yields at most one row; if none has status 0, nothing below runs and the
        // country name and flag stay unset.
        mSubscriptionItem = Select.from(SubscriptionItem.class)
                .where("status=0")
                .fetchSingle();
        if (mSubscriptionItem != null) {
            // has_sublocations is stored as text, so only the string "true", in any letter case,
            // turns on the state row.
            if(mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
                mStateContainer.setVisibility(View.VISIBLE);
                // With sublocations, the fee is fetched or shown only when the dial code or the
                // state name is non-empty; with both empty, the fee stays hidden.
                if (!mSubscriptionItem.getCountryDialCode().equals("") || !mSubscriptionItem.getStateFullName().equals("")) {
                    // A fee of 0 marks a fee that was never loaded, so a request is made; any
                    // other value was saved by an earlier success and is shown as is.
                    if(mSubscriptionItem.getFee() == 0) {
                        loadFee();
                    } else {
                        showFee();
                    }
                }
            } else {
                mStateContainer.setVisibility(View.INVISIBLE);
                if(mSubscriptionItem.getFee() == 0) {
                    loadFee();
                } else {
                    showFee();
                }
            }
            mTxtvCountryName.setText(mSubscriptionItem.getCountryFullName());
            // The flag drawable is named after the lowercased country code, so code "FR" looks up
            // drawable/fr; getIdentifier returns 0 when no such drawable exists.
            int flagID = getResources().getIdentifier("drawable/" + mSubscriptionItem.getCountryCode().toLowerCase(Locale.ROOT), null, getMainActivity().getPackageName());
            mImgvFlag.setImageResource(flagID);
            String stateName = mSubscriptionItem.getStateFullName();
            // An empty state name leaves the label with its layout text.
            if (!stateName.equals("")) {
                mTxtvStateName.setText(stateName);
            }
        }
    }

    /**
     * Shows the stored fee by plain double concatenation, so 4.99 reads "$4.99" and 5 reads
     * "$5.0", then hides the fee spinner. Any exception here is swallowed.
     */
    private void showFee() {
        try {
            mTxtvFee.setVisibility(View.VISIBLE);
            mTxtvFee.setText("$" + mSubscriptionItem.getFee());
            mFeeProgressView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Requests the fee for the pending row and hands the result to showFee. Without a connection
     * it returns before the spinner appears, so the fee simply stays hidden.
     */
    private void loadFee() {

        boolean isInternetConnectionAvailable = getMainActivity().checkConnection();
        TallerexLogger.log("Subscription Choose Country", "Api", "Internet connection: " + isInternetConnectionAvailable + " Before ShowDidProductsAPP");
        if (!isInternetConnectionAvailable) {
            return;
        }

        String accountID = getMainActivity().getUserInfo().getAccountId();
        String spikoCountryCode = mSubscriptionItem.getTallerexCountryCode();
        String roomCountryCode = mSubscriptionItem.getCountryCode();
        // bc is the country's Tallerex code, or the sublocation ID when the country has
        // sublocations.
        String bc = spikoCountryCode;
        if(mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
            bc = mSubscriptionItem.getTallerexCountryCodeID();
        }
        // The prefix saved from the SIM is sent to the API; when none is saved, it defaults to
        // "1".
        String prefix = Prefs.getString("PREFS_LAST_SIM_PHONE_PREFIX");

        // The spinner is shown before the request and is hidden again by showFee or by either
        // failure path.
        mFeeProgressView.setVisibility(View.VISIBLE);

        if (prefix.equals("")) {
            prefix = "1";
        }
        // Arguments go in the order country code, prefix, bc, account ID; the handler below runs
        // when the response arrives.
        getMainActivity().getApiClient().getDidApp(roomCountryCode, prefix, bc, accountID,
                new AsyncHttpResponseHandler() {


                    @Override
                    public void onSuccess(int statusCode, String content) {
                        super.onSuccess(statusCode, content);
                        TallerexLogger.log("Subscription Choose Country", "Api", "ShowDidProductsAPP Response success: " + content);
                        try {
                            // Expects the string fields "Price" and "ProductID", and Price must
                            // parse as a double. Saving makes later visits show the fee without a
                            // request. On a parse or save error the fee and spinner are hidden.
                            JSONObject json = new JSONObject(content);
                            String fee = json.getString("Price");
                            mSubscriptionItem.setProductID(json.getString("ProductID"));
                            mSubscriptionItem.setFee(Double.valueOf(fee));
                            mSubscriptionItem.save();
                            showFee();
                        } catch (Exception e) {
                            mTxtvFee.setVisibility(View.INVISIBLE);
                            mFeeProgressView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // A failed request leaves the fee at 0, so the next fillData tries again.
                        super.onFailure(error, content);
                        TallerexLogger.log("Subscription Choose Country", "Api", "ShowDidProductsAPP Response fail: " + content);
                        try {

                            mTxtvFee.setVisibility(View.INVISIBLE);
                            mFeeProgressView.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                        }
                    }
                });
    }

    private void selectCountry() {
        getMainActivity().pushFragments(new CountryDIDListFragmentOld(), true, true);
    }

    /**
     * Opens the state list for the pending country; like next, it does nothing without a
     * connection.
     */
    private void selectState() {
        boolean isInternetConnectionAvailable = getMainActivity().checkConnection();
        TallerexLogger.log("Subscription Choose Country", "Api", "Internet connection: " + isInternetConnectionAvailable + " Before open state list fragment");
        if (!isInternetConnectionAvailable) {
            return;
        }
        getMainActivity().pushFragments(StateListFragmentOld.createInstanse(mSubscriptionItem.getCountryCode(), mSubscriptionItem.getCountryFullName()), true, true);
    }

    /**
     * Checks run in order: connection, then a pending row, then, for countries with sublocations,
     * both a dial code and a state name. fillData needs only one of those two to fetch the fee,
     * while here both must be non-empty.
     */
    private void next() {
        boolean isInternetConnectionAvailable = getMainActivity().checkConnection();
        TallerexLogger.log("Subscription Choose Country", "Api", "Internet connection: " + isInternetConnectionAvailable + " Before open subscription info fragment");
        if (!isInternetConnectionAvailable) {
            return;
        }
        if(mSubscriptionItem == null) {
            showError(R.string.alert_choose_country);
            return;
        }
        if (mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true") && (mSubscriptionItem.getCountryDialCode().equals("") || mSubscriptionItem.getStateFullName().equals(""))) {
            showError(R.string.alert_choose_state);
        } else {
            getMainActivity().pushFragments(new SubsForwardInfoFragment(), true, true);
        }
    }

    /**
     * Shows a one-button alert with the given string resource; the OK button has no handler and
     * only closes the dialog.
     */
    private void showError(int messageID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setPositiveButton(R.string.ok, null);
        builder.setMessage(messageID);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.state_container:
                selectState();
                break;
            case R.id.btn_next:
                next();
                break;
            case R.id.country_container:
                selectCountry();
                break;
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_subs_add_country);
    }
}
