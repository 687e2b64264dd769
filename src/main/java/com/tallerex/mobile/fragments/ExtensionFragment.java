/*
 * Shows and edits one extension: whether it is enabled, whether calls go straight to voicemail, a
 * description and a divert phone number. The host sets the extension, package, default flag and
 * number through the setters before the view is built, because onCreateView reads them to fill and
 * hide widgets. The values shown at start are kept as a baseline, and leaving the screen compares
 * against them to decide whether to ask about saving. Saving creates or updates the extension
 * through the main activity's API client. The contact button launches a picker, and the host
 * passes its result to catchContact, which normalises the contact's numbers into international
 * form.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.Extension;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.views.PhoneNumberView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ExtensionFragment extends SecondaryFragment implements View.OnClickListener {

	private View progbar;

	private CheckBox enableBox, vmBox;
	private EditText descEt;
	private PhoneNumberView numEt;
	private ImageButton contactsButton;
	private View extContainer;
	/**
	 * Country calling code as bare digits, for example "44", that is prefixed to local numbers;
	 * set by setInternationalPrefix and otherwise filled from stored SIM or GPS country
	 * preferences.
	 */
	private String mCurrentInternetionalCode;
	private Extension extension;
	/**
	 * Extension number given by the host; it is used only when a new extension is inserted.
	 */
	private int number;
	private Package pack;
	private Animation animIn, animOut;
	/**
	 * homeCountryPending marks a trip to the country list so onResume can reopen the picker, and
	 * isOriginDialogShown stops the origin-country dialog from being stacked.
	 */
	private boolean isDefault = false, homeCountryPending = false, isOriginDialogShown = false;
	/**
	 * Baseline for hasChanged; wasEmpty stays true when no existing extension was supplied, which
	 * lets promptSave leave without asking.
	 */
	private boolean wasEmpty = true, wasEnabled = false, wasVM = false;
	private String wasNumber = "", wasDesc = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootElement = inflater.inflate(R.layout.frgm_extension, null);
		
		enableBox = (CheckBox) mRootElement.findViewById(R.id.extension_enable_box);
		vmBox = (CheckBox) mRootElement.findViewById(R.id.extension_forward_box);
		descEt = (EditText) mRootElement.findViewById(R.id.extension_name_et);
		numEt = (PhoneNumberView) mRootElement.findViewById(R.id.phoneNumberLayout);
		numEt.setCountryCodeSelectionListener(this);
		numEt.setHint(R.string.phone_number);
		contactsButton = (ImageButton) mRootElement.findViewById(R.id.extension_contacts_button);
		extContainer = mRootElement.findViewById(R.id.extension_container);
		progbar = mRootElement.findViewById(R.id.extension_progbar);
		
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		contactsButton.setOnClickListener(this);
		
		animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

		// The default entry shows only the number field; the checkboxes, description and contact
		// button are hidden.
		if (isDefault) {
			enableBox.setVisibility(View.GONE);
			contactsButton.setVisibility(View.GONE);
			descEt.setVisibility(View.GONE);
			vmBox.setVisibility(View.GONE);
		}
		else {
			
			// A new extension starts unchecked, so its details stay hidden until the user enables
			// it.
			if (extension == null) extContainer.setVisibility(View.GONE);
			else {
				
				wasEmpty = false;
				
				enableBox.setChecked(extension.getActive() == 1);
				vmBox.setChecked(extension.getDirectToVM() == 1);
				descEt.setText(extension.getDescription());
				numEt.setText(extension.getDivert());

				// The baseline is read back from the widgets after they are filled, so hasChanged
				// compares like with like, such as getActive() == 1 against the checkbox state.
				wasEnabled = enableBox.isChecked();
				wasVM = vmBox.isChecked();
				wasDesc = descEt.getText().toString();
				wasNumber = numEt.getText();
				
				if (!wasEnabled) extContainer.setVisibility(View.GONE);
				
				// Voicemail diversion makes a phone number pointless, so its field and the contact
				// button start hidden.
				if (wasVM) {
					numEt.setVisibility(View.GONE); 
					contactsButton.setVisibility(View.GONE);
				}
			}
		}
		
		((TextView) mRootElement.findViewById(R.id.title_view)).setText(getTitle());
		
		// Listeners are attached only after the initial setChecked calls, so filling the form does
		// not run the fade animations.
		vmBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				numEt.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				numEt.startAnimation(isChecked ? animOut : animIn);
				contactsButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				contactsButton.startAnimation(isChecked ? animOut : animIn);
			}
		});
		
		enableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) { 
					extContainer.setVisibility(View.VISIBLE);
					extContainer.startAnimation(animIn); 
				}
				else {
					extContainer.setVisibility(View.GONE); 
					extContainer.startAnimation(animOut); 
				}
			}
		});
		
		return mRootElement;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The flag is cleared before getContact, so the picker reopens only once after the country
		// list closes, and getContact checks again that a country was actually stored.
		if (homeCountryPending) {
			homeCountryPending = false;
			getContact();
		}
	}

	public void onClick(View view) {

		switch (view.getId()) {
		
		case R.id.extension_contacts_button: getContact(); break;
		case R.id.back_view: 
			
			// Same decision as onBackPressed: ask only when something differs from the baseline.
			if (hasChanged()) promptSave(); 
			else getMainActivity().popFragments();
			break;
			
		default: break;
		}
	}

	private boolean hasChanged() {
		
		// True when any of the four edited values differs from its baseline, for example after
		// unticking enable on an active extension.
		return (wasEnabled != enableBox.isChecked() || wasVM != vmBox.isChecked() ||
				!wasNumber.equals(numEt.getText()) || !wasDesc.equals(descEt.getText().toString()));
	}
	
	@Override
	public String getTitle() {
		// For a new extension the number part is empty, leaving the title followed by a trailing
		// space.
		return getActivity().getResources().getString(R.string.attendant_dialog_title) + " " + (extension != null? extension.getNumber() : "");
	}
	
	/**
	 * Returns true only when a home country ISO is stored. Otherwise it shows the dialog, at most
	 * one at a time, and returns false. Choosing OK opens the country list and sets
	 * homeCountryPending so the pick resumes later. Any exception from building or showing the
	 * dialog is ignored, and false is still returned.
	 */
	private boolean isThereHomeCountry() {

		if (isOriginDialogShown) return false;
		
		if (Prefs.getString("PREFS_PROFILE_SELECTED_ISO").equals("")) {

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.alert_please_select_origin_country_content);
				builder.setTitle(R.string.alert_please_select_origin_country_title);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						homeCountryPending = true;
						getMainActivity().openFragment(CountryDialListFragmentOld.createInstanse("PREFS_PROFILE_SELECTED_ISO", "PREFS_PROFILE_SELECTED_COUNTRY"));
						isOriginDialogShown = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						isOriginDialogShown = false;						
					}
				});
				builder.show();

				isOriginDialogShown = true;
			} catch (Exception e) {
			}

			return false;

		}
		else return true;
	}

	private void getContact() {
		
		if (isThereHomeCountry()) {

			Intent contactPickerIntent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// catchContact reads the contact URI from the intent data, which matches what this
			// pick returns.
			getMainActivity().startActivityForResult(contactPickerIntent, 15300);
		}
	}
	
	@SuppressWarnings("null")
	public void catchContact(boolean ok, Intent intent) {
		// Without a created view there is no field to fill.
		if (numEt == null) return;
		
		if (ok && intent != null) {

			String selectedIso = Prefs.getString("PREFS_PROFILE_SELECTED_ISO");
			String firstname="";
			String number="";

			Cursor cursor = null;
			boolean failed = false;

			List<String> numberList= new ArrayList<String>();

			try {

				// Get the URI that points to the selected contact
				Uri contactUri = intent.getData();
				// The last path segment of the contact URI is used as the contact id for the phone
				// query.
				String id = contactUri.getLastPathSegment();

				// Query all phone numbers of the selected contact
				cursor = getMainActivity().getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{id}, null);

				int numcol = cursor.getColumnIndex(Phone.NUMBER);
				int namecol = cursor.getColumnIndex(Phone.DISPLAY_NAME);


				if (cursor.moveToFirst()) {

					firstname = cursor.getString(namecol);
					number = "";

					// Each number is stripped of spaces, dashes and brackets, then a leading "00"
					// becomes "+". For example "0044 (20) 123-4567" becomes "0044201234567" and
					// then "+44201234567".
					while(!cursor.isAfterLast()) {

						number = cursor.getString(numcol);
						number = number.replace(" ", "");
						number = number.replace("-", "");
						number = number.replace("(", "");
						number = number.replace(")", "");

						//correct number here with if statements
						if (number.startsWith("00")){
							number = number.replaceFirst("00", "+");
						}

						// Local numbers lose a leading trunk 0, except when the stored ISO is
						// "ITA". They are then prefixed with the calling code: with code "49",
						// "0301234" becomes "+49301234".
						if (!number.startsWith("+")) {
							if (number.startsWith("0")  && (!selectedIso.equalsIgnoreCase("ITA")))
								number = number.substring(1);

							setInternationalPrefix(App.iso3TOiso2(selectedIso));

							if (mCurrentInternetionalCode == null || mCurrentInternetionalCode.isEmpty()) {

								// Fallback order: last SIM country, then GPS country, then "US".
								mCurrentInternetionalCode =  PhoneNumberUtil.getInstance().getCountryCodeForRegion(Prefs.getString( "PREFS_LAST_SIM_COUNTRY_CODE", Prefs.getString("PREFS_GPS_ISO2", "US")) ) + "";
							}

							number = "+" + mCurrentInternetionalCode + number;
						}

						// The list drops duplicates and keeps the order in which numbers were
						// first found.
						if (!numberList.contains(number)) numberList.add(number);

						cursor.moveToNext();
					}
				}
			} catch (Exception e) {
				// The alert is shown here, and the return inside finally then skips the chooser
				// and the description update.
				failed = true;
				Log.e("EXTENSION", "contact read failed", e);
				getMainActivity().showFailAlert(null);
			} finally {
				if (cursor != null){
					cursor.close();

				}
				if (failed) return;

				// This runs in finally once the read has succeeded. With nothing
				// collected, the field gets the empty number.
				final CharSequence[] items=  numberList.toArray(new String[numberList.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setTitle("Choose a number");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int item) {
						
						String number = items[item].toString();
						
						// The field receives digits only: every "+" is removed before setting it.
						if (number.startsWith("+")) numEt.setText(number.replace("+", ""));
						else numEt.setText(number);
					}
				});
				
				AlertDialog alert = builder.create();
				
				// A single number goes straight into the field, several are offered in a dialog
				if (numberList.size()<=1){
					
					// Holds the last normalised number from the loop, which is the only one when
					// the list has a single entry.
					String th = number.toString();
				    th= th.replace("-", "");
				   		
				    if (th.startsWith("+")) numEt.setText(th.replace("+", ""));
				    else numEt.setText(th);

				}

				else alert.show();
				

				int len = number.length();
				// The description becomes the contact's display name straight away, even while the
				// chooser dialog is still open.
				descEt.setText(firstname);
			}
    	}
    	 else numEt.setText("");
	}
	@SuppressWarnings("deprecation")
	private void setInternationalPrefix(String currentCountryIso)
	{

		getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if(currentCountryIso==null)
			return;

		PhoneNumberUtil aInstance = PhoneNumberUtil.getInstance();

		String regionCode = currentCountryIso;
		Phonenumber.PhoneNumber parsedPhoneNumber;
		try {
			// "111" is parsed only to learn the region's country calling code. If parsing fails,
			// the field is cleared and mCurrentInternetionalCode is left unchanged, so
			// catchContact falls back to its stored-country lookup when the code is still empty.
			parsedPhoneNumber = PhoneNumberUtil.getInstance().parse("111", regionCode);
		} catch (NumberParseException e) {
			e.printStackTrace();
			if (numEt != null)
				numEt.setText("");
			return;
		}

		aInstance.format(parsedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
		String CountryCodeString = String.valueOf( parsedPhoneNumber.getCountryCode() );

		if ( (CountryCodeString.equalsIgnoreCase( "1" ) && (!regionCode.equalsIgnoreCase("US")) ) || regionCode.equalsIgnoreCase("IM") )
		{
			int areaCodeLength = aInstance.getLengthOfGeographicalAreaCode(aInstance.getExampleNumber(regionCode));
			String NationalNumber = String.valueOf( aInstance.getExampleNumber(regionCode).getNationalNumber() );
			String AreaCodeOfKazakhstan = NationalNumber.substring(0, areaCodeLength);
		}

		// For region "GB" this stores "44".
		mCurrentInternetionalCode = CountryCodeString;
	}
	
	public Extension getExtension() {
		return extension;
	}

	public void setExtension(Extension extension) {
		this.extension = extension;
	}
	
	public Package getPack() {
		return pack;
	}

	public void setPack(Package pack) {
		this.pack = pack;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	/**
	 * Returning true tells the caller the back press was handled, because the save prompt takes
	 * over.
	 */
	public boolean onBackPressed() {
		
		if (hasChanged()) {
			promptSave();
			return true;
		}
		
		else return false;
	}
	
	private void saveExtension() {
		
		// The insert path needs pack to be set. Active is always 1 here because promptSave leaves
		// without saving when a new extension is not enabled.
		if (extension == null) {

			extension = new Extension();
			extension.setPackRegId(pack.getPackageRegistrationID());
			extension.setNumber(number);
			extension.setDivert(numEt.getText());
			extension.setDescription(descEt.getText().toString());
			extension.setDirectToVM(vmBox.isChecked() ? 1 : 0);
			extension.setActive(1);

			progbar.setVisibility(View.VISIBLE);

			getMainActivity().getApiClient().insertExtension(extension, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

					Log.i("INSERTEXT", "success content: " + content);
					progbar.setVisibility(View.GONE);
					getMainActivity().popFragments();
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);

					Log.i("INSERTEXT", "failure content: " + content);
					// Resetting to null makes a later save try an insert again rather than an
					// update of an extension the server never stored.
					extension = null;
					getMainActivity().showFailAlert(error.getMessage(), null);
					progbar.setVisibility(View.GONE);
				}
			});
		}

		else {

			extension.setDivert(numEt.getText());
			extension.setDescription(descEt.getText().toString());
			extension.setDirectToVM(vmBox.isChecked() ? 1 : 0);
			extension.setActive(enableBox.isChecked() ? 1 : 0);

			progbar.setVisibility(View.VISIBLE);

			getMainActivity().getApiClient().updateExtension(extension, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, String content) {
					super.onSuccess(statusCode, content);

					Log.i("INSERTEXT", "content: " + content);
					getMainActivity().getApiClient().resetTimeout();
					progbar.setVisibility(View.GONE);
					getMainActivity().popFragments();

					// The local copy is saved only after the server accepted the update, and after
					// the screen has been popped.
					extension.save();
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);

					Log.i("INSERTEXT", "content: " + content);
					getMainActivity().getApiClient().resetTimeout();
					getMainActivity().showFailAlert(error.getMessage(), null);
					progbar.setVisibility(View.GONE);
				}
			});
		}
	}
	
	private void promptSave() {
		
		// A new extension left disabled has nothing to save, so the screen simply closes.
		if (wasEmpty && !enableBox.isChecked()) getMainActivity().popFragments();
		else {
			
			AlertDialog.Builder alert2 = new AlertDialog.Builder( getMainActivity());
			// A number under three characters is rejected unless voicemail is chosen. The dialog
			// then offers only cancel, which just dismisses it, and exit.
			alert2.setMessage(getResources().getString(numEt.getText().length() < 3 && !vmBox.isChecked() ? R.string.error_short_number : R.string.attendant_extension_save));
	
			if (numEt.getText().length() < 3 && !vmBox.isChecked()) alert2.setNeutralButton(R.string.cancel_lower, null);

			else alert2.setPositiveButton(getResources().getString(R.string.alert_unsaved_recording_save), new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					saveExtension();
				}
			});

			// Exit discards the edits by leaving without saving.
			alert2.setNegativeButton(R.string.exit, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					getMainActivity().popFragments();
				}
			});

			alert2.show();
		}
	}

	/**
	 * Must be set before a new extension is saved, since saveExtension copies it into the insert.
	 */
	public void setNumber(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}
}
