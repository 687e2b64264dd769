/*
 * Shows or hides a package box and puts a subscription's fee into it in dollars. The views are
 * looked up in onCreateView, so showPackage and hidePackage work only after the view is created.
 * The Package field is only stored and returned through its getter and setter.
 */
package com.tallerex.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.SubscriptionItem;

import java.util.Locale;

public class BuyPackageFragment extends Fragment {
	
private View upperBox;
private TextView feeTv;

private Package thePackage;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frgm_buy_package_page, null);
		
		this.feeTv = (TextView)view.findViewById(R.id.fee_tv);
		this.upperBox = view.findViewById(R.id.upper_package_container);
		
		
		return view;
	}
	
	public void showPackage(SubscriptionItem spi) {
		this.upperBox.setVisibility(View.VISIBLE);
		// Formats the fee with two decimals after a dollar sign, so a fee of 9.5 shows as $9.50.
		this.feeTv.setText("$" + String.format(new Locale("en_US"), "%.2f", spi.getFee()));
	}
	
	
	public void hidePackage() {
		this.upperBox.setVisibility(View.INVISIBLE);
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		
	}

	public Package getThePackage() {
		return thePackage;
	}

	public void setThePackage(Package thePackage) {
		this.thePackage = thePackage;
	}

}
