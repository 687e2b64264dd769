/*
 * Shows and edits the signed-in user's profile: full name, e-mail, password and home country.
 * onCreateView binds the views, fills them from the activity's user info and saved preferences
 * through fillGui, and opens a country list when the phone row is tapped; the chosen ISO code is
 * sent to the server. The save button runs save, which validates the input, finds which fields
 * differ from the stored user info and passes only those to a ProfileUpdater thread. That thread
 * calls the blocking API in the order name, e-mail, password, and posts each local update and the
 * final toast back to the UI thread.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.throrinstudio.android.common.libs.validator.Form;
import com.throrinstudio.android.common.libs.validator.Validate;
import com.throrinstudio.android.common.libs.validator.validate.ConfirmValidate;
import com.throrinstudio.android.common.libs.validator.validator.EmailValidator;
import com.throrinstudio.android.common.libs.validator.validator.NotEmptyValidator;

import java.util.Locale;

public class ProfileFragment extends SecondaryFragment implements View.OnClickListener {

	private EditText mEdtxFullName;
	private EditText mEdtxEmail;
	private EditText mEdtxOldPasswd;
	private EditText mEdtxNewPasswd;
	private EditText mEdtxConfirmPasswd;
	private TextView mEdxtPhoneCode;
	private EditText mEdtxPhone;
	private ImageView mImgvCountryFlag;
	
	private View mPhoneContainer;
	private View mPhoneClickContainer;
	
	private View.OnClickListener mCountrySelectListener;
	private Typeface font;
	/**
	 * Country state, read from preferences in fillGui or derived from the device by
	 * getCurrentCountryFlag when nothing is saved yet.
	 */
	private String mCurrentCountryName;
	private String mCurrentISO;
	private String mCurrentInternetionalCode;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_profile, null);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		mRootElement.findViewById(R.id.saveButton).setOnClickListener(this);
		mEdtxFullName = (EditText)mRootElement.findViewById(R.id.fullNameEditText);
		mEdtxEmail = (EditText)mRootElement.findViewById(R.id.emailEditText);
		
		mEdtxOldPasswd = (EditText)mRootElement.findViewById(R.id.oldPasswdEditText);
		mEdtxNewPasswd = (EditText)mRootElement.findViewById(R.id.passwordEditText);
		mEdtxConfirmPasswd = (EditText)mRootElement.findViewById(R.id.confirmPasswordEditText);
		
		mEdtxPhone = (EditText)mRootElement.findViewById(R.id.phoneNumberEditText);
		mEdxtPhoneCode  = (TextView)mRootElement.findViewById(R.id.internationalPrefixTextView);
		mImgvCountryFlag = (ImageView)mRootElement.findViewById(R.id.originCountryImageView);
		mPhoneContainer = mRootElement.findViewById(R.id.phoneNumberLayout);
		mPhoneClickContainer = mRootElement.findViewById(R.id.phoneclick_container) ;
		// With no key listener the phone field cannot be typed into; it only shows the country
		// name written by setInternationalPrefix, and taps are taken by mPhoneClickContainer.
		mEdtxPhone.setKeyListener(null);
		mEdtxPhone.setOnClickListener(null);
		this.font = getMainActivity().getGotic3RegTypeFace();
		mEdtxPhone.setTypeface(font);
		// fillGui needs every view found above, so it must stay after the lookups.
		fillGui();
		mCountrySelectListener = new  android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// These are the same two preference keys that fillGui reads to restore the
				// selected country.
				getMainActivity().pushFragments(CountryDialListFragmentOld.createInstanse(
						"PREFS_PROFILE_SELECTED_ISO",
						"PREFS_PROFILE_SELECTED_COUNTRY",
						new ArgumentedRunnable() {
							@Override
							public void run() {
								try{
									// The argument is taken as the ISO code of the chosen country;
									// a null or empty value sends no request. The server's answer
									// is only logged, and the screen is not refreshed here.
									String iso = (String)this.getArgument();
									if(iso!=null && !iso.isEmpty()){
										getMainActivity().getApiClient().setHomeCountry(iso, new AsyncHttpResponseHandler() {
											@Override
											public void onSuccess(int statusCode, String content) {
												super.onSuccess(statusCode, content);
												TallerexLogger.log("User Profile", "Api", "SetUserHomeCountry Response success: "+content );
												
											}
											@Override
											public void onFailure(Throwable error,
													String content) {
												super.onFailure(error, content);
												TallerexLogger.log("User Profile", "Api", "SetUserHomeCountry Response fail: "+content );
											}
										});
									}
								}catch(Exception ex){
									
								}
							}
						}), true, true);
				
			}
		};
		mPhoneClickContainer.setOnClickListener(mCountrySelectListener);
		getMainActivity().getAnaliticsManager().trackEvent("User Profile");
		return mRootElement;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void fillGui(){
		// The full name is shown as first name, one space, last name; save compares the field
		// against this exact format to detect a change.
		mEdtxEmail.setText(getMainActivity().getUserInfo().getUserName());
		mEdtxFullName.setText(getMainActivity().getUserInfo().getFirstName()+" "+getMainActivity().getUserInfo().getLastName());
		
		mCurrentISO = Prefs.getString("PREFS_PROFILE_SELECTED_ISO");
		mCurrentCountryName = Prefs.getString("PREFS_PROFILE_SELECTED_COUNTRY");
		
		// An empty saved country name means no country has been stored yet. getCurrentCountryFlag
		// then fills mCurrentISO and mCurrentCountryName as a side effect, so the two saves below
		// store the derived values, and later calls take the else branch.
		if(mCurrentCountryName.equals("")){
			mImgvCountryFlag.setImageResource(getCurrentCountryFlag());
			Prefs.save("PREFS_PROFILE_SELECTED_ISO",mCurrentISO);
			Prefs.save("PREFS_PROFILE_SELECTED_COUNTRY",mCurrentCountryName);
			
		}else{
			// The flag drawable is looked up by the lower-cased ISO code, e.g. "ESP" becomes
			// "drawable/esp"; getIdentifier gives 0 when no such drawable exists.
			int flagID = getResources().getIdentifier("drawable/"+mCurrentISO.toLowerCase(Locale.ROOT), null, getMainActivity().getPackageName());
			mImgvCountryFlag.setImageResource(flagID);
		}
		
		// In the device-derived case this is the two-letter code from Locale.getCountry, which
		// setInternationalPrefix turns back into a Locale.
		setInternationalPrefix(mCurrentCountryName);
	}
	
	/**
	 * Tries the SIM country, then the network country, then the configured locale. For a SIM iso
	 * of "es", Locale("", "es") gives getISO3Country "ESP" and getCountry "ES", so mCurrentISO
	 * becomes "ESP", mCurrentCountryName "ES", and the result is the id of "drawable/esp", or 0 if
	 * that drawable is missing.
	 */
	public int getCurrentCountryFlag(){
		int resId;
		TelephonyManager tm = (TelephonyManager) getMainActivity().getSystemService(Context.TELEPHONY_SERVICE);
	    String iso = "";
		if(tm!=null){
			iso = tm.getSimCountryIso();
	        if(iso==null || iso.isEmpty())
	       	 iso = tm.getNetworkCountryIso();
		}
       
        Locale locale;
        if(iso!=null && !iso.isEmpty())
       	 locale = new Locale("", iso);
        else
        	 locale = getResources().getConfiguration().locale;
         
        mCurrentISO = locale.getISO3Country();
        mCurrentCountryName = locale.getCountry();
         
        String value = locale.getISO3Country().toLowerCase(Locale.ROOT);
        resId = getResources().getIdentifier("drawable/"+value, null, getMainActivity().getPackageName());
		return resId;
	}
	
	/**
	 * The background step returns null and is not used, so all the work is in onPostExecute on the
	 * UI thread. It writes the localized display name of the country code into the phone field,
	 * e.g. "ES" shows as "Spain" under an English default locale.
	 */
	private void setInternationalPrefix(final String _code) {
		new AsyncTask<Void, Void, Phonenumber.PhoneNumber>() {
			@Override
			protected void onPostExecute(Phonenumber.PhoneNumber result) {
				super.onPostExecute(result);
				Locale locale = new Locale("", _code);
				mEdtxPhone.setText(locale.getDisplayCountry());
			}
			@Override
			protected Phonenumber.PhoneNumber doInBackground(Void... params) {
				return null;
			}
		}.execute();
	}
	/**
	 * Built on the first save and reused by later saves.
	 */
	private Form mForm;

	private void save() {
		boolean passwordChanged = false;
		boolean emailChanged = false;
		boolean nameChanged = false;
		
		if(mForm==null){
			mForm = new Form();
			final EmailValidator validator = new EmailValidator(getMainActivity());
			// Accepts any domain part that contains a dot.
			validator.setDomainName(".*\\..*");
	    	final NotEmptyValidator nvalidator = new NotEmptyValidator(getMainActivity());
	    	 
	    	
	    	final ConfirmValidate passwValidator = new ConfirmValidate(mEdtxConfirmPasswd, mEdtxNewPasswd);
	    	Validate temp = new Validate(mEdtxEmail);
			temp.addValidator(nvalidator);
			temp.addValidator(validator);
			mForm.addValidates(temp);
			
			temp = new Validate(mEdtxFullName);
			temp.addValidator(nvalidator);
			mForm.addValidates(temp);
			mForm.addValidates(temp);
		}
		UserInfo info = getMainActivity().getUserInfo();
		String oldPasswd = mEdtxOldPasswd.getText().toString();
		String newPasswd = mEdtxNewPasswd.getText().toString();
		String confirmPasswd = mEdtxConfirmPasswd.getText().toString();
		String newEmail = mEdtxEmail.getText().toString();
		String newName = mEdtxFullName.getText().toString();
		
		
		//<editor-fold desc="Proceso de validacion (antes del cambio)">
		if(!Prefs.getString("PREFS_USER_PASS").equals(oldPasswd) && !oldPasswd.equals("")){
			// Reached only when a non-empty old password differs from the stored one. An empty old
			// password passes here and is required later only if a new password was typed.
			Toast.makeText(getMainActivity(), R.string.error_old_pass, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The form checks that the e-mail is non-empty and matches the e-mail validator, and that
		// the name is non-empty.
		if(!mForm.validate()){
			return;
		}
		
		if(!isValidFullName(newName)){
			Toast.makeText(getMainActivity(), R.string.error_user_name, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// An empty new password means the password is left unchanged, and the confirmation field
		// is then ignored.
		if(!newPasswd.equals("")){
			if(!newPasswd.equals(confirmPasswd)){
				Toast.makeText(getMainActivity(), R.string.error_pass_not_match, Toast.LENGTH_SHORT).show();
				return;
			}
			
			if(oldPasswd.equals("")){
				Toast.makeText(getMainActivity(), R.string.error_old_pass, Toast.LENGTH_SHORT).show();
				return;
			}
			passwordChanged = true;
		}
		//</editor-fold>
		
		//<editor-fold desc="Se compruban los cambios y tipo de cambios">
		if(!newEmail.equals(info.getUserName()))
			emailChanged = true;
		if(!newName.equals(info.getFirstName()+" "+info.getLastName())){
			nameChanged = true;
		}
		//</editor-fold>
		
		String fName = null;
		String lname = null;
		String email = null;
		String passwd = null;
		
		//<editor-fold desc="Actualizacion de Nombre">
		try{
			// Splits at the first space into the first word and the rest, e.g. "Ana  Lopez" gives
			// "Ana" and " Lopez", trimmed to "Lopez". isValidFullName has already required a
			// space, so a second part exists.
			String[] nameAppelids = newName.trim().split(" ", 2);
			fName = nameAppelids[0];
			lname =  nameAppelids[1].trim();
		}catch (Exception e){
		
		}
		// Only the changed fields are sent to the server
		if(!nameChanged){
			// A null fName tells ProfileUpdater to skip the name call, even though lname may still
			// hold a value.
			fName = null;
		}

		if(emailChanged){
			email = newEmail;
		}

		if(passwordChanged){
			passwd = newPasswd;
		}
		// </editor-fold>

		getMainActivity().showProgress(R.string.alert_loading);
		// The account key is the user name from before this save, so it is still the old one when
		// the e-mail is being changed.
		ProfileUpdater updater = new ProfileUpdater(info.getUserName(), fName,lname, email,passwd);
		updater.start();
	}
	
	/**
	 * Runs the blocking sync API calls off the UI thread; a null field means "not changed" and
	 * skips that call.
	 */
	private class ProfileUpdater extends Thread{
		
		private String fName;
		private String lname;
		private String email;
		private String passwd;
		private String USER_NAME ;
		/**
		 * Set by any failed call and read by the final runnable to pick the error toast.
		 */
		private boolean failed;
		
		public ProfileUpdater(String userName,String fName,String lname,String email,String passwd) {
			this.fName = fName;
			this.lname = lname;
			this.email = email;
			this.passwd = passwd;
			this.USER_NAME = userName;
		}
		
		public void run() {
			if(fName!=null){
				String response = getMainActivity().getApiClient().syncUpdateUserName(fName, lname, USER_NAME);
				TallerexLogger.log(null, "Api", "UpdateUserName Response success: "+response);
				// Only an empty-string response counts as success; null or any text is treated as
				// a failure.
				if(response!=null && response.equals("")){
					getMainActivity().runOnUiThread(new Runnable () {
						@Override
						public void run() {
							UserInfo userInfo = getMainActivity().getUserInfo();
							userInfo.setFirstName(fName);
							userInfo.setLastName(lname);
							userInfo.save();
							fillGui();
						}
					});
				} else {
					failed = true;
				}
			}
			
			if(email!=null){
				String response = getMainActivity().getApiClient().syncUpdateEmail(USER_NAME, email);
				TallerexLogger.log(null, "Api", "UpdateUserEmail Response success: "+response);
				if(response!=null && response.equals("")){
					// Stores the new e-mail with the saved password as the API client's
					// credentials before the UI update is posted.
					getMainActivity().getApiClient().setPassName(email, Prefs.getString("PREFS_USER_PASS"));
					getMainActivity().runOnUiThread(new Runnable () {
						
						@Override
						public void run() {

							UserInfo userInfo = getMainActivity().getUserInfo();
							Prefs.save("PREFS_USER_NAME", email);
							userInfo.setUserName(email);
							userInfo.save();
							fillGui();
						}
					});
				} else {
					failed = true;
				}
			}
			if(passwd!=null){
				String response = getMainActivity().getApiClient().syncUpdatePasswd(USER_NAME, passwd);
				TallerexLogger.log(null, "Api", "UpdateUserPassword Response success: "+response);
				if(response!=null && response.equals("")){
					getMainActivity().runOnUiThread(new Runnable () {
						
						@Override
						public void run() {
							UserInfo userInfo = getMainActivity().getUserInfo();
							Prefs.save("PREFS_USER_PASS", passwd);
							// Runnables posted from this thread run on the UI thread in the order
							// they were posted, so an e-mail update posted earlier has already
							// saved PREFS_USER_NAME when this reads it.
							getMainActivity().getApiClient().setPassName(Prefs.getString("PREFS_USER_NAME"), passwd);
							userInfo.save();
							fillGui();
						}
					});
				} else {
					failed = true;
				}
			}
			
			// Posted after all the calls, so the progress indicator stays until every request has
			// finished. The toast shows the failure first, then the password success, then the
			// generic success.
			getMainActivity().runOnUiThread(new Runnable () {

				@Override
				public void run() {
					getMainActivity().hideProgress();
					if(failed){
						Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
					}else if(passwd!=null){
						
						Toast.makeText(getMainActivity(), R.string.alert_passwd_changed_success, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getMainActivity(), R.string.alert_success, Toast.LENGTH_SHORT).show();
					}
					// The password fields are cleared whatever the result, so a retry needs them
					// typed again.
					mEdtxOldPasswd.setText("");
					mEdtxNewPasswd.setText("");
					mEdtxConfirmPasswd.setText("");
					
				}
			});
		};
	};
	
	/**
	 * True only when the trimmed name still contains a space: " Ana " trims to "Ana" and fails,
	 * "Ana Lopez" passes; null or empty gives false.
	 */
	private boolean isValidFullName(String fullname){
		boolean resp = false;
		if( fullname!= null && !fullname.isEmpty())
			resp = fullname.trim().indexOf(" ")>=0;
		
		return resp;
	}
	
	
	/**
	 * Asks the user to confirm; "yes" logs out through the activity, and "no" just dismisses the
	 * dialog.
	 */
	private void alertLogout(){
		AlertDialog.Builder dlg = new AlertDialog.Builder(getMainActivity());
		dlg.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 getMainActivity().logOut();
			}
		});
		dlg.setNegativeButton(R.string.no, null);
		dlg.setMessage(R.string.alert_logout);
		dlg.show();
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().popFragments();
			break;
		case R.id.saveButton:
			// Without a connection the save is dropped silently after the log entry.
			boolean isConnected = getMainActivity().checkConnection();
			TallerexLogger.log("User Profile","Api","Internet connection: "+isConnected+" Before save");
			if(!isConnected)
				return;
			save();
			break;
		default:
			break;
		}
		
	}
	@Override
	public String getTitle() {
		// Title text taken from the string resources of the hosting activity.
		return getActivity().getResources().getString(R.string.title_user_profile);
	}

}
