/*
 * Lets the user choose between an automatic access number (mode 0) and a manually picked country
 * and region (mode 1), then saves that choice locally and on the server. On first creation it
 * seeds mode, country and region from the user info and writes the country ISO2 and DID number
 * into the temporary prefs. checkForCountrySelection then rebuilds both rows from those prefs and
 * refreshes the labels. The country and region pickers are CountryAccessListFragment instances
 * created with the keys PREFS_TEMP_COUNTRY and PREFS_TEMP_ISO. On OK, updateAccessNumber first
 * stores the choice locally with the need-update flag set, then, if online, posts it and replaces
 * the local values with the server's reply.
 */
package com.tallerex.mobile.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.data.models.userinfo.UserInfo;

import java.util.List;

import org.json.JSONObject;

public class AccessNumberFragment extends SecondaryFragment implements View.OnClickListener {

    private View mContryContainer;
    private View mStateContainer;
    private ImageView mImgvCountry;
    private TextView mTxtvCountry;
    private TextView mTxtvState;
    private TextView mTxtvAuto;
    private TextView mTxtvManual;
    private View mViewManual;
    private View mViewAuto;
    private int mBlueColor;
    /**
     * 0 means automatic and 1 means manual; selectOption sets it, and the OK check and
     * updateAccessNumber read it.
     */
    private int mSelectedMode;
    private AccessCountry mCurrentAccessCountry;
    /**
     * Row whose getAccessNumber is sent in manual mode; null counts as no region chosen and blocks
     * OK in manual mode.
     */
    private AccessCountry mCurrentRegion;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_access_number, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mContryContainer = mRootElement.findViewById(R.id.country_container);
        mStateContainer = mRootElement.findViewById(R.id.state_container);
        mImgvCountry = (ImageView) mRootElement.findViewById(R.id.imgv_country_flag);
        mTxtvCountry = (TextView) mRootElement.findViewById(R.id.txtv_country_name);
        mTxtvState = (TextView) mRootElement.findViewById(R.id.txtv_state_name);
        mViewManual = mRootElement.findViewById(R.id.manual_container);
        mViewAuto = mRootElement.findViewById(R.id.auto_container);
        mTxtvAuto = (TextView) mRootElement.findViewById(R.id.txtv_auto_title);
        mTxtvManual = (TextView) mRootElement.findViewById(R.id.txtv_manual_title);
        mRootElement.findViewById(R.id.imgv_auto_info).setOnClickListener(this);
        mRootElement.findViewById(R.id.imgv_manual_info).setOnClickListener(this);
        mRootElement.findViewById(R.id.btn_ok).setOnClickListener(this);
        mContryContainer.setOnClickListener(this);
        mStateContainer.setOnClickListener(this);
        mViewManual.setOnClickListener(this);
        mViewAuto.setOnClickListener(this);


        Typeface gotic3RegTypeFace = getMainActivity().getGotic3RegTypeFace();

