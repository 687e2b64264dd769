/*
 * Shows one stored contact's phone numbers, read from the device contacts provider, lets the user
 * pick a caller-ID mode from a sliding list, and starts calls through the main activity's call
 * manager. onCreate loads the contact record from the id argument. onCreateView wires the views
 * and asks the Cli manager for the caller list, and onResume calls fill, which sets the photo and
 * name and rebuilds the number list. A tap on a number goes to onCallClick, which sets an
 * ongoing-call flag and then enters call. call runs home-country, roaming, location and non-local
 * checks in that order, and each alert re-enters call with its own check switched off.
 * isOriginDialogShown keeps origin-country prompts from stacking, and isAnimating with
 * isCallerListClosed gate the slide animation of the caller list.
 */
package com.tallerex.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.reactiveandroid.query.Select;
import com.tallerex.mobile.R;
import com.tallerex.mobile.common.ArgumentedRunnable;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.models.CallerItem;
import com.tallerex.mobile.data.models.OutCallerInfo;
import com.tallerex.mobile.data.models.PhoneContactItem;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.interfaces.ItemCallClickListener;
import com.tallerex.mobile.interfaces.ListLoadAware;
import com.tallerex.mobile.interfaces.PhoneProcessingListener;
import com.tallerex.mobile.utils.PhoneUtils;
import com.tallerex.mobile.utils.UiUtils;
import com.tallerex.mobile.widgets.CallerSettingsAdapter;
import com.tallerex.mobile.widgets.PhoneDetailsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * The DefaultLocale lint is suppressed because String.format and toUpperCase below run without an
 * explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class ContactDetailsFragment extends MainLayerFragment implements View.OnClickListener, ItemCallClickListener, DialogInterface.OnCancelListener, ListLoadAware{
	/**
	 * Loaded once in onCreate from the "ARG_ID" argument; fill does nothing while this is null.
	 */
	private PhoneContactItem mPhoneContact;

	/**
	 * Merged, digit-deduplicated numbers backing mAdapter; replaced with a new list on every
	 * getContactDetails call.
	 */
	private List<PhoneNumberItem> mItems;
	/**
	 * Per-type buckets, rebuilt on each getContactDetails call; within each bucket only the first
	 * item gets a type label, so the list shows the label once above that group.
	 */
	private List<PhoneNumberItem> mMobile;
	private List<PhoneNumberItem> mWork;
	private List<PhoneNumberItem> mWorkMobile;
	private List<PhoneNumberItem> mHome;
	private List<PhoneNumberItem> mOther;
	private List<PhoneNumberItem> mMain;
	private List<PhoneNumberItem> mCar;

	private ListView mListView;
	private ListView mCliListView;
	private PhoneDetailsAdapter mAdapter;
	private ImageView mImgvUserImage;
	private TextView mTxtvName;
	private View mCallerConainer;

	private ImageView mImgvExpander;

	/**
	 * Caller list handed over by the Cli manager; the click handlers treat position 0, the last
	 * position and the second-to-last position as special modes.
	 */
	private List<CallerItem> mCliItems;

	private TextView mTxtvCallerId;

	private CallerSettingsAdapter mClsAdapter;

	/**
	 * True while an origin-related dialog is on screen; isThereHomeCountry returns early without
	 * prompting while it is set.
	 */
	private boolean isOriginDialogShown = false;

	private View mCallerListRootContainer;
	/**
	 * Set for the 350 ms of a slide animation so that taps during the slide are ignored.
	 */
	private boolean isAnimating = false;
	/**
	 * Current state of the caller list; openCallerList takes the wanted value of this flag, so
	 * passing its negation toggles the list.
	 */
	private boolean isCallerListClosed = true;

	/**
	 * Stores the id under "ARG_ID", the key onCreate reads back, so the id survives fragment
	 * re-creation through the arguments bundle.
	 */
	public static ContactDetailsFragment createInstanse(long id) {
		ContactDetailsFragment frgm = new ContactDetailsFragment();
		Bundle data = new Bundle();
		data.putLong("ARG_ID", id);
		frgm.setArguments(data);
		return frgm;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		long id = getArguments().getLong("ARG_ID");
		// The where clause is built by appending the numeric id; fill guards against a null
		// result.
		mPhoneContact = Select.from(PhoneContactItem.class).where("id=" + id).fetchSingle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent container.
		mRootElement = inflater.inflate(R.layout.frgm_contact_details, null);

		mTxtvName = (TextView) mRootElement.findViewById(R.id.txtv_name);
		mImgvUserImage = (ImageView) mRootElement.findViewById(R.id.userImg);

		mCallerConainer = mRootElement.findViewById(R.id.callerid_list_container);

		mImgvExpander = (ImageView) mRootElement.findViewById(R.id.imgv_expander);
		mRootElement.findViewById(R.id.callerid_container).setOnClickListener(this);

		mCallerListRootContainer =  mRootElement.findViewById(R.id.caller_list_root);
		mTxtvCallerId = (TextView) mRootElement.findViewById(R.id.txtv_caller_from);

		mImgvExpander.setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_dial).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_call_history).setOnClickListener(this);
		mRootElement.findViewById(R.id.btn_contacts).setOnClickListener(this);
		mRootElement.findViewById(R.id.edit_contact_button).setOnClickListener(this);

		mListView = (ListView) mRootElement.findViewById(R.id.contact_list);
		mCliListView = (ListView) mRootElement.findViewById(R.id.callers_list_view);

		// When there is neither an access number nor an auth number, the callback dialog is shown
		// with this fragment as its listeners, and the origin flag is set so isThereHomeCountry
		// stays quiet until onAuthNumSelected or onCancel clears it.
		String authNumberStr = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);
		if (authNumberStr == null || authNumberStr.isEmpty()) {
			if (AuthNumberManager.isAuthNumberEmpty()) {
				getMainActivity().showCallBackDialog(this, this);
				isOriginDialogShown = true;
			}
		}

		// The runnable gets the caller list as its argument, fills the list view, then refreshes
		// the current caller-ID label.
		getMainActivity().getCliManager().fillCallerList(new ArgumentedRunnable() {
			@Override
			public void run() {
				fillCallerListRun((List<CallerItem>) getArgument());
				updateCurrentCallerInfo();
			}
		}, true);

		return mRootElement;
	}

	@Override
	public void onAuthNumSelected() {
		super.onAuthNumSelected();
		isOriginDialogShown = false;
		if (getMainActivity().getTopFragment() == null || !(getMainActivity().getTopFragment() instanceof  CountryDialListFragmentOld)) {
			isThereHomeCountry();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		fill();

		if (getMainActivity().getTopFragment() == null || !(getMainActivity().getTopFragment() instanceof  CountryDialListFragmentOld)) {
			isThereHomeCountry();
		}
	}

	/**
	 * Queries phone rows by display name; if that query throws, it retries by matching Phone._ID
	 * against the stored contact id. Each row goes into a bucket by its TYPE, with whitespace
	 * stripped from the number, and any type not matched explicitly goes into mOther.
	 */
	private void getContactDetails(PhoneContactItem item) {

		mItems = new ArrayList<>();
		Cursor phones;
		try {
			String where = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?";
			phones = getMainActivity().getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, new String[]{String.valueOf(item.getName())}, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		} catch (Exception e) {
			String selection = ContactsContract.CommonDataKinds.Phone._ID + "=" + item.getContact_id();
			phones = getMainActivity().getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		}

		mMain = new ArrayList<>();
		mMobile = new ArrayList<>();
		mWork = new ArrayList<>();
		mWorkMobile = new ArrayList<>();
		mHome = new ArrayList<>();
		mOther = new ArrayList<>();
		mCar = new ArrayList<>();

		if (phones != null) {
			while (phones.moveToNext()) {
				int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
					// Removing whitespace first means "1 23" and "123" are stored the same way;
					// other punctuation stays until the digit-only comparison below.
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem mobilePhone = new PhoneNumberItem();
					if (mMobile.size() == 0) {
						mobilePhone.setmType(getMainActivity().getString(R.string.mobile));
					}
					mobilePhone.setmPhone(phoneNumber);
					mMobile.add(mobilePhone);
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem workPhone = new PhoneNumberItem();
					if (mWork.size() == 0) {
						workPhone.setmType(getMainActivity().getString(R.string.work));
					}
					workPhone.setmPhone(phoneNumber);
					mWork.add(workPhone);
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem homePhone = new PhoneNumberItem();
					if (mHome.size() == 0) {
						homePhone.setmType(getMainActivity().getString(R.string.home));
					}
					homePhone.setmPhone(phoneNumber);
					mHome.add(homePhone);
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem carPhone = new PhoneNumberItem();
					if (mCar.size() == 0) {
						carPhone.setmType(getMainActivity().getString(R.string.car));
					}
					carPhone.setmPhone(phoneNumber);
					mCar.add(carPhone);
				} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem workMobilePhone = new PhoneNumberItem();
					if (mWorkMobile.size() == 0) {
						workMobilePhone.setmType(getMainActivity().getString(R.string.work_mobile));
					}
					workMobilePhone.setmPhone(phoneNumber);
					mWorkMobile.add(workMobilePhone);
				} else {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
					PhoneNumberItem otherPhone = new PhoneNumberItem();
					if (mOther.size() == 0) {
						otherPhone.setmType(getMainActivity().getString(R.string.other));
					}
					otherPhone.setmPhone(phoneNumber);
					mOther.add(otherPhone);
				}
			}
			phones.close();
		}

		// The bucket order sets the display order: mobile, home, work, work mobile, car, then
		// other.
		mItems.addAll(mMobile);
		mItems.addAll(mHome);
		mItems.addAll(mWork);
		mItems.addAll(mWorkMobile);
		mItems.addAll(mCar);
		mItems.addAll(mOther);

		// drop numbers that repeat when compared by digits only
		HashSet<String> phoneNumbers = new HashSet<>();
		List<PhoneNumberItem> unifiedContacts = new ArrayList<>();
		for (PhoneNumberItem contact : mItems) {
			String number = contact.getmPhone();
                    if (null != number) {
                        number = number.replaceAll("[^0-9]", "");
                        // Keeps the first occurrence in display order and skips numbers that have
                        // no digits. For example, a mobile "+1 23" and a home "1-23" both reduce
                        // to "123", so only the mobile entry stays.
                        if (number.length() > 0 && phoneNumbers.add(number))
                            unifiedContacts.add(contact);
                    }
		}
		mItems = unifiedContacts;

		// This fragment receives both the adapter's list events and its call clicks, which arrive
		// in onCallClick.
		mAdapter = new PhoneDetailsAdapter(getMainActivity(), mItems, this);
		mAdapter.setIccListener(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Appends the given id to the Contacts content URI, then appends the photo directory segment.
	 */
	public Uri getContactPhotoUri(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		return photoUri;
	}

	/**
	 * When PREFS_RESOLVE_PHOTOS (default true) is false, the image view is left untouched.
	 * Otherwise the photo is loaded only when the photo id is not -1 and the contact reports a
	 * photo, and the anonymous placeholder is shown in every other case.
	 */
	private void fill() {
		if (mPhoneContact != null) {
			boolean resolvePhotos = Prefs.getBoolean("PREFS_RESOLVE_PHOTOS", true);
			long photo_id = mPhoneContact.getContact_photo_id();
			if (resolvePhotos) {
				mImgvUserImage.setVisibility(View.VISIBLE);
				if (photo_id != -1 && mPhoneContact.hasPhoto()) {
					mImgvUserImage.setImageURI(getContactPhotoUri(photo_id));
				} else {
					mImgvUserImage.setImageResource(R.drawable.ic_anon_new);
				}
			}
			getContactDetails(mPhoneContact);

			String name = mPhoneContact.getName();

			mTxtvName.setText(name);
		}
	}

	/**
	 * Lets the Cli manager write the current caller-ID text into mTxtvCallerId.
	 */
	private void updateCurrentCallerInfo() {
		getMainActivity().getCliManager().updateCurrentCallerInfo(mTxtvCallerId,true);
	}

	/**
	 * Replaces the caller-list adapter and sizes the ListView to fit all rows at 50.1 dp each. For
	 * example, 4 items give 200.4 dp, converted to pixels, so every row shows without inner
	 * scrolling.
	 */
	private void fillCallerListRun(List<CallerItem> list) {
		mCliItems = list;

		// Clears the previous adapter before it is replaced.
		if(mClsAdapter != null)
			mClsAdapter.clear();

		mClsAdapter = new CallerSettingsAdapter(getMainActivity(), mCliItems, true,true);
		mCliListView.setAdapter(mClsAdapter);

		float size = (float) (50.1) * mCliItems.size();
		int pxSize = UiUtils.dipToPx(getMainActivity(), size);
		mCliListView.getLayoutParams().height = pxSize;

		mClsAdapter.setNotNumberListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().alertNoNumber();
			}
		});

		// First listener: saves the chosen caller mode. Position 0 saves mode 1, the last position
		// mode 3, the second-to-last mode 2, and any other row mode 4 with that row's phone, DID
		// ISO and title. Then it refreshes the label and toggles the list closed.
		mClsAdapter.setListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// Position 0 is tested first, so with a single item it wins over the "last"
				// branch.
				if (position == 0) {
					getMainActivity().getCallManager().saveCallerInfo(1, "", "", "");
				} else if (position == mCliItems.size() - 1) {
					getMainActivity().getCallManager().saveCallerInfo(3, "", "", "");
				} else if (position == mCliItems.size() - 2) {
					getMainActivity().getCallManager().saveCallerInfo(2, "", "", "");
				} else {
					getMainActivity().getCallManager().saveCallerInfo(4, mCliItems.get(position).getmPhone(), mCliItems.get(position).getDidIso(), mCliItems.get(position).getmTitle());
				}
				updateCurrentCallerInfo();
				openCallerList(!isCallerListClosed);
			}
		}, new View.OnClickListener() {
			// Second listener: shows an explanation popup for the tapped row; any exception inside
			// ends the handler silently with no popup.
			@Override
			public void onClick(View v) {
				try {
                            int position = (Integer) v.getTag();
                            CallerItem item = mCliItems.get(position);
                            if (position == 0) {
                                getMainActivity().setUserInfo(null);
					List<com.tallerex.mobile.data.models.userinfo.Package> packageList = getMainActivity().getUserInfo().getPackages();
					// Sorts packages by the DID location of their first product, so equal
					// locations end up next to each other; a package missing that data compares as
					// equal.
					Collections.sort(packageList, new Comparator<com.tallerex.mobile.data.models.userinfo.Package>() {
						@Override
						public int compare(com.tallerex.mobile.data.models.userinfo.Package lhs, com.tallerex.mobile.data.models.userinfo.Package rhs) {
							try {
                                        String isoLeft = lhs.getProduct().get(0).getDIDLocation();
                                        String isoRight = rhs.getProduct().get(0).getDIDLocation();
                                        return isoLeft.compareTo(isoRight);
							} catch (Exception e) {
								return 0;
							}
						}
					});

                                String autoFormat = getMainActivity().getString(R.string.call_always_def_pattern);
					String info = "";

					String currentIso = "";

					// Adds one paragraph per run of equal locations, using the formatted DID or
					// else the raw DID. For example, sorted locations A, A, B give two paragraphs,
					// and a package that throws is skipped.
					for (int j = 0; j < packageList.size(); j++) {
						try {
                                            String iso = packageList.get(j).getProduct().get(0).getDIDLocation();
							String did = packageList.get(j).getFormattedDidNumber();
							if (did == null) {
								did = packageList.get(j).getProduct().get(0).getDID();
							}
                                            if (!currentIso.equals(iso)) {
                                                String text = String.format(autoFormat, iso, iso, did) + "\n\n";
                                                currentIso = iso;
                                                info += text;
                                            }
                                        } catch (Exception e) {}
                                    }
                                    info += getMainActivity().getString(R.string.call_always_def_last);
                                    showItemInfoPopup(info);
				}else if(position == mCliItems.size() - 1){
					String text = getMainActivity().getString(R.string.call_always_not_send_patter);
					showItemInfoPopup(text);
				}else if(position == mCliItems.size() - 2){
					String text = getMainActivity().getString(R.string.call_always_send_sim_patter);
					showItemInfoPopup(text);
				} else {
					String text = getMainActivity().getString(R.string.call_always_send_patter);
					showItemInfoPopup(String.format(text, item.getFormattedNumber()));
				}
                        } catch(Exception e) {}
                    }
		});
	}

	/**
	 * Plain message dialog; the OK button has no listener, so it only dismisses.
	 */
	private void showItemInfoPopup(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(text);
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/**
	 * Returns true only when PREFS_PROFILE_SELECTED_ISO is non-empty. Otherwise it shows the
	 * origin-country prompt, unless one is already flagged, and returns false.
	 */
	private boolean isThereHomeCountry() {
		if (isOriginDialogShown) {
			return false;
		}

		String home = Prefs.getString("PREFS_PROFILE_SELECTED_ISO");
		if (home.equals("")) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
				builder.setMessage(R.string.alert_please_select_origin_country_content);
				builder.setTitle(R.string.alert_please_select_origin_country_title);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK opens the country list, which is given the two preference keys for
						// the selected ISO and country.
						getMainActivity().openFragment(CountryDialListFragmentOld
                                                        .createInstanse("PREFS_PROFILE_SELECTED_ISO", "PREFS_PROFILE_SELECTED_COUNTRY"));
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
				// The flag is set after show(); if building or showing the dialog throws, the
				// exception is swallowed and false is still returned.
				isOriginDialogShown = true;
			} catch (Exception e) {}
			return false;
		}

		return true;
	}

	/**
	 * Each check that shows an alert returns at once, and the alert's confirm action calls this
	 * method again with the handled check switched off. For example, after roaming confirmation
	 * the call re-enters as (false, true, true), so the location and non-local checks can still
	 * stop it.
	 */
	private void call(final String phone, final boolean checkRoaming, final boolean checkNonLocal, final boolean checkLocation, final boolean callback) {

		// Without a home country the attempt ends here, and the ongoing-call flag is cleared so a
		// later tap can retry.
		if (!isThereHomeCountry()) {
			getMainActivity().setOngoingCallAttempt(false);
			return;
		}

		String countryISO3Code = Prefs.getString("PREFS_LAST_SIM_COUNTRY_ISO");
		String currentAccessNumber = AccessNumberManager.getCurrentAccessNumber(getMainActivity(), true);

		if (checkRoaming && PhoneUtils.isRoaming(getMainActivity())) {
			try {
				getMainActivity().getCallManager().showRoamingAlert(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						call(phone, false, true, true, callback);
					}
				});
			} catch (Exception e) {}
			return;
		}

		// The location alert appears only when GPS is off and no IP-based country has been stored.
		if (checkLocation && (!getMainActivity().isGpsEnabled() && Prefs.getString("PREFS_LAST_IP_COUNTRY_ISO", "").isEmpty())) {
			try {
				getMainActivity().getCallManager().showLocationAlert(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						call(phone, false, true, false, callback);
					}
				}, currentAccessNumber);
			} catch (Exception e) {}
			return;
		}

		String authCountryISO3Code = AccessNumberManager.getCurrentAccessCountryISO3(getMainActivity());
		// Non-local means the SIM country ISO3 differs, ignoring case, from the ISO3 of the
		// current access number's country.
		if (checkNonLocal && authCountryISO3Code != null && !countryISO3Code.equalsIgnoreCase(authCountryISO3Code)) {
			try {
				getMainActivity().getCallManager().showNonLocalAlert(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						call(phone, false, false, false, callback);
					}
				});
			} catch (Exception e) {}
			return;
		}

		if (countryISO3Code != null) {
			countryISO3Code = countryISO3Code.toUpperCase();
		}

		final String selectedIsoCode = Prefs.getString("PREFS_PROFILE_SELECTED_COUNTRY");
		// The number is parsed against the selected profile country; the display form is "(+code)
		// phone".
		PhoneStruct struct = PhoneUtils.parseNumber(selectedIsoCode, phone);

		final OutCallerInfo callingInfo = new OutCallerInfo();
		callingInfo.setmLocalPhone("(+" + struct.getCode() + ") " + struct.getPhone());
		callingInfo.setmName(PhoneUtils.getNameByPhone(getMainActivity(), phone));

		// The parsed original number goes out with the access number, PIN and selected ISO, and
		// the callback flag decides between waiting for a callback and dialing through.
		getMainActivity().getCallManager().initCall(struct.getOriginalPhone(), currentAccessNumber, getMainActivity().getUserInfo().getPinCode(), Prefs.getString("PREFS_PROFILE_SELECTED_ISO"),
				new PhoneProcessingListener() {
					@Override
					public void phoneProcessed(String number, String extra) {
						if (callback) {
							getMainActivity().showWaitingForCallback();
						} else {
							getMainActivity().getCallManager().callContact(number, extra, callingInfo);
						}
						getMainActivity().setOngoingCallAttempt(false);
						// Stores the dialed number without '-' and '+', so "+1-23" is saved as
						// "123".
						Prefs.save("PREFS_LAST_CALLED_PHONE_NUMBER", phone.replaceAll("[-+]", ""));
					}

					@Override
					public void failedProcessPhone() {
						// On failure only the ongoing-call flag is cleared, which allows a new
						// attempt.
						getMainActivity().setOngoingCallAttempt(false);
				}
			}, callback);

	}

	@Override
	public void onClick(View v) {
		// Tapping the expander or the caller-ID row toggles the list only when the connection
		// check passes; otherwise the Cli alert is shown.
		switch (v.getId()) {
			case R.id.imgv_expander:
			case R.id.callerid_container:
					if(getMainActivity().checkConnection())
						openCallerList(!isCallerListClosed);
					else{
						getMainActivity().showCliAlert(null);
					}
				break;
			case R.id.btn_dial:
				// The dial button removes this fragment before going home; the contacts button
				// pops the back stack instead.
				getMainActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
				getMainActivity().home();
				break;
			case R.id.edit_contact_button:
				editContact();
				break;
			case R.id.btn_call_history:
				getMainActivity().openCallHistory();
				break;
			case R.id.btn_contacts:
				getMainActivity().getSupportFragmentManager().popBackStack();
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
		if(!isCallerListClosed){
			openCallerList(!isCallerListClosed);
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The argument is the wanted closed state: true closes the list, false opens it. The call is
	 * ignored during a running animation or when the list is already in that state.
	 */
	private void openCallerList(boolean anim) {
		if (isAnimating) {
			return;
		}

		if (isCallerListClosed == anim) {
			return;
		}

		isCallerListClosed = anim;

		isAnimating = true;
		if (!isCallerListClosed) {

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}

			mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_top);
			// Opening slides the container from minus its measured height down to 0; a 300 px
			// container, for example, moves from -300 to 0. The root becomes visible at the start
			// so the slide is seen.
			ObjectAnimator animation = ObjectAnimator.ofFloat(mCallerConainer, "translationY", -mCallerConainer.getMeasuredHeight(), 0);
			animation.setDuration(350);
			animation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					mCallerListRootContainer.setVisibility(View.VISIBLE);
					mCallerListRootContainer.bringToFront();
					mCallerListRootContainer.requestLayout();
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimating = false;
				}
			});
			animation.start();
		}else{
			mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_bottom);

			// Closing slides it back up, and the root is hidden only at the end so the motion
			// stays visible.
			ObjectAnimator animation = ObjectAnimator.ofFloat(mCallerConainer, "translationY", 0, -mCallerConainer.getMeasuredHeight());
			animation.setDuration(350);
			animation.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				// Both the end and cancel callbacks clear isAnimating, so a cancelled slide cannot
				// lock the toggle.
				@Override
				public void onAnimationEnd(Animator animation) {
					mCallerListRootContainer.setVisibility(View.GONE);
					isAnimating = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimating = false;
				}
			});
			animation.start();
		}
	}

	/**
	 * Opens the system contact editor on a Contacts URI built from the value of
	 * getContact_photo_id.
	 */
	private void editContact() {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPhoneContact.getContact_photo_id());
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		startActivity(intent);
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_contact_details);
	}

	/**
	 * The ongoing-call flag is set before the IP location refresh, so repeated taps are dropped
	 * until call or its listener clears it. A callback call needs an auth number; without one the
	 * callback dialog is shown instead.
	 */
	@Override
	public void onCallClick(String phone, boolean callback) {
		if (getMainActivity().isOngoingCallAttempt()) {
			return;
		}

		getMainActivity().setOngoingCallAttempt(true);

		getMainActivity().getCallManager().refreshIpLocation(new Runnable() {
			@Override
			public void run() {
				if (callback) {
					if (!AuthNumberManager.isAuthNumberEmpty()) {
						call(phone, true, true, true, true);
					} else {
						getMainActivity().showCallBackDialog(ContactDetailsFragment.this);
					}
				} else {
					call(phone, true, true, true, false);
				}
			}
		});
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		isOriginDialogShown = false;
		if (getMainActivity().getTopFragment() == null || !(getMainActivity().getTopFragment() instanceof  CountryDialListFragmentOld)) {
			isThereHomeCountry();
		}
	}

	@Override
	public void onDisconnected() {
		if(!isCallerListClosed){
			openCallerList(!isCallerListClosed);
		}
		updateCurrentCallerInfo();
		mImgvExpander.setImageResource(R.drawable.ic_caller_info);
		fill();
	}

	@Override
	public void onReconnected() {
		// On reconnect the expander gets its down arrow back, matching the closed list, and the
		// data is refreshed.
		updateCurrentCallerInfo();
		mImgvExpander.setImageResource(R.drawable.a_ic_arrow_to_bottom);
		fill();
	}

	@Override
	public void onViewPushed(View view) {
		// The tour runs once: the preference is set to false before the two tour steps are queued
		// and shown.
		if (Prefs.getBoolean("SHOWCASE_CALL_CONT_UNSEEN", true)) {
			Prefs.save("SHOWCASE_CALL_CONT_UNSEEN", false);

			getMainActivity().addTour(R.string.showcase_call_back, view.findViewById(R.id.call_back_iv), false, false);
			getMainActivity().addTour(R.string.showcase_call_through, view.findViewById(R.id.call_through_iv), false, false);
			getMainActivity().showShow();
		}
	}

}
