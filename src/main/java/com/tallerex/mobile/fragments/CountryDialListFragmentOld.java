/*
 * Shows the stored Country list so the user can pick a dial code, and first reloads that list from
 * the API when it is empty or when a stored flag asks for an update while online. onCreateView
 * binds the views and calls fillData, then connects the search box to the adapter's filter and
 * restores search mode from isSearchOpened. fillData either builds the adapter from the database
 * or calls startUpdater. The updater's success path parses the response and replaces all stored
 * countries on a new thread, then rebuilds the adapter on the UI thread. Picking a row saves two
 * values under the preference keys given at creation, runs the optional callback and pops the
 * fragment.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.views.PhoneNumberView;
import com.tallerex.mobile.widgets.CountriesAdapter;

import java.util.List;

public class CountryDialListFragmentOld extends SecondaryFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    //region PROPS
    private ListView mListView;
    private View mLoadProgress;
    private CountriesAdapter mAdapter;

    /**
     * Preference keys, read from the arguments in onCreate, under which onItemClick stores the
     * chosen country's code and second code.
     */
    private String PREF_CONST_CODE;
    private String PREF_CONST_NAME;
    private List<Country> mCountries;

    /**
     * Optional hook run after a pick; it is null when the fragment comes from the two-argument
     * factory.
     */
    private ArgumentedRunnable callback;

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

    //region INIT
    public static CountryDialListFragmentOld createInstanse(String prefConstCode, String prefConstName) {
        // Packs both preference keys into the arguments Bundle so onCreate can read them back; the
        // callback is kept as a plain field rather than in the Bundle.
        CountryDialListFragmentOld fragment = new CountryDialListFragmentOld();

        Bundle args = new Bundle();
        args.putString("ARG_CONST_CODE", prefConstCode);
        args.putString("ARG_CONST_NAME", prefConstName);
        fragment.setArguments(args);
        fragment.setCallback(null);

        return fragment;
    }

    /**
     * Same as the two-argument factory, but keeps the given callback for onItemClick.
     */
    public static CountryDialListFragmentOld createInstanse(String prefConstCode, String prefConstName, ArgumentedRunnable callback) {
        CountryDialListFragmentOld fragment = new CountryDialListFragmentOld();

        Bundle args = new Bundle();
        args.putString("ARG_CONST_CODE", prefConstCode);
        args.putString("ARG_CONST_NAME", prefConstName);
        fragment.setArguments(args);
        fragment.setCallback(callback);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there are no arguments, the thrown exception is ignored and both keys stay null.
        try {
            PREF_CONST_CODE = getArguments().getString("ARG_CONST_CODE");
            PREF_CONST_NAME = getArguments().getString("ARG_CONST_NAME");
        }  catch (Exception e)
        {
        }

    }
    //endregion

    //region BASEEMBED
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mRootElement is inherited from SecondaryFragment; the layout is inflated with no parent.
        mRootElement = inflater.inflate(R.layout.frgm_country_list, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        mLoadProgress = mRootElement.findViewById(R.id.load_progress);

        mDefContainer = mRootElement.findViewById(R.id.def_container);
        mSearchContainer = mRootElement.findViewById(R.id.search_container);
        mEdtxSearch = (EditText) mRootElement.findViewById(R.id.edtxt_search);
        mBackView =  mRootElement.findViewById(R.id.imgv_back);
        mSearchView =  mRootElement.findViewById(R.id.imgv_search);

        mBackView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        ((TextView)mRootElement.findViewById(R.id.txtv_back)).setText(R.string.back);

        mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);

        // fillData runs before the TextWatcher is added; mAdapter stays null while an update is
        // loading, which is why afterTextChanged checks it.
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

        // Restores the mode held in isSearchOpened; hideSearch also clears the query, which resets
        // the filter.
        if (isSearchOpened)
            openSearch(false);
        else
            hideSearch();

        getMainActivity().getAnaliticsManager().trackEvent("Countries");

        // While this screen is alive, the window resizes for the keyboard so the list stays above
        // it; onDestroy switches back to ADJUST_PAN.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return mRootElement;
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes search, and only when search is already closed does it fall through to
        // the base class.
        if (isSearchOpened) {
            hideSearch();
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * Passing false, as onCreateView does when restoring, focuses the field without showing the
     * keyboard.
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
        // back_view leaves the screen, while imgv_back only leaves search mode.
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

    //endregion
    @Override
    public void onDestroy() {
        super.onDestroy();

        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }

    //region EVENTS
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The flag is raised first, so it stays set even if a later step throws.
            PhoneNumberView.refreshCodeRequested = true;

            Country clickedUnit = mAdapter.getItemByPos(position);
            hideSearch();
            // The country code goes under the code key and getCountryCode2 under the name key.
            Prefs.save(PREF_CONST_CODE, clickedUnit.getCountryCode());
            Prefs.save(PREF_CONST_NAME, clickedUnit.getCountryCode2());
            getMainActivity().kickDialer();
            if (callback != null) {
                // The callback gets App.iso3TOiso2 applied to the country code as its argument
                // before it runs.
                callback.setArgument(App.iso3TOiso2(clickedUnit.getCountryCode()));
                callback.run();
            }
            // The pop comes last, after the prefs and the callback; an exception in an earlier
            // step skips the remaining steps, pop included.
            getMainActivity().popFragments();
        } catch (Exception ex)
        {

        }
    }
    //endregion

    //region PRIVATE
    private void fillData() {
        // Example: with three stored countries, the flag set but no connection, needUpdate is
        // false and the stored list is shown; with zero stored countries, the updater runs even
        // offline.
        boolean isConnection = getMainActivity().checkConnection();
        TallerexLogger.log("Countries", "Api", "Internet connection: " + isConnection + " Before GetSupportedDestinations if need");

        mCountries = Select.from(Country.class).fetch();

        boolean needUpdate = (Prefs.getBoolean("PREFS_NEED_COUNTRY_UPDATE") && isConnection) || mCountries.size() == 0;

        if (needUpdate)
            startUpdater();
        else {
            mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(CountryDialListFragmentOld.this);
        }
    }

    private void startUpdater()
    {
        if (mLoadProgress != null) {
            mLoadProgress.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
        }
        // The list stays invisible until onSuccess posts back to the UI thread or onFailure runs.
        getMainActivity().getApiClient().getSupportedDestionation(new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(final int statusCode, final String content) {
                super.onSuccess(statusCode, content);

                // Parsing, deleting and saving run on a new plain thread, and Views are touched
                // only inside runOnUiThread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response success: " + content);
                        final List<Country> list = ObjParser.parseCountries(content);
                        // Every stored country is deleted before the parsed list is saved, so the
                        // table ends up holding just the latest response.
                        Delete.from(Country.class).execute();

                        for (Country countrie : list) {
                            countrie.save();
                        }
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The update flag is cleared only inside this check, so if
                                // mLoadProgress is null the next fillData requests an update
                                // again.
                                if (mLoadProgress != null) {
                                    mLoadProgress.setVisibility(View.GONE);
                                    mListView.setVisibility(View.VISIBLE);

                                    mCountries = list;
                                    mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
                                    mListView.setAdapter(mAdapter);
                                    mListView.setOnItemClickListener(CountryDialListFragmentOld.this);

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

                // On failure the list falls back to whatever the database already holds, which may
                // be an empty list.
                Toast.makeText(getMainActivity(),
                        R.string.error_server,
                        Toast.LENGTH_SHORT).show();
                TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response fail: " + description);
                if (mListView != null) {
                    if (mLoadProgress != null)
                        mLoadProgress.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mCountries = Select.from(Country.class).fetch();
                    mAdapter = new CountriesAdapter(getMainActivity(), mCountries);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(CountryDialListFragmentOld.this);
                }
            }
        });
    }


    //endregion

    @Override
    public String getTitle() {
        return getString(R.string.title_countries);
    }

    /**
     * Called by both factories, with null when no callback is given.
     */
    public void setCallback(ArgumentedRunnable callback) {
        this.callback = callback;
    }
}