        mTxtvAuto.setTypeface(gotic3RegTypeFace);
        mTxtvManual.setTypeface(gotic3RegTypeFace);
        mBlueColor = getMainActivity().getResources().getColor(R.color.blue);
        getMainActivity().getAnaliticsManager().trackEvent("Access number");
        // Seeding from user info runs only while no country is held, so a later view creation on
        // the same instance keeps the choice rebuilt from prefs.
        if(mCurrentAccessCountry == null){
            try {
                UserInfo userInfo = getMainActivity().getUserInfo();
                // A null or non-numeric selection type throws here; the empty catch then leaves
                // the mode at 0 and both rows null.
                mSelectedMode = Integer.valueOf(userInfo.getAccessNumberSelectionType());
                mCurrentAccessCountry = Select.from(AccessCountry.class).where("DIDShortNumber=?", String.valueOf(userInfo.getCurrentAccessNumber())).fetchSingle();
                mCurrentRegion =  Select.from(AccessCountry.class).where("DIDShortNumber=?", String.valueOf(userInfo.getCurrentAccessNumber())).fetchSingle();
                if(mCurrentAccessCountry != null){
                    // Both rows are found by the stored short number; writing their DID number and
                    // ISO2 into the temp prefs lets checkForCountrySelection below find the same
                    // rows again.
                    Prefs.save("PREFS_TEMP_ISO", mCurrentAccessCountry.getDIDNumber());
                    Prefs.save("PREFS_TEMP_COUNTRY", mCurrentAccessCountry.getCountryISO2());
                }
            } catch (Exception exc){

            }

        }
        // Applies the mode's colors and enables or disables the manual fields before the labels
        // are filled in.
        selectOption(mSelectedMode);
        checkForCountrySelection(false);
        getMainActivity().checkLocation();
        return mRootElement;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * A null country or region falls back to the placeholder strings; for example, a region named
     * "North" with short number "123" is shown as "North (123)".
     */
    private void updateCounrtyLabels(AccessCountry accessCountry, AccessCountry currentRegion) {
        if(accessCountry != null) {
            mTxtvCountry.setText(accessCountry.getCountryName());
        }else{
            mTxtvCountry.setText(R.string.country);
        }

        if(currentRegion == null) {
            mTxtvState.setText(R.string.region);
            return;
        }

        mTxtvState.setText(currentRegion.getRegionName() +  " (" + currentRegion.getDIDShortNumber() + ")");

    }

    // 0 - automatic access number, 1 - manual country/region selection
    private void selectOption(int type) {
        mTxtvAuto.setTextColor(mBlueColor);
        mTxtvManual.setTextColor(mBlueColor);
        mSelectedMode = type;
        switch (type){
            case 0:
                mTxtvAuto.setTextColor(Color.WHITE);
                mViewAuto.setBackgroundResource(R.drawable.shape_voice_top);
                mViewManual.setBackgroundResource(R.drawable.shape_voice_bottom_def);
                enableManualFields(false);
                break;
            case 1:
                mTxtvManual.setTextColor(Color.WHITE);
                mViewAuto.setBackgroundResource(R.drawable.shape_voice_top_def);
                mViewManual.setBackgroundResource(R.drawable.shape_voice_bottom);
                enableManualFields(true);
                break;
        }
    }

    /**
     * Disabled containers get no clicks, so the country and region pickers can't be opened while
     * automatic mode is selected.
     */
    private void enableManualFields(boolean enable) {
        if(enable){
            mContryContainer.setBackgroundResource(R.drawable.field_background);
            mContryContainer.setEnabled(true);
            mStateContainer.setBackgroundResource(R.drawable.field_background);
            mStateContainer.setEnabled(true);
            mTxtvCountry.setTextColor(Color.BLACK);
            mTxtvState.setTextColor(Color.BLACK);
        }else{
            mContryContainer.setBackgroundResource(R.drawable.field_background_disabled);
            mContryContainer.setEnabled(false);
            mStateContainer.setBackgroundResource(R.drawable.field_background_disabled);
            mStateContainer.setEnabled(false);
            mTxtvCountry.setTextColor(Color.GRAY);
            mTxtvState.setTextColor(Color.GRAY);
        }
    }

