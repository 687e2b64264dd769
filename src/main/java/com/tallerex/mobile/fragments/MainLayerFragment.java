/*
 * Base for top-level screens. On resume it registers itself as the activity's top main fragment
 * and sets the bar title from getTitle, and on destroy it asks the activity to pop it. It reports
 * that it is not secondary and leaves both callbacks empty for subclasses to override.
 */
package com.tallerex.mobile.fragments;

import android.view.View;

import com.tallerex.mobile.R;
import com.tallerex.mobile.interfaces.AuthNumberSelectionCallback;

public abstract class MainLayerFragment extends BaseFragment implements AuthNumberSelectionCallback{

	@Override
	public void onResume() {
		super.onResume();
        getMainActivity().setTopMainFragment(this);
        getMainActivity().setBarTitle(getTitle());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		getMainActivity().popTopMainFragment();
	}

	@Override
	public boolean isSecondaryFragment() {
		 return false;
	}
	
	/**
	 * Both lookups return null when the subclass layout lacks these ids.
	 */
	public View getContactsProgbar(){
		 return mRootElement.findViewById(R.id.contacts_progbar);
	 }
	 
	 public View getContactsVeil(){
		 return mRootElement.findViewById(R.id.contacts_veil);
	 }

	 @Override
	 public void onAuthNumSelected() { }

	@Override
	public void onKeyboardVisibilityChanged(boolean isVisible) { }
}
