/*
 * Shows the sub-locations of one country as a searchable list and writes the tapped entry,
 * including its map position, into the pending subscription record before popping back.
 * onCreateView calls fillData, which builds an empty list when offline or calls startUpdater.
 * startUpdater requests the list from the API, replaces the SubLocation table on a background
 * thread, then rebuilds the adapter from the database on the UI thread. isSearchOpened is shared
 * by the search toggle, the click and back handlers, and view recreation. fillData and onDestroy
 * cast the host to BuyNumberActivity, so the fragment must be attached to one.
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
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.SubLocation;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.StatesAdapter;

import java.util.ArrayList;
import java.util.List;

public class StateListFragmentMap extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BackAware {

    View mRootElement;
    private ListView mListView;
    private StatesAdapter mAdapter;
    private String mCountryName;

    private List<SubLocation> mStates;

    private String mCountryFullName;
    private View mSearchView;
    private View mSearchContainer;
    private View mDefContainer;
    private EditText mEdtxSearch;
    private View mBackView;
    private View mLoadProgress;
    /**
     * Kept on the fragment rather than the view, so onCreateView can restore the open or closed
     * search state when the view is rebuilt.
     */
    private boolean isSearchOpened = false;

    /**
     * The name is the key sent to the API, and the const name is only shown as the title; both are
     * read back in onCreate under the same argument keys.
     */
    public static StateListFragmentMap createInstanse(String name, String constName) {
        StateListFragmentMap f = new StateListFragmentMap();
        Bundle b = new Bundle();
        b.putString("ARG_NAME", name);
        b.putString("ARG_CONST_NAME", constName);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If no arguments were set, getArguments() returns null and the catch leaves mCountryName
        // as "" and mCountryFullName as null.
        try {
            mCountryName = getArguments().getString("ARG_NAME");
            mCountryFullName = getArguments().getString("ARG_CONST_NAME");
        } catch (Exception e) {
            mCountryName = "";
        }
    }

    /**
     * The host is told before super.onDestroy runs, and this happens whether a sub-location was
     * picked or not.
     */
    @Override
    public void onDestroy() {
        ((BuyNumberActivity)getActivitySafe()).onSelected();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_country_list, null);

        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

        mLoadProgress = mRootElement.findViewById(R.id.load_progress);
        mDefContainer = mRootElement.findViewById(R.id.def_container);
        mSearchContainer = mRootElement.findViewById(R.id.search_container);
        mEdtxSearch = (EditText)mRootElement.findViewById(R.id.edtxt_search);
        mBackView = mRootElement.findViewById(R.id.imgv_back);
        mSearchView = mRootElement.findViewById(R.id.imgv_search);
        mBackView.setOnClickListener(this);
        mSearchView.setOnClickListener(this);

        ((TextView)mRootElement.findViewById(R.id.txtv_back)).setText(R.string.back);
        mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);

        ((TextView)mRootElement.findViewById(R.id.txtv_title)).setText(mCountryFullName);
        // Runs before the TextWatcher is attached, so when online mAdapter stays null until the
        // API responds.
        fillData();
        mEdtxSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adapter does not exist while the first load is pending, so typing in that
                // window is ignored.
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(s.toString());
                }
            }
        });

        // hideSearch clears the text, which fires afterTextChanged with "" and resets any filter
        // left on the adapter.
        if (isSearchOpened) {
            openSearch(false);
        } else {
            hideSearch();
        }

        return mRootElement;
    }

    /**
     * Returns true to consume the back press only while search is open; false lets the host handle
     * it.
     */
    @Override
    public boolean onBackPressed() {
        if (isSearchOpened) {
            hideSearch();
            return true;
        }

        return false;
    }

    /**
     * needStartKeyboard is false when the view is being restored, so the keyboard is not forced up
     * in that case.
     */
    private void openSearch(boolean needStartKeyboard) {
        mSearchContainer.setVisibility(View.VISIBLE);
        mDefContainer.setVisibility(View.GONE);

        if (needStartKeyboard)
            UiUtils.showKeyboardDelay(getActivitySafe(), mEdtxSearch);

        mEdtxSearch.requestFocus();
        isSearchOpened = true;
    }

    private void hideSearch() {
        // Clearing the text first makes the watcher filter with "", so the full list is back
        // before the search bar is hidden.
        mEdtxSearch.setText("");
        mSearchContainer.setVisibility(View.GONE);
        mDefContainer.setVisibility(View.VISIBLE);

        UiUtils.hideKeyboard(getActivitySafe(), mEdtxSearch);
        isSearchOpened = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header back button closes an open search first and pops the back stack only when
            // search is already closed.
            case R.id.back_view:
                if (isSearchOpened) {
                    hideSearch();
                } else {
                    getActivitySafe().getSupportFragmentManager().popBackStack();
                }
                break;
            // The search bar's own back icon only closes search and never leaves the screen.
            case R.id.imgv_back:
                hideSearch();
                break;
            case R.id.imgv_search:
                openSearch(true);
                break;
        }
    }

    /**
     * Reuses the single SubscriptionItem with status 0 or creates a new one, copies the location
     * fields onto it, and sets the fee to 0. Any exception, including a null item, is logged and
     * shown as a toast, and the back stack is not popped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            SubLocation item = mAdapter.getItemByPos(position);
            // Closing search here also clears the filter, so the item is read from the adapter
            // before the clear.
            hideSearch();

            String latitude = item.getLatitude();
            String longitude = item.getLongitude();
            String zoom = item.getZoomLevel();
            SubscriptionItem numSelected = Select.from(SubscriptionItem.class)
                    .where("status=0").fetchSingle();
            if (numSelected == null) {
                numSelected = new SubscriptionItem();
            }
            numSelected.setAreaCode(item.getAreaCode());
            numSelected.setCityName(item.getCityName());
            numSelected.setCountryDialCode(item.getCountryDialCode());
            numSelected.setTallerexCountryCodeID(item.getTallerexCountryCodeID());
            numSelected.setStateFullName(item.getFullName());
            numSelected.setStateName(item.getStateName());
            // stored as "latitude longitude zoom"
            numSelected.setStateLocation(latitude+" "+longitude+" "+zoom);
            numSelected.setFee(0);
            numSelected.save();
            getActivitySafe().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            TallerexLogger.log(null, "Db", "Saving sub-location failed: " + e);
            Toast.makeText(getActivitySafe(), R.string.error_server, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The offline branch shows an empty list and does not read SubLocation rows cached by earlier
     * loads.
     */
    private void fillData() {
        boolean hasInternet = ((BuyNumberActivity)getActivitySafe()).checkConnection();
        TallerexLogger.log(null, "Api", "Internet connection: " + hasInternet + " Before ShowDidLocations if need");

        if (hasInternet) {
            startUpdater();
        } else {
            mStates = new ArrayList<>();
            mAdapter = new StatesAdapter(getActivitySafe(), mStates);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }
    }

    private void startUpdater() {
        if (mLoadProgress != null) {
            mLoadProgress.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the list's layout space while the progress view is shown.
            mListView.setVisibility(View.INVISIBLE);
        }

        ((App) getActivitySafe().getApplication()).getApiClient().showDidSubLocation(mCountryName, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, final String content) {
                super.onSuccess(statusCode, content);

                TallerexLogger.log(null, "Api", "ShowDidLocations Response success: " + content);

                // Parsing and database writes run on a new thread.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        List<SubLocation> states = ObjParser.parseSubLocation(content);
                        // The table is cleared before inserting, so an empty parse result leaves
                        // no cached sub-locations.
                        Delete.from(SubLocation.class).execute();
                        // entries whose full name contains "default" are not stored
                        for (SubLocation location : states) {
                            String fullName = location.getFullName();
                            if (fullName == null || !fullName.contains("default")) {
                                location.save();
                            }
                        }

                        // first check context
                        final FragmentActivity activity = getActivitySafe();
                        // The fragment may have been detached while the thread ran; without an
                        // attached, non-finishing activity the UI update is skipped.
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLoadProgress != null) {
                                        mLoadProgress.setVisibility(View.GONE);
                                        mListView.setVisibility(View.VISIBLE);
                                        // Reads back from the database instead of using the parsed
                                        // list, so the skipped "default" entries never appear.
                                        mStates = Select.from(SubLocation.class).fetch();

                                        // second check context
                                        if (getActivitySafe() != null && !getActivitySafe().isFinishing()) {
                                            mAdapter = new StatesAdapter(getActivitySafe(), mStates);
                                            mListView.setAdapter(mAdapter);
                                            mListView.setOnItemClickListener(StateListFragmentMap.this);

                                            // The flag is cleared only after a refresh has reached
                                            // the screen.
                                            Prefs.save("PREFS_NEED_UPDATE_DID_COUNTRY", false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                };

                Thread t = new Thread(runnable);
                t.start();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                TallerexLogger.log(null, "Api", "ShowDidLocations Response fail: " + content);

                // A detached fragment has no context for the toast, so nothing else runs.
                if (getActivitySafe() == null) {
                    return;
                }

                Toast.makeText(getActivitySafe(), R.string.error_server, Toast.LENGTH_SHORT).show();

                if (mListView != null) {
                    if (mLoadProgress != null) {
                        mLoadProgress.setVisibility(View.GONE);
                    }
                    mListView.setVisibility(View.VISIBLE);
                    // Falls back to whatever rows earlier successful loads left in the table,
                    // which may be none.
                    mStates = Select.from(SubLocation.class).fetch();
                    mAdapter = new StatesAdapter(getActivitySafe(), mStates);
                    mListView.setAdapter(mAdapter);
                    mListView.setOnItemClickListener(StateListFragmentMap.this);
                }
            }
        });
    }

    /**
     * Returns getActivity() unchanged, so callers still get null when the fragment is not
     * attached.
     */
    @Override
    public FragmentActivity getActivitySafe() {
        return getActivity();
    }
}
