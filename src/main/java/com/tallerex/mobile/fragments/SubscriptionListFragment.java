/*
 * Lists the user's packages, taken from the main activity's user info, and lets the user pick one
 * as the active package by saving its registration ID in Prefs. A factory flag, stored in the
 * fragment arguments, decides what a row tap does: either open ForwardFragment or go back to the
 * previous screen. An info button on each row opens SubscriptionDetailsFragment. On resume, a
 * Prefs flag triggers a balance refresh, after which the adapter is rebuilt.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.widgets.PackagesAdapter;

import java.util.List;

public class SubscriptionListFragment extends SecondaryFragment implements View.OnClickListener {
	
	
	private List<Package> mItems;
	private PackagesAdapter mAdapter;
	private ListView mListView;
	/**
	 * Read from the "ARG_BOOL" argument; it picks which of the two row-tap paths runs.
	 */
	private boolean mNeedOpenForward;
	
	private View mBtnAdd;
	
	/**
	 * Stores the flag under "ARG_BOOL", the key onCreateView reads; an instance built with no
	 * arguments gets a null Bundle, the read throws, and the flag falls back to false.
	 */
	public static SubscriptionListFragment createSubsListFragment(
			boolean needOpenForward) {
		
		SubscriptionListFragment fragment = new SubscriptionListFragment();
		Bundle args = new Bundle();
		args.putBoolean("ARG_BOOL", needOpenForward);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_subscription_list, null);
		
		try {
			mNeedOpenForward = getArguments().getBoolean("ARG_BOOL");
		} catch (Exception e) {
			mNeedOpenForward = false;
		}
		
		mListView = (ListView) mRootElement.findViewById(R.id.subscription_list_view);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		
		mBtnAdd = mRootElement.findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(this);
		
		// At the number limit the header add button is hidden but keeps its layout space, and no
		// footer is added; otherwise the header button and the footer button both call
		// addPhoneNumber.
		if(getMainActivity().isNumberLimit()){
			mBtnAdd.setVisibility(View.INVISIBLE);
		}else{
			mBtnAdd.setVisibility(View.VISIBLE);
			
			View footerView = LayoutInflater.from(getMainActivity())
					.inflate(R.layout.view_subs_list_footer, null);
			Button button = (Button) footerView.findViewById(R.id.btn_add_additional);
			button.setTypeface(getMainActivity().getGotic3RegTypeFace());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getMainActivity().addPhoneNumber();
				}
			});
			
			// The footer is added before initPackageAdapter sets the adapter, the order that older
			// ListView versions require.
			mListView.addFooterView(footerView);
		}
		
		
		initPackageAdapter();
		
		getMainActivity().getAnaliticsManager().trackEvent("Subscriptions List");
		
		return mRootElement;
	}

	private void initPackageAdapter() {
		// The same list is handed to the adapter, so the row position read from a view tag indexes
		// straight into mItems.
		mItems = getMainActivity().getUserInfo().getPackages();
		mAdapter = new PackagesAdapter(getMainActivity(), mItems);
		mListView.setAdapter(mAdapter);
		// Runs on every rebuild, including the one after a refresh, so the temporary active ID is
		// always cleared when the list is shown.
		Prefs.save("PREFS_TEMP_ACTIVE_PACKAGE_ID", "");
		mAdapter.setGeneralClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if(mNeedOpenForward){
					Package pack;
					try {
						pack = mItems.get(position);
						Prefs.save("PREFS_ACTIVE_PACKAGE_ID", 
								pack.getPackageRegistrationID());
						Prefs.save("PREFS_TEMP_ISO", "");
						Prefs.save("PREFS_TEMP_COUNTRY", "");
						
						getMainActivity().setActivePack(null);
						getMainActivity().openFragment(new ForwardFragment());
					} catch (Exception e) {
					}
				}else{
					// The current active ID is saved as the previous one before it is overwritten;
					// with the two saves swapped, both keys would hold the new ID.
					Prefs.save("PREFS_PREF_PACKAGE", Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
					Prefs.save("PREFS_ACTIVE_PACKAGE_ID", 
							mItems.get(position).getPackageRegistrationID());
					getMainActivity().setActivePack(null);
					getMainActivity().popFragments();
				}
			}
		});
		
		mAdapter.setInfoClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// Only the first product of the package supplies the DID fields, and the price is
				// turned into a string by concatenation, so 9.5 is passed as "9.5".
				Package pack = mItems.get(position);
				getMainActivity().openFragment(SubscriptionDetailsFragment.createInstanse(
						pack.getPackageRegistrationID(), 
					pack.getExpirationDate(), 
					""+pack.getPackagePrice(),
					pack.getProduct().get(0).getDID(),
					pack.getProduct().get(0).getDIDLocation(),
					pack.getProduct().get(0).getDIDLocationISO()));
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag defaults to false, so a refresh happens only when something has set it.
		if(Prefs.getBoolean("PREFS_NEED_REFRESH_PACKAGES", false)){
			refreshPackages();
		}
	}

	private void refreshPackages() {
		getMainActivity().showTransparrentDialog();
		getMainActivity().getBalanceDelegate().refreshBalance(new Runnable() {
			
			@Override
			public void run() {
				// Clearing the flag first keeps later resumes from fetching again; the adapter is
				// then rebuilt from whatever getUserInfo now returns.
				Prefs.save("PREFS_NEED_REFRESH_PACKAGES", false);
				getMainActivity().hideTransparrentDialog();
				initPackageAdapter();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().popFragments();
			break;

		case R.id.btn_add:
			getMainActivity().addPhoneNumber();
			break;
		}
		
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_subs_list);
	}
}
