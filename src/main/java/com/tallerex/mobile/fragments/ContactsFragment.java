/*
 * Shows the contacts list held in the local database and lets the user filter it by typing. Rows
 * of PhoneContactItem are loaded into ContactsAdapter, and the search box runs the adapter filter
 * on every edit. Pull-to-refresh asks the host activity to update all contacts. The local
 * broadcasts "onContactSyncStart" and "onContactSyncEnd" drive the spinner and reload the list.
 * Tapping a contact saves the scroll position and contact id in Prefs, which restorePage later
 * reads to scroll back and reopen that contact. The window switches to adjust-resize while the
 * view exists and back to adjust-pan in onDestroy.
 */
package com.tallerex.mobile.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.PhoneContactItem;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.ContactsAdapter;

import java.util.List;

public class ContactsFragment extends MainLayerFragment implements View.OnClickListener {

	private ListView mListview;
	private TextView mTxtvEmpty;
	private EditText mEdtxSearch;
	private List<PhoneContactItem> mItems;
	private ContactsAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
	private View mSearchContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_contacts, null);

		//GUI elements
		mSearchContainer = mRootElement.findViewById(R.id.search_container);
        mEdtxSearch = (EditText) mRootElement.findViewById(R.id.edtxt_search);
        swipeRefreshLayout = (SwipeRefreshLayout) mRootElement.findViewById(R.id.swiperefresh);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMainActivity().startAllContactUpdater(null, true);
            }
        });
        // Matches the spinner to the activity's loading state, so a sync that is already running
        // shows the spinner when the view is created.
        swipeRefreshLayout.setRefreshing(getMainActivity().isLoadingContacts());

        // Unregistering first keeps a recreated view from registering the same receiver instances
        // twice; they are fields, so the same objects are passed each time.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onContactSyncStart);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onContactSyncEnd);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onContactSyncStart, new IntentFilter("onContactSyncStart"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onContactSyncEnd, new IntentFilter("onContactSyncEnd"));

		mRootElement.findViewById(R.id.btn_dial).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_call_history).setOnClickListener(this);
		// Loads every contact row up front; onContactSyncEnd repeats this fetch after each sync.
		mItems = Select.from(PhoneContactItem.class).fetch();
		mAdapter = new ContactsAdapter(getMainActivity(), mItems);
		mListview = (ListView)mRootElement.findViewById(R.id.listview);
		mListview.setAdapter(mAdapter);
		mTxtvEmpty = (TextView)mRootElement.findViewById(R.id.txtv_empty);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                UiUtils.hideKeyboard(getMainActivity(), mEdtxSearch);
				// Saves the first visible row and the tapped contact's id; these are the two keys
				// restorePage reads.
				Prefs.save("PREFS_CONTACTS_LIST_POSITION", mListview.getFirstVisiblePosition());
				Prefs.save("PREFS_CONTACTS_LIST_OPENED_ITEM", mAdapter.getItemByPos(position).getId().longValue());
				getMainActivity().openContactDetails(mAdapter.getItemByPos(position).getId());
			}
		});

        //Listeners
        mEdtxSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters with the whole current text; there is nothing to filter before
                // the adapter exists.
                if (mAdapter == null) return;
                mAdapter.getFilter().filter(s.toString());
            }
        });

		getMainActivity().getAnaliticsManager().trackEvent("Contacts");

        // Resize mode shrinks the layout above the keyboard; onKeyboardVisibilityChanged also
        // hides the call buttons then. onDestroy restores pan mode.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		return mRootElement;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onContactSyncStart);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onContactSyncEnd);

        // Set default adjust mode
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

	@Override
	public boolean onBackPressed() {
		return super.onBackPressed();
	}

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        super.onKeyboardVisibilityChanged(visible);

        // The call buttons are hidden while the keyboard is up and shown again when it closes.
        if (visible) {
            mRootElement.findViewById(R.id.call_buttons_container).setVisibility(View.GONE);
        }
        else {
            mRootElement.findViewById(R.id.call_buttons_container).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Scrolls to the saved position, waits 200 ms on a background thread, then pushes the details
	 * screen for the saved contact id; any failure during the push is ignored.
	 */
	private void restorePage() {
		mListview.setSelection(Prefs.getInt("PREFS_CONTACTS_LIST_POSITION"));
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				try {
					getMainActivity().pushFragments(ContactDetailsFragment
							.createInstanse(Prefs
									.getLong("PREFS_CONTACTS_LIST_OPENED_ITEM")),
							true, true);
				} catch (Exception e) {
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dial:
			getMainActivity().home();
			break;
		case R.id.btn_call_history:
			getMainActivity().openCallHistory();
			break;
		}

	}

	@Override
	public String getTitle() {
		return getString(R.string.title_contacts);
	}

	private  BroadcastReceiver onContactSyncStart = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			swipeRefreshLayout.setRefreshing(true);
		}
	};

	/**
	 * Stops the spinner and replaces the adapter's contents with a fresh fetch from the database;
	 * clear comes before addAll so no rows are duplicated.
	 */
	private  BroadcastReceiver onContactSyncEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			swipeRefreshLayout.setRefreshing(false);
			mAdapter.clear();
			mItems = Select.from(PhoneContactItem.class).fetch();
			mAdapter.addAll(mItems);
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onReconnected() {

	}
}