    private void updateAccessNumber() {
        boolean isOnline= getMainActivity().checkConnection();
        TallerexLogger.log("Access number", "Api", "Internet connection: " + isOnline + " Before SetAccountCustomAccessNumber");
        String accessNumber;
        // Automatic mode asks AccessNumberManager for a number; manual mode sends the chosen
        // region's number, or an empty string if there is none, a case the OK handler stops in
        // manual mode.
        if(mSelectedMode == 0){
            accessNumber = AccessNumberManager.getAutoAccessNumber(getMainActivity());
        }else{
            if(mCurrentRegion != null){
                accessNumber =  mCurrentRegion.getAccessNumber();
            }else{
                accessNumber =  "";
            }
        }

        final String fAccNum = accessNumber;
        // The local save comes before the connection check, so an offline choice is still kept,
        // with the need-update flag set, and the screen closes at once.
        tempUpdateUserInfo(accessNumber, mSelectedMode + "");
        if(!isOnline)
        {
            getMainActivity().popFragments();
            return;
        }
        getMainActivity().getUserInfo().setAccessNumberSelectionType(String.valueOf(mSelectedMode));
        getMainActivity().showProgress(R.string.alert_loading);
        // The account id, the mode as a string and the number are sent; the progress dialog stays
        // up until one of the callbacks hides it.
        getMainActivity().getApiClient().setAccessNumber(getMainActivity().getUserInfo().getAccountId(), mSelectedMode+"",
                accessNumber, new AsyncHttpResponseHandler() {

                    public void onSuccess(int statusCode, String rawResponse) {
                        super.onSuccess(statusCode, rawResponse);
                        TallerexLogger.log("Access number", "Api", "SetAccountCustomAccessNumber Response success: " + rawResponse);
                        getMainActivity().hideProgress();
                        Toast.makeText(getMainActivity(), R.string.alert_access_number_updated_success, Toast.LENGTH_SHORT).show();
                        // On success the server's reply replaces the locally saved values and
                        // clears the need-update flag.
                        updateUserInfo(rawResponse);
                        getMainActivity().popFragments();
                    }

                    @Override
                    public void onFailure(Throwable error, String rawResponse) {
                        super.onFailure(error, rawResponse);
                        TallerexLogger.log("Access number", "Api", "SetAccountCustomAccessNumber Response fail: " + rawResponse);
                        Toast.makeText(getMainActivity(), rawResponse, Toast.LENGTH_SHORT).show();
                        // On failure the local values are written again with the flag left true,
                        // and the screen stays open so the user can retry.
                        tempUpdateUserInfo(fAccNum, mSelectedMode + "");
                        getMainActivity().hideProgress();
                    }
                });
    }

    /**
     * Copies CurrentAccessNumber, AccessNumberOverrideType and AccessNumberSelectionType from the
     * reply. A missing key throws midway, so any fields already set stay set and the need-update
     * flag is not cleared.
     */
    private void updateUserInfo(String rawResponse) {
        try{
            UserInfo userInfo =  getMainActivity().getUserInfo();
            JSONObject jsonObject =  new JSONObject(rawResponse);
            userInfo.setCurrentAccessNumber(jsonObject.getString("CurrentAccessNumber"));
            Prefs.save("PREFS_ACCESS_NUMBER_TEMP", jsonObject.getString("CurrentAccessNumber"));
            userInfo.setAccessNumberOverrideType(jsonObject.getString("AccessNumberOverrideType"));
            userInfo.setAccessNumberSelectionType(jsonObject.getString("AccessNumberSelectionType"));
            Prefs.save("PREFS_ACCESS_NUMBER_SELECTION_TEMP", jsonObject.getString("AccessNumberSelectionType"));
            Prefs.save("PREFS_NEED_UPDATE_ACCESS_NUMBER", false);
        }catch (Exception exc){

        }
    }

    /**
     * Writes the number and mode both to the in-memory user info and to prefs, and sets the
     * need-update flag to true.
     */
    private void tempUpdateUserInfo(String accessNumber, String selectedMode) {
        UserInfo userInfo =  getMainActivity().getUserInfo();
        userInfo.setCurrentAccessNumber(accessNumber);
        Prefs.save("PREFS_ACCESS_NUMBER_TEMP", accessNumber);
        userInfo.setAccessNumberSelectionType(selectedMode);
        Prefs.save("PREFS_ACCESS_NUMBER_SELECTION_TEMP", selectedMode);
        Prefs.save("PREFS_NEED_UPDATE_ACCESS_NUMBER", true);
    }

