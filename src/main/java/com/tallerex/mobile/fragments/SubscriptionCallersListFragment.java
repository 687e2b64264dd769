/*
 * Shows the user's packages in a list and lets the user pick one or open its details. On each view
 * creation the temporary selection preference is first reset to an empty string. Tapping a row
 * then stores that package's registration ID under the same key and pops back to the previous
 * screen, which can read it from there. Leaving by the back control keeps the empty value. The
 * info control on a row opens SubscriptionDetailsFragment for that package, and the add button
 * goes to the main activity's add-number flow.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.widgets.PackagesAdapter;

import java.util.List;

public class SubscriptionCallersListFragment extends SecondaryFragment implements View.OnClickListener {

	private List<Package> mItems;
	private PackagesAdapter mAdapter;
	private ListView mListView;

	public SubscriptionCallersListFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mRootElement = inflater.inflate(R.layout.frgm_subscription_list, null);
		mListView = (ListView)mRootElement.findViewById(R.id.subscription_list_view);
		
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_add).setOnClickListener(this);
		
		// The adapter and the click handlers use this same list, so a row position can index
		// mItems directly.
		mItems = getMainActivity().getUserInfo().getPackages();
		mAdapter = new PackagesAdapter(getMainActivity(), mItems);
		mListView.setAdapter(mAdapter);
		
		//clear temp selection 
		Prefs.save("PREFS_TEMP_SELECTION_SUBSCRIBTION", "");
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Prefs.save("PREFS_TEMP_SELECTION_SUBSCRIBTION", mItems.get(position).getPackageRegistrationID());
				getMainActivity().popFragments();
			}
		});
		
		mAdapter.setInfoClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The clicked info view's tag is read as the row position; a missing or
				// non-Integer tag throws here.
				int pos = (Integer)v.getTag();
				Package pack = mItems.get(pos);
				// Only the first product of the package supplies the number, location and ISO
				// code, so a package with no products throws here. The price is turned into a
				// string, and the ISO code is passed as the last argument.
				getMainActivity().pushFragments(SubscriptionDetailsFragment.createInstanse(pack.getPackageRegistrationID(),
						pack.getExpirationDate(), pack.getPackagePrice() + "", pack.getProduct().get(0).getDID(),
						pack.getProduct().get(0).getDIDLocation(), pack.getProduct().get(0).getDIDLocationISO()), true, true);
			}
		});
		
		getMainActivity().getAnaliticsManager().trackEvent("Subscriptions List");
		return mRootElement;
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
		default:
			break;
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_subs_list);
	}
}
