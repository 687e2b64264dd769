/*
 * Lets the user pick a country and stores its codes and map position under preference keys chosen
 * by the caller, as well as in the pending subscription record. createInstanse puts the two caller
 * key names and a fixed location key into the arguments. onCreate reads them into the PREF_CONST_*
 * fields, and onItemClick uses those fields. Loading works in the same way: the cached Country
 * rows are shown, or a worker-thread refresh from the supported-destinations API replaces the
 * table. When the fragment is destroyed, a BuyNumberActivity host is notified through onSelected,
 * whether or not a country was picked.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.Constants;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;
import com.tallerex.mobile.widgets.CountriesAdapter;

import java.util.List;

public class CountryDialListFragmentMap extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BackAware {

    /**
     * These fields hold preference key names, not values, and are read from the arguments in
     * onCreate; they stay null if reading the arguments throws.
     */
    private String PREF_CONST_CODE;
    private String PREF_CONST_NAME;
    private String PREF_CONST_LOCATION;

    private View mRootElement;

    private View mDefContainer;
    private View mSearchContainer;
    private ListView mListView;
    private EditText mEdtxSearch;
    private List<Country> mCountries;
    private boolean isSearchOpened = false;

    private CountriesAdapter mAdapter;
    private View mSearchView;
    private View mLoadProgress;
    private View mBackView;

    /**
     * @param country_code shared preference constant code
     * @param country_name shared preference constant name
     */
    public static CountryDialListFragmentMap createInstanse(String country_code, String country_name) {
        CountryDialListFragmentMap fragment = new CountryDialListFragmentMap();

        Bundle ags = new Bundle();
        ags.putString("ARG_CONST_CODE", country_code);
        ags.putString("ARG_CONST_NAME", country_name);
        // The location key is always Constants.PREFS_TEMP_LOCATION; callers choose only the code
        // and name keys.
        ags.putString("ARG_CONST_LOCATION", Constants.PREFS_TEMP_LOCATION);
        // The framework keeps the arguments across recreation, so onCreate can read the key names
        // again after a restore.
        fragment.setArguments(ags);//Bundle friendly arguments

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there are no arguments, getArguments() returns null, and the exception raised here is
        // caught, so every key field stays null.
        try {
            PREF_CONST_CODE     = getArguments().getString("ARG_CONST_CODE");
            PREF_CONST_NAME     = getArguments().getString("ARG_CONST_NAME");
            PREF_CONST_LOCATION = getArguments().getString("ARG_CONST_LOCATION");
        } catch (Exception p_ex) {
        }//catch
    }//onCreate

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
                if (mAdapter != null)
                    mAdapter.getFilter().filter(s.toString());
            }
        });
        if (isSearchOpened) {
            openSearch(false);
        } else {
            hideSearch();
        }
        ((App)getActivitySafe().getApplication()).getAnaliticsManager().trackEvent("Countries");
        return mRootElement;
    }

    /**
     * Returning false lets the host handle back once the search is closed; this class does not pop
     * the stack itself on back.
     */
    @Override
    public boolean onBackPressed() {
        if (isSearchOpened) {
            hideSearch();
            return true;
        } else
            return false;
    }

    /**
     * Show the search bar
     */
    private void openSearch(boolean showKeyboard) {
        mSearchContainer.setVisibility(View.VISIBLE);
        mDefContainer.setVisibility(View.GONE);
        if (showKeyboard)
            UiUtils.showKeyboardDelay(getActivitySafe(), mEdtxSearch);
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
        UiUtils.hideKeyboard(getActivitySafe(), mEdtxSearch);
        isSearchOpened = false;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_view:
                getActivitySafe().getSupportFragmentManager().popBackStack();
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
            // This static flag is set first, so it stays set even if a later step throws and the
            // catch drops the error.
            PhoneNumberView.refreshCodeRequested = true;
            Country country = mAdapter.getItemByPos(position);
            hideSearch();
            // The three strings are joined with single spaces; latitude "40.4", longitude "-3.7"
            // and zoom "5" give "40.4 -3.7 5".
            String dataLatitude = country.getLatitude();
            String dataLongitude = country.getLongitude();
            String dataZoom = country.getZoomLevel();

            // The pending record with status 0 is reused or created; only its location and fee
            // change here, and every other field keeps its value.
            SubscriptionItem subscr = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();
            if (subscr == null) subscr = new SubscriptionItem();
            subscr.setTallerexLocation(dataLatitude + " " + dataLongitude + " " + dataZoom);
            subscr.setFee(0.0);
            subscr.save();

            // The country code is saved under the caller's code key and getCountryCode2 under the
            // caller's name key.
            Prefs.save(PREF_CONST_CODE, country.getCountryCode());
            Prefs.save(PREF_CONST_NAME, country.getCountryCode2());
            Prefs.save(PREF_CONST_LOCATION, dataLatitude + " " + dataLongitude + " " + dataZoom);

            // Popping the back stack removes this fragment, which in turn reaches onDestroy and
            // the host notification.
            getActivitySafe().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {

        }
    }

    private void fillData() {
        // Unlike the rest of the class, this calls getActivity() directly.
        boolean isConnected = NetUtils.isNetworkAvailable(getActivity());
        TallerexLogger.log("Countries", "Api", "Internet connection: " + isConnected + " Before GetSupportedDestinations if need");
        mCountries = Select.from(Country.class).fetch();
        // For example, with the flag set and the network up, or with an empty table, the API is
        // called; otherwise the cached rows are shown at once.
        if ((Prefs.getBoolean("PREFS_NEED_COUNTRY_UPDATE") && isConnected) || mCountries.size() == 0) {
            startUpdater();
        } else {
            mAdapter = new CountriesAdapter(getActivitySafe(), mCountries);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // instanceof is false for a null activity, so a detached fragment skips the callback; it
        // also fires on any destroy, not only after a selection.
        if(getActivitySafe() instanceof BuyNumberActivity){
            ((BuyNumberActivity)getActivitySafe()).onSelected();
        }
        super.onDestroy();
    }

    private void startUpdater() {
        if (mLoadProgress != null) {
            mLoadProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        ((App)getActivitySafe().getApplication()).getApiClient().getSupportedDestionation(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);
                Runnable uploader = new Runnable() {

                    @Override
                    public void run() {
                        TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response success: " + content);
                        List<Country> countries = ObjParser.parseCountries(content);
                        Delete.from(Country.class).execute();
                        for (Country country : countries) {
                            country.save();
                        }
                        // The fragment may have lost its activity during the worker run; the table
                        // has already been replaced, but the UI update and the flag reset are
                        // skipped, so the next open refreshes again.
                        final FragmentActivity activity = getActivitySafe();
                        if (activity != null && !activity.isFinishing()) activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mLoadProgress != null) {
                                    mLoadProgress.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);
                                    mCountries = countries;
                                    // The activity is checked again on the UI thread, since it may
                                    // finish between the post and the run.
                                    if (getActivitySafe() != null && !getActivitySafe().isFinishing()) {
                                        mAdapter = new CountriesAdapter(getActivitySafe(), mCountries);
                                        mListView.setAdapter(mAdapter);
                                        mListView.setOnItemClickListener(CountryDialListFragmentMap.this);
                                        Prefs.save("PREFS_NEED_COUNTRY_UPDATE", false);
                                    }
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
                // Once the fragment is detached, the failure is dropped with no toast and no cache
                // fallback.
                if (getActivitySafe() == null) return;
                Toast.makeText(getActivitySafe(), R.string.error_server, Toast.LENGTH_SHORT).show();
                TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response fail: " + content);
                if (mListView != null) {
                    // The list falls back to the rows still in the table, which may be empty after
                    // an earlier refresh.
                    if (mLoadProgress != null) mLoadProgress.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mCountries = Select.from(Country.class).fetch();
                    mAdapter = new CountriesAdapter(getActivitySafe(), mCountries);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(CountryDialListFragmentMap.this);
                }
            }
        });
    }

    @Override
    public FragmentActivity getActivitySafe() {
        // Returns null when the fragment has no activity.
        return getActivity();
    }//getActivitySafe
}
