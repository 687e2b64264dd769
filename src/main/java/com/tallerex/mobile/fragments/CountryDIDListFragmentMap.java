/*
 * Lets the user pick a country for a number purchase, writes it into the pending SubscriptionItem
 * and returns to the previous screen. fillData shows the cached DidCountry table, or fetches a
 * fresh one when the update flag is set and a connection exists, or when the cache is empty. A
 * successful fetch replaces the table on a worker thread and rebuilds the adapter on the UI thread
 * if the activity is still live. The host must be a BuyNumberActivity, since fillData and
 * onDestroy cast to it and onDestroy calls its onSelected. isSearchOpened drives both the
 * title-bar back control and the BackAware back handling.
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
import com.tallerex.mobile.data.models.DidCountry;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.DIDCountriesAdapter;

import java.util.List;

public class CountryDIDListFragmentMap extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, BackAware {

	/**
	 * Kept in the fragment instance, so onCreateView reopens the search bar, without the keyboard,
	 * after the view is rebuilt.
	 */
	private boolean isSearchOpened = false;

	private View mRootElement;
	private View mLoadProgress;
	private View mSearchContainer;
	private View mSearchView;
	private View mDefContainer;

	private EditText mEdtxSearch;
	private ListView mListView;
	private List<DidCountry> mCountries;

	private DIDCountriesAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the same layout as CountryAccessListFragment but leaves the title as the layout
		// sets it.
		mRootElement = inflater.inflate(R.layout.frgm_country_list, null);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mLoadProgress = mRootElement.findViewById(R.id.load_progress);

		mDefContainer = mRootElement.findViewById(R.id.def_container);
		mSearchContainer = mRootElement.findViewById(R.id.search_container);
		mEdtxSearch = (EditText) mRootElement.findViewById(R.id.edtxt_search);
		mSearchView = mRootElement.findViewById(R.id.imgv_search);
		mSearchView.setOnClickListener(this);
		mRootElement.findViewById(R.id.imgv_back).setOnClickListener(this);
		((TextView) mRootElement.findViewById(R.id.txtv_back)).setText(R.string.back);

		mListView = (ListView) mRootElement.findViewById(R.id.countriesListView);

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
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s.toString());
				}
			}
		});

		// hideSearch clears the text after the watcher is attached, which resets any filter on an
		// existing adapter.
		if (isSearchOpened) {
			openSearch(false);
		} else {
			hideSearch();
		}

	    ((App) getActivitySafe().getApplication()).getAnaliticsManager()
		        .trackEvent("Countries");
		
		return mRootElement;
	}

	private void openSearch(boolean showKeyboard) {
		mSearchContainer.setVisibility(View.VISIBLE);
		mDefContainer.setVisibility(View.GONE);

		if (showKeyboard) {
			UiUtils.showKeyboardDelay(getActivitySafe(), mEdtxSearch);
		}
		mEdtxSearch.requestFocus();
		isSearchOpened = true;
	}

	private void hideSearch() {
		mEdtxSearch.setText("");
		mSearchContainer.setVisibility(View.GONE);
		mDefContainer.setVisibility(View.VISIBLE);
		UiUtils.hideKeyboard(getActivitySafe(), mEdtxSearch);
		isSearchOpened = false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_view:
			// Here the title-bar back control first closes an open search, and only pops the back
			// stack when search is closed.
			if (isSearchOpened) {
				hideSearch();
			} else {
				getActivitySafe().getSupportFragmentManager().popBackStack();
			}
			break;

		case R.id.imgv_search:
			openSearch(true);
			break;

		case R.id.imgv_back:
			hideSearch();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		((BuyNumberActivity) getActivitySafe()).onSelected();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Any exception during the pick is swallowed and the screen stays open.
			DidCountry country = mAdapter.getItemByPos(position);
			hideSearch();

            String lat = country.getLatitude();
            String lng = country.getLongitude();
            String zoom = country.getZoomLevel();

			// Reuses the draft item with status 0 if one exists, otherwise creates one, so
			// repeated picks overwrite the same draft.
			SubscriptionItem item = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();
			if (item == null) {
				item = new SubscriptionItem();
			}
			item.setCountryCode(country.getCountryCode());
			item.setCountryCode2(country.getCountryCode2());
			item.setCountryFullName(country.getCountryName());
			item.setTallerexCountryCode(country.getTallerexCountryCode());
			item.setHas_sublocations(country.getHasSubLocation());
			item.setCountryDialCode(country.getIntlPrefix());
			// Fee, state, city and area fields are reset so that details from an earlier, deeper
			// selection do not carry over to the new country.
			item.setFee(0.0);
			item.setAreaCode("");
			item.setCityName("");
			item.setTallerexCountryCodeID("");
			item.setStateFullName("");
			item.setStateName("");
			// Stored as latitude, longitude and zoom separated by single spaces, e.g. "48.85 2.35
			// 5".
			item.setCountryLocation(lat + " " + lng + " " + zoom);
			item.setStateLocation("");
			item.save();

			getActivitySafe().getSupportFragmentManager().popBackStack();
		} catch (Exception e) {
		}
	}

	private void fillData() {
		boolean connectionIsPresent = ((BuyNumberActivity) getActivitySafe()).checkConnection();
		TallerexLogger.log("Countries", "Api", "Internet connection: " + connectionIsPresent + " Before ShowDidCountries if need");
		mCountries = Select.from(DidCountry.class).fetch();
		// An empty cache forces a fetch even when the flag is cleared; e.g. with 0 rows
		// startUpdater runs whatever the connection check returned.
		if ((Prefs.getBoolean("PREFS_NEED_UPDATE_DID_COUNTRY")
				&& connectionIsPresent)
				|| mCountries.size() == 0) {
			startUpdater();
		} else {
			mAdapter = new DIDCountriesAdapter(getActivitySafe(), mCountries);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	private void startUpdater() {
		if (mLoadProgress != null) {
			mLoadProgress.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}
		((App) getActivitySafe().getApplication()).getApiClient().getDidCountries(
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						Runnable task = new Runnable() {
							@Override
							public void run() {
								TallerexLogger.log("Countries", "Api", "ShowDidCountries Response success: " + content);
								final List<DidCountry> countries = ObjParser.parseDidCountries(content);
								// The table is emptied and refilled before the UI step, so the
								// cache matches the list shown.
								Delete.from(DidCountry.class).execute();
								for (DidCountry country : countries) {
									country.save();
								}
								// The worker may finish after the fragment is detached;
								// getActivity then returns null and the UI step is skipped, though
								// the rows are already saved.
								final FragmentActivity activity = getActivity();
								if (activity != null && !activity.isFinishing()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (mLoadProgress != null) {
												mLoadProgress.setVisibility(View.GONE);
												mListView.setVisibility(View.VISIBLE);
												// The parsed list is shown directly instead of being
												// read back from the table.
												mCountries = countries;
												mAdapter = new DIDCountriesAdapter(activity, mCountries);
												mListView.setAdapter(mAdapter);
												mListView.setOnItemClickListener(CountryDIDListFragmentMap.this);
												Prefs.save("PREFS_NEED_UPDATE_DID_COUNTRY", false);
											}
										}
									});
								}
							}
						};
						new Thread(task).start();
					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						// Returns early when the fragment is no longer attached, before any Toast
						// or view work.
						if (getActivitySafe() == null) return;
						Toast.makeText(getActivitySafe(), R.string.error_server, Toast.LENGTH_SHORT).show();
						TallerexLogger.log("Countries", "Api", "ShowDidCountries Response fail: " + content);
						if (mListView != null) {
							if (mLoadProgress != null) {
								mLoadProgress.setVisibility(View.GONE);
							}
							mListView.setVisibility(View.VISIBLE);
							// Falls back to whatever the cache holds, possibly nothing, and leaves
							// the update flag unchanged.
							mCountries = Select.from(DidCountry.class).fetch();
							if (getActivitySafe() != null && !getActivitySafe().isFinishing()) {
								mAdapter = new DIDCountriesAdapter(getActivitySafe(), mCountries);
								mListView.setAdapter(mAdapter);
								mListView.setOnItemClickListener(CountryDIDListFragmentMap.this);
							}
						}
					}
				});
	}

	@Override
	public boolean onBackPressed() {
		if (isSearchOpened) {
			hideSearch();
			return true;
		} else {
			// Returning false lets the caller carry out its default back handling.
			return false;
		}
	}

	@Override
	public FragmentActivity getActivitySafe() {
		// Returns null when the fragment is no longer attached
		return getActivity();
	}

}
