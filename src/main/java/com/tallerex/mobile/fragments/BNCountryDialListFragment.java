/*
 * A country picker inside BuyNumberActivity. It fills the list from the Country table and reloads
 * the table from the API when the update flag is set and the device is online, or when the table
 * is empty. Text typed into the search box filters the adapter. Picking a row saves the country's
 * code and second code under the preference keys given to createInstanse, then pops the back
 * stack.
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

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Delete;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Country;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.CountriesAdapter;

import java.util.List;

public class BNCountryDialListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Preference keys that a picked country is saved under, read from the arguments in onCreate.
	 */
	private String PREF_CONST_CODE;
	private String PREF_CONST_NAME;

	private ListView mListView;
	private CountriesAdapter mAdapter;
	private List<Country> mCountries;
	private View mLoadProgress;
	private EditText mEdtxSearch;
	/**
	 * Kept as a field, so a recreated view restores the search bar but not the keyboard.
	 */
	private boolean isSearchOpened = false;
	private View mBackView;
	private View mSearchView;
	private View mSearchContainer;
	private View mDefContainer;

	public static BNCountryDialListFragment createInstanse(String constCode, String constCountryName) {

		BNCountryDialListFragment f = new BNCountryDialListFragment();

		Bundle args = new Bundle();
		args.putString("ARG_CONST_CODE", constCode);
		args.putString("ARG_CONST_NAME", constCountryName);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no arguments were set, the keys stay null.
		try {
			PREF_CONST_CODE = getArguments().getString("ARG_CONST_CODE");
			PREF_CONST_NAME = getArguments().getString("ARG_CONST_NAME");
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frgm_country_list, null);

		v.findViewById(R.id.back_view).setOnClickListener(this);
		mLoadProgress = v.findViewById(R.id.load_progress);
		mDefContainer = v.findViewById(R.id.def_container);
		mSearchContainer = v.findViewById(R.id.search_container);
		mEdtxSearch = (EditText) v.findViewById(R.id.edtxt_search);
		mBackView = v.findViewById(R.id.imgv_back);
		mSearchView = v.findViewById(R.id.imgv_search);
		mBackView.setOnClickListener(this);
		mSearchView.setOnClickListener(this);
		((TextView) v.findViewById(R.id.txtv_back)).setText(R.string.back);

		mListView = (ListView) v.findViewById(R.id.countriesListView);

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
					// Every change in the search text filters the adapter, so an empty text shows
					// the full list again.
					mAdapter.getFilter().filter(s.toString());
				}
			}
		});

		if (isSearchOpened) {
			openSearch(false);
		} else {
			hideSearch();
		}
		
		((BuyNumberActivity) getActivity()).getAnaliticsManager().trackEvent("Countries");

		return v;
	}

	/**
	 * @return true if search opened
	 */
	public boolean onBackPressed() {
		if (isSearchOpened) {
			hideSearch();
			return true;
		}
		return false;
	}

	private void openSearch(boolean isOpenKeyboard) {
		mSearchContainer.setVisibility(View.VISIBLE);
		mDefContainer.setVisibility(View.GONE);
		if (isOpenKeyboard)
			UiUtils.showKeyboardDelay(getActivity(), mEdtxSearch);
		mEdtxSearch.requestFocus();
		isSearchOpened = true;
	}

	private void hideSearch() {
		// Clearing the text also clears the filter through the text watcher.
		mEdtxSearch.setText("");
		mSearchContainer.setVisibility(View.GONE);
		mDefContainer.setVisibility(View.VISIBLE);
		UiUtils.hideKeyboard(getActivity(), mEdtxSearch);
		isSearchOpened = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			((BuyNumberActivity) getActivity()).getSupportFragmentManager().popBackStack();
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
		// Any failure here is swallowed, so the screen stays open and nothing is saved.
		try {
			Country c = mAdapter.getItemByPos(position);
			hideSearch();
			Prefs.save(PREF_CONST_CODE, c.getCountryCode());
			Prefs.save(PREF_CONST_NAME, c.getCountryCode2());
			((BuyNumberActivity) getActivity()).getSupportFragmentManager().popBackStack();
		} catch (Exception e) {
		}
	}

	private void fillData() {

		boolean isNetwork = ((BuyNumberActivity) getActivity()).checkConnection();

		TallerexLogger.log("Countries", "Api", "Internet connection: " +
				isNetwork + " Before GetSupportedDestinations if need");

		mCountries = Select.from(Country.class).fetch();
		// Offline, a refresh is only attempted when the table is empty; otherwise the cached rows
		// are shown.
		if ((Prefs
			.getBoolean("PREFS_NEED_COUNTRY_UPDATE") && isNetwork)
			|| mCountries.size() == 0) {
			startUpdater();
		} else {
			mAdapter = new CountriesAdapter(getActivity(), mCountries);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
		}
	}

	private void startUpdater() {

		if (mLoadProgress != null) {
			mLoadProgress.setVisibility(View.VISIBLE);
			// The list is made invisible rather than gone while loading.
			mListView.setVisibility(View.INVISIBLE);
		}


		((BuyNumberActivity) getActivity()).getApiClient().getSupportedDestionation(new AsyncHttpResponseHandler() {

			public void onSuccess(int urlId, final String content) {
				super.onSuccess(urlId, content);
				
				// Parsing the response and rewriting the table run on a new thread, and only the
				// view update goes back to the UI thread.
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response success: " + content);
						final List<Country>  list = ObjParser.parseCountries(content);

						// All stored countries are deleted before the new ones are saved, so an
						// empty parsed list leaves the table empty.
						Delete.from(Country.class).execute();
						for(Country c : list){
							c.save();
						}

							// Read once: the fragment can be detached while the rows are saved.
							final android.app.Activity activity = getActivity();
							if (activity != null) activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// The update flag is cleared only when the list is actually
									// refreshed, so a failed or lost refresh is tried again next
									// time.
									if (mLoadProgress != null) {
										mLoadProgress.setVisibility(View.GONE);
										mListView.setVisibility(View.VISIBLE);

										mCountries = list;
										mAdapter = new CountriesAdapter(activity, mCountries);
										mListView.setAdapter(mAdapter);
										mListView.setOnItemClickListener(BNCountryDialListFragment.this);
										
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
			public void onFailure(Throwable error,String content) {
        		super.onFailure(error,content);
        		// Nothing is done if the fragment is no longer attached to an activity.
        		if (getActivity() == null) return;
        		Toast.makeText(getActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
        		TallerexLogger.log("Countries", "Api", "GetSupportedDestinations Response fail: " + content);
        		if(mListView != null) {
					if (mLoadProgress != null) mLoadProgress.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// Falls back to whatever countries are already stored, which may be none.
					mCountries = Select.from(Country.class).fetch();
					mAdapter = new CountriesAdapter(getActivity(), mCountries);
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(BNCountryDialListFragment.this);
				}
			}
		});
	}

}
