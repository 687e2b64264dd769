/*
 * Lets the user pick a country and hands the choice back to the calling activity as a result
 * holding the name and two codes. On create it reads cached Country rows from the local database;
 * if there are any it builds the list from them at once, otherwise it checks connectivity,
 * downloads the countries, replaces the cached rows and then builds the list. A search mode swaps
 * the default header for a text field whose edits filter the adapter. The back key and the back
 * icon leave search mode before they leave the screen. A progress dialog covers the download.
 */
package com.tallerex.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.TallerexProgressDialog;
import com.tallerex.mobile.data.AnaliticsManager;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.utils.NetUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.CountriesAdapter;

import java.util.List;

public class TallerexCountriesListActivity extends Activity implements View.OnClickListener {
    /**
     * Tells whether the search header is showing; fillCountriesList uses it to restore the
     * matching header, and onBackPressed uses it to decide whether back closes the search or the
     * screen.
     */
    private boolean isSearchOpened = false;
    private TallerexProgressDialog progressBar;
    private ListView countriesListView;
    private List<Country> countries;
    private CountriesAdapter countriesAdapter;
    private SharedPreferences sPref;
    private SharedPreferences.Editor editor;

    private EditText mEdtxSearch;
    private View mDefContainer;
    private View mSearchContainer;
    private View mBackView;
    private View mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_countries_list);

        mDefContainer = findViewById(R.id.def_container);
        mSearchContainer = findViewById(R.id.search_container);
        mEdtxSearch = (EditText) findViewById(R.id.edtxt_search);
        mBackView = findViewById(R.id.imgv_back);
        mSearchView = findViewById(R.id.imgv_search);
        mBackView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        sPref = getSharedPreferences("TallerexPrefsFile", MODE_PRIVATE);
        editor = sPref.edit();

        countriesListView = (ListView) findViewById(R.id.countriesListView);
        countriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try{
                    // The row is looked up through the adapter, the object the search filter acts
                    // on, rather than through the countries field.
                    Country country = countriesAdapter.getItemByPos(i);
                    String countryName = country.getCountryName();
                    String countryCode = country.getCountryCode();
                    String countryCodeListener = country.getCountryCode2();

                    Intent result = new Intent();
                    result.putExtra("country_name", countryName);
                    result.putExtra("country_code", countryCode);
                    result.putExtra("country_code2", countryCodeListener);
                    // The result carries three extras, country_name, country_code and
                    // country_code2, and finishing straight away returns it to the caller.
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
                catch (Exception e){}
            }
        });
        // The local table picks the path: a non-empty cache shows the list with no network call,
        // while an empty one triggers a download.
        countries = Select.from(Country.class).fetch();
        if(countries.size() != 0) {
            fillCountriesList();
        }
        else {
            loadCountries();
        }
        getAnaliticsManager().trackEvent("Countries");
    }

    /**
     * Dismisses any dialog still showing before it creates a new one, so only one is referenced at
     * a time; it does nothing while the activity is finishing.
     */
    protected void startProgressDialog() {
        try {
            if(!isFinishing()) {
                if(progressBar != null && progressBar.isShowing()) progressBar.dismiss();
                progressBar = TallerexProgressDialog.show(this, null, null, true, false);
                progressBar.setCanceledOnTouchOutside(false);
            }
        }
        catch (Exception e) {}
    }

    /**
     * Clears the reference so the next start builds a fresh dialog. When the activity is already
     * finishing it returns without dismissing, and onDestroy handles the dialog instead.
     */
    protected void stopProgressDialog() {
        try {
            if(!isFinishing()) {
                if(progressBar!= null && progressBar.isShowing()) progressBar.dismiss();
                progressBar= null;
            }
        }
        catch (Exception e) {}
    }

    private void fillCountriesList() {
        // Fetches again rather than reusing the field, because after a download the field still
        // holds the earlier empty result.
        countries = Select.from(Country.class).fetch();
        countriesAdapter = new CountriesAdapter(this, countries);
        countriesListView.setAdapter(countriesAdapter);

        mEdtxSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit passes the whole current text to the adapter's filter; hideSearch
                // clearing the field sends an empty string through here too.
                if (countriesAdapter != null)
                    countriesAdapter.getFilter().filter(s.toString());
            }
        });

        // On the first call isSearchOpened is false, so hideSearch runs, which also empties the
        // field and hides the keyboard.
        if (isSearchOpened)
            openSearch(false);
        else
            hideSearch();
    }

    /**
     * showKeyboard is true only when the user taps the search icon; focus moves to the field in
     * either case.
     */
    private void openSearch(boolean showKeyboard) {
        mSearchContainer.setVisibility(View.VISIBLE);
        mDefContainer.setVisibility(View.GONE);
        if (showKeyboard) {
            UiUtils.showKeyboardDelay(this, mEdtxSearch);
        }
        mEdtxSearch.requestFocus();
        isSearchOpened = true;
    }

    private void hideSearch() {
        // Clearing the text fires the watcher with an empty string, so the list is unfiltered
        // again before the default header comes back.
        mEdtxSearch.setText("");
        mSearchContainer.setVisibility(View.GONE);
        mDefContainer.setVisibility(View.VISIBLE);
        UiUtils.hideKeyboard(this, mEdtxSearch);
        isSearchOpened = false;
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog even while finishing, which covers the failure path where
        // stopProgressDialog returned early.
        if (progressBar != null && progressBar.isShowing()) progressBar.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (isSearchOpened)
            hideSearch();
        else
            super.onBackPressed();
    }

    public AnaliticsManager getAnaliticsManager() {
        return ((App) getApplication()).getAnaliticsManager();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgv_back:
                hideSearch();
                break;
            case R.id.imgv_search:
                openSearch(true);
                break;
        }
    }

    /**
     * When offline it shows a toast and finishes without setting a result, so the caller receives
     * the default cancelled result.
     */
    private void loadCountries() {
        boolean inet = NetUtils.isNetworkAvailable(TallerexCountriesListActivity.this);
        TallerexLogger.log("User Profile", "Api", "Internet connection: " + inet + " Before GetSupportedDestinations");
        if (!inet) {
            Toast.makeText(this, R.string.error_connection, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            startProgressDialog();
            ((App) getApplication()).getApiClient().getSupportedDestionation(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    super.onSuccess(statusCode, content);
                    TallerexLogger.log("SignUp / Login", "Api", "GetSupportedDestinations Response success: " + content);

                    List<Country> items = ObjParser.parseCountries(content);

                    // Removing every row before saving the new ones keeps the cache to the latest
                    // response only; if the parsed list is empty the table stays empty and the
                    // next launch downloads again.
                    Delete.from(Country.class).execute();
                    for (Country c : items) {
                        c.save();
                    }

                    fillCountriesList();
                    stopProgressDialog();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    super.onFailure(error, content);
                    TallerexLogger.log("SignUp / Login", "Api", "GetSupportedDestinations Response fail: " + content);
                    // The failure toast shows the raw response body.
                    Toast.makeText(TallerexCountriesListActivity.this, content, Toast.LENGTH_SHORT).show();
                    // finish runs before stopProgressDialog, so the dialog sees isFinishing true
                    // and leaves dismissal to onDestroy.
                    finish();
                    stopProgressDialog();
                }
            });
        }
    }
}
