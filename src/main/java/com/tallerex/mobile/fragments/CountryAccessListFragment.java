/*
 * Shows a searchable list of access numbers and stores the picked one in a preference whose key is
 * passed in at creation. The list holds either one row per country name or the rows for one named
 * country. createInstanse packs the arguments and onCreate reads them back. onCreateView builds
 * the views and calls fillData, which reads the local AccessCountry table or, when the update flag
 * is set and a connection exists, calls startUpdater to refetch it. A successful fetch replaces
 * the table on a worker thread, rebuilds the adapter on the UI thread and clears the flag, while
 * isSearchOpened decides whether back closes the search bar or leaves the screen.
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
import com.tallerex.mobile.data.models.AccessCountry;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.AccessCountriesAdapter;

import java.util.List;

public class CountryAccessListFragment extends SecondaryFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private final static String ARG_CONST_NAME = "ARG_CONST_NAME";
	private final static String ARG_BOOL = "ARG_BOOL";
	private final static String ARG_NAME = "ARG_NAME";

	/**
	 * Preference key that onItemClick writes the selection under; it comes from the ARG_CONST_NAME
	 * argument.
	 */
	private String PREF_CONST_NAME;

	/**
	 * True lists the rows of mCountryName and saves a DID number; false lists one row per country
	 * name and saves its ISO2 code.
	 */
	private boolean isRegions;
	/**
	 * Kept in the fragment instance, so when the view is rebuilt onCreateView reopens the search
	 * bar, without the keyboard, if it was open.
	 */
	private boolean isSearchOpened = false;
	private String mCountryName;

	private View mLoadProgress;
	private View mSearchContainer;
	private View mBackView;
	private View mSearchView;
	private View mDefContainer;

	private EditText mEdtxSearch;
	private ListView mListView;
	private List<AccessCountry> mCountries;

	private AccessCountriesAdapter mAdapter;

	/**
	 * Values go into the arguments Bundle rather than fields, so they are restored when the system
	 * re-creates the fragment.
	 */
	public static CountryAccessListFragment createInstanse(String name, String constName, boolean isRegions) {
		CountryAccessListFragment frgm = new CountryAccessListFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_CONST_NAME, constName);
		bundle.putString(ARG_NAME, name);
		bundle.putBoolean(ARG_BOOL, isRegions);
		frgm.setArguments(bundle);
		return frgm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If getArguments() returns null the exception is swallowed, leaving the key and name null
		// and isRegions false.
		try {
			PREF_CONST_NAME = getArguments().getString(ARG_CONST_NAME);
			isRegions = getArguments().getBoolean(ARG_BOOL);
			mCountryName = getArguments().getString(ARG_NAME);
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_country_list, null);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mLoadProgress = mRootElement.findViewById(R.id.load_progress);

		if (!isRegions) {
			((TextView) mRootElement.findViewById(R.id.txtv_title)).setText(R.string.title_countries);
		} else {
			((TextView) mRootElement.findViewById(R.id.txtv_title)).setText(R.string.title_regions);
		}

		mDefContainer = mRootElement.findViewById(R.id.def_container);
		mSearchContainer = mRootElement.findViewById(R.id.search_container);
		mEdtxSearch = (EditText) mRootElement.findViewById(R.id.edtxt_search);
		mBackView = mRootElement.findViewById(R.id.imgv_back);
		mSearchView = mRootElement.findViewById(R.id.imgv_search);
		mBackView.setOnClickListener(this);
		mSearchView.setOnClickListener(this);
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
				// mAdapter stays null while startUpdater is still fetching, so typing before the
				// list arrives does nothing.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s.toString());
				}
			}
		});

		// hideSearch runs after the watcher is attached, so clearing the text also resets the
		// adapter filter to the empty string.
		if (isSearchOpened) {
			openSearch(false);
		} else {
			hideSearch();
		}

		getMainActivity().getAnaliticsManager()
		.trackEvent("Countries");

        return mRootElement;
    }

	@Override
	public boolean onBackPressed() {
		// The first back press only closes the search and consumes the event; the next one goes to
		// the superclass.
		if (isSearchOpened) {
			hideSearch();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	private void openSearch(boolean showKeyboard) {
		mSearchContainer.setVisibility(View.VISIBLE);
		mDefContainer.setVisibility(View.GONE);

		if (showKeyboard) {
			UiUtils.showKeyboardDelay(getMainActivity(), mEdtxSearch);
		}
		mEdtxSearch.requestFocus();
		isSearchOpened = true;
	}

	private void hideSearch() {
		mEdtxSearch.setText("");
		mSearchContainer.setVisibility(View.GONE);
		mDefContainer.setVisibility(View.VISIBLE);
		UiUtils.hideKeyboard(getMainActivity(), mEdtxSearch);
		isSearchOpened = false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The title-bar back control leaves the screen even while search is open, unlike the
		// system back handled in onBackPressed.
		case R.id.back_view:
			getMainActivity().popFragments();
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any exception, for example with a null adapter, is swallowed and the screen stays open
		// without saving.
		try {
			AccessCountry country = mAdapter.getItemByPos(position);
			hideSearch();
			// In country mode the two-letter ISO code is stored; in region mode the chosen row's
			// DID number is stored under the same key.
			if (!isRegions) {
				Prefs.save(PREF_CONST_NAME, country.getCountryISO2());
			} else {
				Prefs.save(PREF_CONST_NAME, country.getDIDNumber());
			}
			getMainActivity().popFragments();
		} catch (Exception e) {
		}
	}

	/**
	 * The cached table is used unless the update flag is true and a connection is present; with
	 * the flag set but offline, the cache is shown as it is, even if empty.
	 */
	private void fillData() {
		boolean connectionIsPresent = getMainActivity().checkConnection();
		TallerexLogger.log("Countries", "Api", "Internet connection: " + connectionIsPresent + " Before GetAccessNumberForCountry if need");
		if (Prefs.getBoolean("PREFS_NEED_COUNTRY_UPDATE")
				&& connectionIsPresent) {
			startUpdater();
		} else {
			if (!isRegions) {
				// Grouping by CountryName collapses rows that share a name, so each country
				// appears once.
				mCountries = Select.from(AccessCountry.class).groupBy("CountryName").fetch();
			} else {
				// String.valueOf turns a null name into the text "null", which then matches no
				// ordinary row.
				mCountries = Select.from(AccessCountry.class).where("CountryName=?", String.valueOf(mCountryName)).fetch();
			}
			mAdapter = new AccessCountriesAdapter(getMainActivity(), mCountries, isRegions);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	private void startUpdater() {
		// The list is hidden behind the progress view until one of the callbacks below restores
		// it.
		if (mLoadProgress != null) {
			mLoadProgress.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.INVISIBLE);
		}

		getMainActivity().getApiClient().getAccessNumberForRegion(null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// Parsing and database writes run on a new thread, and the adapter work is posted
				// back through runOnUiThread.
				Runnable task = new Runnable() {
					@Override
					public void run() {
						TallerexLogger.log("Countries", "Api", "GetAccessNumberForRegion ALL Response success: " + content);
						List<AccessCountry> countries = ObjParser.parseAccessCountries(content);
						// A null parse result keeps the old rows; otherwise the table is emptied
						// and refilled, so it holds only the new response.
						if (countries != null) {
							Delete.from(AccessCountry.class).execute();
							for (AccessCountry country : countries) {
								country.save();
							}
						}
						getMainActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mLoadProgress != null) {
									mLoadProgress.setVisibility(View.GONE);
									mListView.setVisibility(View.VISIBLE);
									if (!isRegions) {
										mCountries = Select.from(AccessCountry.class).groupBy("CountryName").fetch();
									} else {
										mCountries = Select.from(AccessCountry.class).where("CountryName=?", String.valueOf(mCountryName)).fetch();
									}
									mAdapter = new AccessCountriesAdapter(getMainActivity(), mCountries, isRegions);
									mListView.setAdapter(mAdapter);
									mListView.setOnItemClickListener(CountryAccessListFragment.this);
									// The flag is cleared only inside this block, so if
									// mLoadProgress is null the next fillData fetches again.
									Prefs.save("PREFS_NEED_COUNTRY_UPDATE", false);
								}
							}
						});
					}
				};
				new Thread(task).start();
			}

			// On failure the cached table is shown and the update flag stays set, so a later visit
			// with a connection retries.
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log("Countries", "Api", "GetAccessNumberForRegion ALL Response fail: " + content);
				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
				if (mListView != null) {
					mLoadProgress.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					if (!isRegions) {
						mCountries = Select.from(AccessCountry.class).groupBy("CountryName").fetch();
					} else {
						mCountries = Select.from(AccessCountry.class).where("CountryName=?", String.valueOf(mCountryName)).fetch();
					}
					mAdapter = new AccessCountriesAdapter(getMainActivity(), mCountries, isRegions);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(CountryAccessListFragment.this);
				}
			}
		});
	}

	@Override
	public String getTitle() {
		// The same title is returned in both country and region mode.
		return getString(R.string.title_countries);
	}

}