    /**
     * With manual true only the labels are refreshed. Otherwise the region is looked up by the DID
     * number in PREFS_TEMP_ISO and dropped, with that pref emptied, when the held country's ISO2
     * differs from the pref country. The country is then reloaded from the pref, and a country
     * with exactly one row takes that row as its region. For example, a country with one row gets
     * its region filled in without a picker, while a country with two rows keeps the looked-up
     * region or none.
     */
    private void checkForCountrySelection(boolean manual) {
        String iso = Prefs.getString("PREFS_TEMP_ISO");
        String country = Prefs.getString("PREFS_TEMP_COUNTRY");
        if(!manual) {
            mCurrentRegion = Select.from(AccessCountry.class).where("DIDNumber=?", String.valueOf(iso)).fetchSingle();
            if (mCurrentAccessCountry != null && !mCurrentAccessCountry.getCountryISO2().equalsIgnoreCase(country)) {
                iso = "";
                Prefs.save("PREFS_TEMP_ISO", iso);
                mCurrentRegion = null;
            }
            mCurrentAccessCountry = Select.from(AccessCountry.class).where("CountryISO2=?", String.valueOf(country)).fetchSingle();
            if(mCurrentAccessCountry != null){
                List<AccessCountry> accessCountries = Select.from(AccessCountry.class).where("CountryISO2=?", String.valueOf(mCurrentAccessCountry.getCountryISO2())).fetch();
                if(accessCountries.size() == 1) {
                    mCurrentRegion = accessCountries.get(0);
                }
            }
        }
        updateCounrtyLabels(mCurrentAccessCountry, mCurrentRegion);

    }


    /**
     * The picker is created with an empty name filter and the PREFS_TEMP_COUNTRY key.
     */
    private void openCountries(){
        getMainActivity().pushFragments(CountryAccessListFragment.createInstanse("", "PREFS_TEMP_COUNTRY", false), true, true);
    }

    /**
     * Zero rows for the pref country means no country is chosen, so a toast is shown. More than
     * one row opens the region picker filtered by the country's name. Exactly one row opens
     * nothing, since checkForCountrySelection takes that row as the region itself.
     */
    private void openRegion(){
        String selectedCountryISo = Prefs.getString("PREFS_TEMP_COUNTRY");
        List<AccessCountry> accessCountries = Select.from(AccessCountry.class).where("CountryISO2=?", String.valueOf(selectedCountryISo)).fetch();
        if(accessCountries.size() == 0)
        {
            Toast.makeText(getMainActivity(), R.string.access_select_country_alert, Toast.LENGTH_SHORT).show();
        }
        else if(accessCountries.size() > 1)
        {
            getMainActivity().pushFragments(CountryAccessListFragment.createInstanse(accessCountries.get(0).getCountryName(), "PREFS_TEMP_ISO", true), true, true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.manual_container:
            {
                selectOption(1);
                break;
            }
            case R.id.auto_container:
            {
                selectOption(0);
                break;
            }
            case R.id.btn_ok:
            {
                // Manual mode needs a region before anything is sent; automatic mode goes ahead
                // whatever region is held.
                if(mCurrentRegion == null && mSelectedMode != 0)
                {
                    Toast.makeText(getMainActivity(), R.string.access_select_region_alert, Toast.LENGTH_SHORT).show();
                }else
                {
                    updateAccessNumber();
                }
                break;
            }
            case R.id.back_view:
            {
                getMainActivity().popFragments();
                break;
            }
            case R.id.imgv_auto_info:
            {
                showSimplePopup(getMainActivity().getString(R.string.access_help_auto));
                break;
            }
            case R.id.imgv_manual_info:
            {
                showSimplePopup(getMainActivity().getString(R.string.access_help_manual));
                break;
            }
            case R.id.country_container:
            {
                openCountries();
                break;
            }
            case R.id.state_container:
            {
                openRegion();

                break;
            }
        }

    }





    @Override
    public String getTitle() {
        return getResources().getString(R.string.access_info_title);
    }
}
