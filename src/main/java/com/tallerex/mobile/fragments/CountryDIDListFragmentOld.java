/*
 * Shows a searchable list of DID countries and writes the one the user taps into the pending
 * subscription record. The list is read from the local DidCountry table; fillData either shows
 * those rows at once or calls startUpdater to reload them from the API. startUpdater replaces the
 * table on a worker thread and then rebuilds the adapter on the UI thread. The search box filters
 * through the adapter's Filter. isSearchOpened is kept across view recreation, so onCreateView
 * restores the search bar state.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.DIDCountriesAdapter;

import java.util.List;

public class CountryDIDListFragmentOld extends SecondaryFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView mListView;

    private List<DidCountry> mCountries;

    /**
     * Stored on the fragment rather than the view, so when onCreateView runs again, the search bar
     * is reopened without popping up the keyboard.
     */
    private boolean isSearchOpened = false;

    /**
     * Stays null until data is ready (the cached path in fillData, or the API callbacks), so
     * anything using it during a refresh must check for null.
     */
    private DIDCountriesAdapter mAdapter;

    private View mSearchView;
    private View mLoadProgress;
    private View mDefContainer;
    private View mSearchContainer;
    private EditText mEdtxSearch;
    private View mBackView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_country_list, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mDefContainer = mRootElement.findViewById(R.id.def_container);
        mSearchContainer = mRootElement.findViewById(R.id.search_container);
        mEdtxSearch = mRootElement.findViewById(R.id.edtxt_search);
        mBackView = mRootElement.findViewById(R.id.imgv_back);
        mSearchView = mRootElement.findViewById(R.id.imgv_search);
        mBackView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);
        ((TextView)mRootElement.findViewById(R.id.txtv_back)).setText(R.string.back);
        mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);
        // Called before the watcher is attached, so an update started here can leave mAdapter null
        // while the user types.
        fillData();
        mEdtxSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // hideSearch's setText("") also fires this watcher, passing an empty string to the
                // filter.
                if (mAdapter != null)
                    mAdapter.getFilter().filter(s.toString());
            }
        });
        // On first creation the flag is false, so hideSearch runs and the default header is shown.
        if (isSearchOpened) {
            openSearch(false);
        } else {
            hideSearch();
        }
        getMainActivity().getAnaliticsManager().trackEvent("Countries");
        return mRootElement;
    }

    @Override
    public boolean onBackPressed() {
        // A back press first closes an open search and consumes the event; only a second press
        // reaches the parent's handling.
        if (isSearchOpened) {
            hideSearch();
            return true;
        } else
            return super.onBackPressed();
    }

    /**
     * Show the search bar
     */
    private void openSearch(boolean showKeyboard) {
        mSearchContainer.setVisibility(View.VISIBLE);
        mDefContainer.setVisibility(View.GONE);
        if (showKeyboard)
            UiUtils.showKeyboardDelay(getMainActivity(), mEdtxSearch);
        mEdtxSearch.requestFocus();
        isSearchOpened = true;
    }

    /**
     * Hide the search bar and clear the query
     */
    private void hideSearch() {
        mEdtxSearch.setText("");
        mSearchContainer.setVisibility(View.GONE);
        mDefContainer.setVisibility(View.VISIBLE);
        UiUtils.hideKeyboard(getMainActivity(), mEdtxSearch);
        isSearchOpened = false;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
            case R.id.imgv_back:
                hideSearch();
                break;
            case R.id.imgv_search:
                openSearch(true);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The item is taken from the adapter, not from mCountries, so the tapped row resolves
            // against the adapter's current contents.
            DidCountry country = mAdapter.getItemByPos(position);
            hideSearch();
            // Reuses the single record with status 0 if there is one, so a new pick overwrites the
            // earlier one instead of adding rows; a fresh record is created only when none exists.
            SubscriptionItem buyingItem = Select.from(SubscriptionItem.class)
                    .where("status=0").fetchSingle();
            if (buyingItem == null){
                buyingItem = new SubscriptionItem();
            }
            buyingItem.setCountryCode(country.getCountryCode());
            buyingItem.setCountryCode2(country.getCountryCode2());
            buyingItem.setCountryFullName(country.getCountryName());
            buyingItem.setTallerexCountryCode(country.getTallerexCountryCode());
            buyingItem.setHas_sublocations(country.getHasSubLocation());
            // The fee and every location-level field are reset, so that area, city, state and dial
            // data from an earlier country never stay attached to the new one.
            buyingItem.setFee(0.0);
            buyingItem.setAreaCode("");
            buyingItem.setCityName("");
            buyingItem.setCountryDialCode("");
            buyingItem.setTallerexCountryCodeID("");
            buyingItem.setStateFullName("");
            buyingItem.setStateName("");
            // The record is saved before popping, so the previous screen can read the choice from
            // the database once it is shown.
            buyingItem.save();
            getMainActivity().popFragments();
        } catch (Exception e) {

        }
    }

    private void fillData() {
        // Connectivity only gates the refresh-flag path: an empty table always starts an update,
        // even offline, and then the failure handler shows the error.
        boolean isConnected = getMainActivity().checkConnection();
        TallerexLogger.log("Countries", "Api", "Internet connection: " + isConnected + " Before ShowDidCountries if need");
        mCountries = Select.from(DidCountry.class).fetch();
        // For example, with the flag set, no network and 10 cached rows, the cache is shown; with
        // the flag unset and 0 rows, startUpdater runs.
        if ((Prefs.getBoolean("PREFS_NEED_UPDATE_DID_COUNTRY") && isConnected) || mCountries.size() == 0) {
            startUpdater();
        } else {
            mAdapter = new DIDCountriesAdapter(getMainActivity(), mCountries);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
    }

    private void startUpdater() {
        // Hides the list behind the progress view until one of the callbacks restores it.
        if (mLoadProgress != null) {
            mLoadProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        getMainActivity().getApiClient().getDidCountries(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                // Parsing and the database writes run on a new thread, which keeps this work off
                // the callback's thread.
                Runnable uploader = new Runnable() {

                    @Override
                    public void run() {
                        TallerexLogger.log("Countries", "Api", "ShowDidCountries Response success: " + content);
                        List<DidCountry> countries = ObjParser.parseDidCountries(content);
                        // The old rows are deleted before the parsed ones are saved, so the table
                        // holds only the latest response; if the response parses to an empty list,
                        // the table ends up empty.
                        Delete.from(DidCountry.class).execute();
                        for (DidCountry country : countries) {
                            country.save();
                        }
                        // View changes are posted back to the UI thread, because this code runs on
                        // the worker thread.
                        getMainActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The refresh flag is cleared only inside this check, so if the
                                // view is not there when the update finishes, the next fillData
                                // asks the API again.
                                if (mLoadProgress != null) {
                                    mLoadProgress.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);
                                    mCountries = countries;
                                    mAdapter = new DIDCountriesAdapter(getMainActivity(), mCountries);
                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(CountryDIDListFragmentOld.this);
                                    Prefs.save("PREFS_NEED_UPDATE_DID_COUNTRY", false);
                                }
                            }
                        });

                    }
                };
                new Thread(uploader).start();
            }

            @Override
            public void onFailure(java.lang.Throwable error, String content) {
                super.onFailure(error, content);
                // On failure the list falls back to whatever the table still holds, which may be
                // nothing.
                Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
                TallerexLogger.log("Countries", "Api", "ShowDidCountries Response fail: " + content);
                if (mListView != null) {
                    mLoadProgress.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mCountries = Select.from(DidCountry.class).fetch();
                    mAdapter = new DIDCountriesAdapter(getMainActivity(), mCountries);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(CountryDIDListFragmentOld.this);
                }
            }
        });
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_countries);
    }
}
