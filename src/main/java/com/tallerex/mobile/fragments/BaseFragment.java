package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.interfaces.CountryCodeSelectionListener;
import com.tallerex.mobile.interfaces.FragmentResumeListener;
import com.tallerex.mobile.utils.UiUtils;

/**
 * Base fragment class, used for all fragments in app.
 *
 */
abstract public class BaseFragment extends Fragment implements CountryCodeSelectionListener {

	/**
	 * Subclasses must assign this in onCreateView, because onResume dereferences it without a null
	 * check.
	 */
	protected View mRootElement;

	// parent activity
	private MainActivity mActivity;

	/* if true, then background color of base root element will be
	 * forced to white.
	 */
	private boolean mustBeWhite = true;

	/**
	 * indicates whether or not this is a submenu fragment.
	 * @return
	 */
	public abstract boolean isSecondaryFragment();

	/**
	 * returns the fragment's title.
	 * @return
	 */
	public abstract String getTitle();
	
	public abstract void onKeyboardVisibilityChanged(boolean isVisible);

    @Override
    public void onActivityResult(int resCode, int requestCode, Intent returnedIntent) {}


	/**
	 * event happens when network connection established.
	 */
	public abstract void onReconnected();

	/**
	 * event happens when network connection lost.
	 */
	public abstract void onDisconnected();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must be a MainActivity, or this cast throws.
		mActivity = (MainActivity) getActivity();
	}
	
	@Override
	public void onResume() {
		// The resume listener is notified before the framework's own onResume runs.
		if(resumeListener!=null) resumeListener.onResume();
		super.onResume();
		if(mustBeWhite) mRootElement.setBackgroundColor(Color.WHITE);
		// An empty listener makes the root clickable, so touches on it are consumed and do not
		// reach views lying beneath this fragment.
		mRootElement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

	public boolean onBackPressed(){
		// Returning false means the fragment did not handle back, so the caller handles it.
		return false;
	}
	/**
	 * return text for popup that displays if connection was lost when
	 * fragment opened.
	 * @return
	 */
	public String getNetworkWarningText(){
		return getString(R.string.error_connection_passive);
	}


	public MainActivity getMainActivity(){
		// If the activity was never captured in onCreate, the whole process exits here.
		if(mActivity == null) System.exit(0);
		return mActivity;
	}

	@Override
	public void onDestroy() {
		// Hides the keyboard before teardown. This goes through getMainActivity, so it is subject
		// to the same exit rule.
		UiUtils.hideKeyboard(getMainActivity(), getMainActivity().getJustAView());
		super.onDestroy();
	}

	protected void showSimplePopup(String s){
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(s);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();		
	}

	@Override
	public void onCountryCodeChoiceRequested() {
		getMainActivity().pushFragments(
				CountryDialListFragmentOld.createInstanse("PREFS_TEMP_ISO", "PREFS_TEMP_COUNTRY"), true, true);
    }
	
	private FragmentResumeListener resumeListener;

	public FragmentResumeListener getResumeListener() {
		return resumeListener;
	}

	@Override
	public void setResumeListener(FragmentResumeListener resumeListener) {
		this.resumeListener = resumeListener;
	}

	@Override
	public boolean checkConnection(){
		return getMainActivity().checkConnection();
	}

	/**
	 * Takes effect at the next onResume.
	 */
	public void setMustBeWhite(boolean bool){
		mustBeWhite = bool;
	}
}
