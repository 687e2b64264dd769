/*
 * Lists stored countries so the user can open the rate list for one of them. fillData shows the
 * Country table unless it is empty or the update flag is set while online; in that case
 * startUpdater fetches the list, replaces the table and reloads the list. The search box filters
 * the adapter, and isSearchOpened decides which of the two header containers is visible. Tapping a
 * row needs a connection. Offline it shows a warning whose button pops this fragment, and online
 * it pushes CountryPriceFragment with the country's name and code.
 */
package com.tallerex.mobile.fragments;

import android.content.DialogInterface;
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
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.CountriesAdapter;

import java.util.List;

public class CountryListFragment extends SecondaryFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    //region PROPS
    private ListView mListView;
    private View mLoadProgress;
    private CountriesAdapter mAdapter;

    private List<Country> mCountries;
    /**
     * Tracks whether the search container is showing; onCreateView reapplies it without opening
     * the keyboard.
     */
    private boolean isSearchOpened = false;
    private EditText mEdtxSearch;
    private View mBackView;
    private View mSearchView;

    private View mSearchContainer;
    private View mDefContainer;

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_country_list, null);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

        mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);
        mDefContainer = mRootElement.findViewById(R.id.def_container);
        mSearchContainer = mRootElement.findViewById(R.id.search_container);
        mEdtxSearch = (EditText) mRootElement.findViewById(R.id.edtxt_search);
        mBackView =  mRootElement.findViewById(R.id.imgv_back);
        mSearchView =  mRootElement.findViewById(R.id.imgv_search);

        mBackView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        // The rate description in the shared country-list layout is made visible here and given
        // the activity's regular typeface.
        mRootElement.findViewById(R.id.txtv_rate_descr).setVisibility(View.VISIBLE);

        ((TextView)mRootElement.findViewById(R.id.txtv_rate_descr)).setTypeface(getMainActivity().getGotic3RegTypeFace());

        // fillData may leave mAdapter null while an update loads, so the watcher below checks it
        // before filtering.
        fillData();

        mEdtxSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                if (mAdapter != null)
                    mAdapter.getFilter().filter(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // Restores search mode, or clears the query and the filter through hideSearch.
        if (isSearchOpened)
            openSearch(false);
        else
            hideSearch();

        getMainActivity().getAnaliticsManager().trackEvent("Countries");

        return mRootElement;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes search, and only when search is already closed does it reach the base
        // class.
        if (isSearchOpened) {
            hideSearch();
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Passing false focuses the field without showing the keyboard, which is how onCreateView
     * restores search mode.
     */
    private void openSearch(boolean needShowSoftInput) {
        mSearchContainer.setVisibility(View.VISIBLE);
        mDefContainer.setVisibility(View.GONE);
        if (needShowSoftInput)
            UiUtils.showKeyboardDelay(getMainActivity(), mEdtxSearch);
        mEdtxSearch.requestFocus();
        isSearchOpened = true;
    }

    private void hideSearch() {
        // Setting empty text fires the watcher, which filters the adapter with an empty string.
        mEdtxSearch.setText("");
        mSearchContainer.setVisibility(View.GONE);
        mDefContainer.setVisibility(View.VISIBLE);
        UiUtils.hideKeyboard(getMainActivity(), mEdtxSearch);
        isSearchOpened = false;
    }


    @Override
    public void onClick(View v) {
        // back_view pops the fragment, while imgv_back only leaves search mode.
        switch (v.getId()) {
            case R.id.imgv_search:
                openSearch(true);
                break;
            case R.id.imgv_back:
                hideSearch();
                break;
            case R.id.back_view:
                getMainActivity().popFragments();
                break;
        }
    }

    //region EVENTS

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The connection is checked before the row is read; offline, the dialog text comes from
        // getNetworkWarningText and its button leaves this screen.
        boolean isConnection = getMainActivity().checkConnection();

        if (!isConnection)
        {
            getMainActivity().showFailAlert(
                    getNetworkWarningText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getMainActivity().popFragments();
                        }
                    });
            return;
        }
        try {

            // The name and code go to CountryPriceFragment as its name and id; it uses the code
            // for its price request and its cache query.
            Country clicked = mAdapter.getItemByPos(position);
            hideSearch();
            getMainActivity().getAnaliticsManager().trackEvent("Show Rates For Country", clicked.getCountryName(), "");
            getMainActivity().pushFragments(CountryPriceFragment.createInstanse(clicked.getCountryName(), clicked.getCountryCode()), true, true);
        }
        catch (Exception ex)
        {

        }
    }
    //endregion

    //region PRIVATE
    private void fillData()
    {
        // Example: with five stored countries, the flag set and a connection, needUpdate is true;
        // with the flag unset, the five rows are shown directly.
        boolean isConnection = getMainActivity().checkConnection();
        TallerexLogger.log("Countries", "Api", "Internet connection: " + isConnection + " Before GetSupportedDestinations if need");

        mCountries = Select.from(Country.class).fetch();

        boolean needUpdate = (Prefs.getBoolean("PREFS_NEED_COUNTRY_UPDATE") && isConnection) || mCountries.size() == 0;

        if (needUpdate)
            startUpdater();
        else {
            mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(CountryListFragment.this);
        }
    }

    private void startUpdater()
    {
        // The list is hidden while loading and becomes visible again in onSuccess's UI-thread
        // block or in onFailure.
        if (mLoadProgress != null) {
            mLoadProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        getMainActivity().getApiClient().getSupportedDestionation(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);

                // Parsing and database writes run on a new plain thread; the adapter is built only
                // inside runOnUiThread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response success: " + content);
                        final List<Country> list = ObjParser.parseCountries(content);
                        // The whole Country table is cleared before the parsed rows are saved, so
                        // it holds only the latest response.
                        Delete.from(Country.class).execute();

                        for (Country countrie : list) {
                            countrie.save();
                        }
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The update flag is cleared only inside this check, so a null
                                // mLoadProgress leaves it set for the next fillData.
                                if (mLoadProgress != null) {
                                    mLoadProgress.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);

                                    mCountries = list;
                                    mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(CountryListFragment.this);

                                    Prefs.save("PREFS_NEED_COUNTRY_UPDATE", false);
                                }

                            }
                        });

                    }
                };
                Thread t = new Thread(r);
                t.start();
            }

            @Override
            public void onFailure(Throwable error, String description) {
                super.onFailure(error, description);

                // On failure, the list is rebuilt from whatever the database holds, which may be
                // empty.
                Toast.makeText(getMainActivity(),
                        R.string.error_server,
                        Toast.LENGTH_SHORT).show();
                TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response fail: " + description);
                if (mListView != null) {
                    mLoadProgress.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mCountries = Select.from(Country.class).fetch();
                    mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(CountryListFragment.this);
                }
            }
        });
    }
    //endregion

    @Override
    public String getTitle() {
        return getString(R.string.title_countries);
    }

    @Override
    public String getNetworkWarningText() {
        return getString(R.string.error_connection_rates);
    }

}
