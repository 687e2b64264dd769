/*
 * Shows one package's details: its fee, its formatted number and the actions its status allows.
 * onCreate reads the creation arguments into fields, and onCreateView binds the views and calls
 * initGui. initGui looks the package up in the main activity's user info and chooses which buttons
 * and hints to show. Unsubscribe and restore both call the same final-date API, then refetch and
 * replace the user info, and show a success dialog whose OK reruns initGui on the new data. Update
 * payment opens the web payment screen, while retry payment charges the stored method and pops
 * this screen.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.Package;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.DateUtils;
import com.tallerex.mobile.utils.NetUtils;

public class SubscriptionDetailsFragment extends SecondaryFragment implements View.OnClickListener{

	private static final String ARG_FEE = "ARG_FEE";
	private static final String ARG_NUMBER = "ARG_NUMBER";
	private static final String ARG_ID = "ARG_ID";
	private static final String ARG_COUNTRY = "ARG_COUNTRY";
	private static final String ARG_DATE = "ARG_DATE";
	private static final String ARG_NAME = "ARG_NAME";
	private TextView mTxtvFee;
	private Button mBtnUnSubscribe;
	private Button mBtnResubs;
	private TextView mTxtvMounthlyTitle;
	private TextView txtv_your_tallerex_number_title;
	private TextView txtv_your_tallerex_number;
	private TextView mTxtvCancelHint;
	private TextView txtv_pay_info;
	private Button mBtnUpdatePayment;
	private Button mBtnRepay;
	
	//Params
	private String mPackId;
	private String mFee;
	private String mExpireDate;
	private String mNumber;
	private String mCountry;
	/**
	 * Filled from the ARG_NAME argument and used as the ISO3 region code when the number is
	 * parsed.
	 */
	private String mIso3;
	/**
	 * Set by the lookup in initGui and kept between reruns; payForExistingAlert reads its
	 * registration ID.
	 */
	private Package pack = null;

	public SubscriptionDetailsFragment() {

	}
	
	/**
	 * The last argument is stored under ARG_NAME and later read into mIso3. The fee is a string,
	 * and the screen shows it after a "$".
	 */
	public static SubscriptionDetailsFragment createInstanse(String _packId, String _expirationData, String _fee, String _number,  String _country, String _name) {
		SubscriptionDetailsFragment f = new SubscriptionDetailsFragment();
		
		Bundle b = new Bundle();
		b.putString(ARG_FEE, _fee);
		b.putString(ARG_NUMBER, _number);
		b.putString(ARG_ID, _packId);
		b.putString(ARG_COUNTRY, _country);
		b.putString(ARG_DATE, _expirationData);
		b.putString(ARG_NAME, _name);
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no arguments were set, getArguments() returns null and the catch leaves every
		// parameter field null.
		try {
			mPackId = getArguments().getString(ARG_ID);
			mFee =  getArguments().getString(ARG_FEE);
			mNumber =  getArguments().getString(ARG_NUMBER);
			mCountry = getArguments().getString(ARG_COUNTRY);
			mExpireDate =  getArguments().getString(ARG_DATE);
			mIso3 =  getArguments().getString(ARG_NAME);
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_subscription_detail, null);
		mTxtvCancelHint = (TextView)mRootElement.findViewById(R.id.txtv_canceled_hint);
		txtv_your_tallerex_number_title = (TextView) mRootElement.findViewById(R.id.txtv_your_tallerex_number_title);
		txtv_your_tallerex_number = (TextView) mRootElement.findViewById(R.id.txtv_your_tallerex_number);
		mTxtvMounthlyTitle = (TextView) mRootElement.findViewById(R.id.txtv_mounthly_title);
		mTxtvFee = (TextView) mRootElement.findViewById(R.id.txtv_fee);
		mBtnUpdatePayment = (Button) mRootElement.findViewById(R.id.btn_update_payment);
		mBtnUnSubscribe = (Button) mRootElement.findViewById(R.id.btn_unsubs);
		txtv_pay_info = (TextView) mRootElement.findViewById(R.id.txtv_pay_info);
		mBtnResubs = (Button) mRootElement.findViewById(R.id.btn_re_subs);
		mBtnResubs.setOnClickListener(this);
		mBtnRepay = (Button) mRootElement.findViewById(R.id.btn_retry_payment);
		mBtnRepay.setOnClickListener(this);
		
		mBtnUnSubscribe.setOnClickListener(this);
		mBtnUpdatePayment.setOnClickListener(this);
		
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		
		Typeface gotic3Reg = getMainActivity().getGotic3RegTypeFace();
		txtv_your_tallerex_number_title.setTypeface(gotic3Reg);
		txtv_your_tallerex_number.setTypeface(gotic3Reg);
		mTxtvMounthlyTitle.setTypeface(gotic3Reg);
		mTxtvFee.setTypeface(gotic3Reg);
		mBtnUpdatePayment.setTypeface(gotic3Reg);
		mBtnUnSubscribe.setTypeface(gotic3Reg);
		txtv_pay_info.setTypeface(gotic3Reg);
		mTxtvCancelHint.setTypeface(gotic3Reg);
		
		initGui();
		
		getMainActivity().getAnaliticsManager().trackEvent("Subscription");
		return mRootElement;
	}
	
	/**
	 * Visibility depends on the package's status. If the status is "Enable" and the final date
	 * equals the expiration date, the package is cancelled: restore and the cancel hint are shown.
	 * If it is "Enable" otherwise, it is active: unsubscribe and the charge day are shown. Any
	 * other status is a failed payment: unsubscribe and update payment are shown, plus retry when
	 * a payment method is stored.
	 */
	private void initGui() {
		// Reruns after each action start from the layout's state.
		mBtnUnSubscribe.setVisibility(View.GONE);
		mBtnResubs.setVisibility(View.GONE);
		mBtnRepay.setVisibility(View.GONE);
		mBtnUpdatePayment.setVisibility(View.GONE);
		mTxtvCancelHint.setVisibility(View.GONE);
		txtv_pay_info.setVisibility(View.VISIBLE);
		// For example, mFee "9.99" displays as "$9.99".
		mTxtvFee.setText("$" + mFee);
		parseDidNumber(mNumber, mIso3);
		
		txtv_your_tallerex_number_title.setText(String.format(getMainActivity().getString(R.string.subscribtion_your_tallerex_number_title_one), mCountry));
		
		try {

			// If no package matches mPackId, pack stays null on the first run and pack.getStatus()
			// throws. The catch then leaves every action button hidden. On a later run, a missing
			// match keeps the previously found package.
			for (Package p : getMainActivity().getUserInfo().getPackages()) {
				if(p.getPackageRegistrationID().equals(mPackId)) {
					pack = p;
					break;
				}
			}
			
			if(pack.getStatus().equalsIgnoreCase("Enable")) {
				// unsubscribe sends mExpireDate as the final date, so equal dates mean the package
				// stops at its current expiration.
				if(pack.getFinalDate().equals(pack.getExpirationDate())) {
					mBtnResubs.setVisibility(View.VISIBLE);
					mTxtvCancelHint.setText(String.format(getMainActivity().getString(R.string.canceled_hint_text), DateUtils.convertFromUsaFromat(pack.getExpirationDate(), getActivity())));
					mTxtvCancelHint.setVisibility(View.VISIBLE);
					txtv_pay_info.setVisibility(View.INVISIBLE);
				}else {
					mBtnUnSubscribe.setVisibility(View.VISIBLE);
					// The dates use the month/day/year layout, as in restoreSubscription's
					// "12/31/9999", so index 1 is the day of month; for that string it is "31". A
					// date without a "/" throws, and the catch skips the rest.
					String[] sD = pack.getExpirationDate().split("/");
					String dt = ""+sD[1];
					txtv_pay_info.setText(String.format(getMainActivity().getString(R.string.subsc_charg_date), dt));
				}
			}else {
				mBtnUnSubscribe.setVisibility(View.VISIBLE);
				String paymId = getMainActivity().getUserInfo().getPaymentMethod();
				// Retry is offered only for a payment method that is non-null, non-empty and not
				// the literal text "null".
				if(paymId != null && !paymId.equals("") && !paymId.equals("null")) mBtnRepay.setVisibility(View.VISIBLE);
				mBtnUpdatePayment.setVisibility(View.VISIBLE);
				txtv_pay_info.setText(R.string.payment_unsuccessful);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Parsing runs on a background thread, with the ISO3 code first converted to the two-letter
	 * region that the library's parse expects. On the UI thread a parsed number is shown as
	 * "(+countrycode) nationalnumber". For example, country code 44 and national number 2071234567
	 * give "(+44) 2071234567". If parsing fails, the raw number string is shown unchanged.
	 */
	private void parseDidNumber(final String _number, final String _iso3) {
		new AsyncTask<Void, Void, Phonenumber.PhoneNumber>() {
			
			protected Phonenumber.PhoneNumber doInBackground(Void... params) {
				
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber numberProto = null;
				
				try {
					numberProto = phoneUtil.parse(_number, App.iso3TOiso2(_iso3));
				} catch (NumberParseException e) {
					e.printStackTrace();
				}
				
				return numberProto;
			};

			@Override
			protected void onPostExecute(Phonenumber.PhoneNumber result) {
				super.onPostExecute(result);
				String textStr = null;
				if(result != null) {

					// The library keeps the national number as a long, so any leading zero of the
					// national form is lost in this text.
					StringBuilder newNumber = new StringBuilder(result.getNationalNumber() + "");
					textStr = "("+"+" + result.getCountryCode() + ")" + " " + newNumber.toString();
					
					txtv_your_tallerex_number.setText(textStr);
				} else {
					txtv_your_tallerex_number.setText(_number);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		
		// Each button only opens its confirmation dialog, or returns for back; the network work
		// starts from the dialog's positive button.
		switch (v.getId()) {
		case R.id.btn_unsubs:
			unsubscribeAlert();
			break;
		case R.id.back_view:
			getMainActivity().popFragments();
			break;
		case R.id.btn_re_subs:
			restoreAlert();
			break;
		case R.id.btn_update_payment:
			selectPayMethodAlert();
			break;
		case R.id.btn_retry_payment:
			payForExistingAlert();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The connection is checked again here because time passes while the dialog is open. When
	 * offline it only logs and returns, with no message. The package's final date is set to its
	 * current expiration. The progress dialog stays up through the follow-up
	 * updateUserInfo(false), which hides it.
	 */
	private void unsubscribe() {
		boolean isOnline = getMainActivity().checkConnection();
		TallerexLogger.log("Subscription", "Api", "Internet connection: " + isOnline + " Before SetPackageFinalDate");
		if(!isOnline) return;
		getMainActivity().showProgress(R.string.alert_loading);
		getMainActivity().getApiClient().unsubscribe(mPackId, mExpireDate, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int code, String content) {
				super.onSuccess(code, content);
				TallerexLogger.log(null, "Api", " Response success: SetPackageFinalDate; response: " + content);
				//Refresh user info
				updateUserInfo(false);
			}
			
			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				TallerexLogger.log(null, "Api", " Response fail: SetPackageFinalDate; response: " + content);
				getMainActivity().hideProgress();
				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void unsubscribeSuccessAlert() {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			// Formats the finish message with the expiration date converted for display.
			b.setMessage(String.format(getMainActivity().getString(R.string.alert_unsubs_finish),DateUtils.convertFromUsaFromat(mExpireDate, getActivity())));
			b.setCancelable(false);
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// updateUserInfo replaces the user info before this dialog appears, so
					// rerunning initGui shows the package in its new, cancelled state.
					initGui();
				}
			});
			b.show();
		} catch (Exception e) {
		}
	}

	private void unsubscribeAlert() {
		// When offline, the main activity's offline alert replaces the confirmation.
		if(getMainActivity().checkConnection()) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			b.setMessage(R.string.alert_unsubs_content);
			b.setCancelable(false);
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The same custom event name is logged for unsubscribe and for restore.
					TallerexFacebookLogger.fbLogCustom("editNumberSubscribtion", null);
					unsubscribe();
				}
			});
			b.setNegativeButton(R.string.no, null);
			b.show();
		} catch (Exception e) {
			
		}
		}else {
			getMainActivity().showOfflineActionAlert();
		}
	}
	
	private void restoreSubscription() {
		boolean isOnline = getMainActivity().checkConnection();
		TallerexLogger.log("Subscription", "Api", "Internet connection: " + isOnline + " Before SetPackageFinalDate");
		if(!isOnline) return;
		getMainActivity().showProgress(R.string.alert_loading);
		// Uses the same final-date endpoint with "12/31/9999". That makes the final date differ
		// from the expiration date, so initGui puts the package back in the active branch. Success
		// leads to updateUserInfo(true).
		getMainActivity().getApiClient().unsubscribe(mPackId, "12/31/9999", new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int code, String content) {
				super.onSuccess(code, content);
				TallerexLogger.log("Subscription", "Api", " Response success: SetPackageFinalDate; response: " + content);
				//Refresh user info
				updateUserInfo(true);
			}
			
			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				TallerexLogger.log("Subscription", "Api", " Response fail: SetPackageFinalDate; response: " + content);
				getMainActivity().hideProgress();
				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Refetches the user by the username saved in Prefs. The response is parsed, saved and set on
	 * the main activity off the UI thread. The progress is then hidden and the matching success
	 * dialog is shown back on the UI thread. If parsing returns null, the old user info stays in
	 * place, but the success dialog is still shown.
	 */
	private void updateUserInfo(final boolean _isRestore) {
		TallerexLogger.log("Subscription", "Api", "Internet connection: " + NetUtils.isNetworkAvailable(getMainActivity()) + " Before GetUserByUserName");
		String username = Prefs.getString("PREFS_USER_NAME");
		getMainActivity().getApiClient().getUserInfo(username, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final int code, final String content) {
				super.onSuccess(code, content);
				TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + content);
				new Thread(new Runnable() {
					@Override
					public void run() {

						UserInfo ui = ObjParser.parseUserInfo(content);
						if(ui != null) {
							ui.saveFullInfo(true);
							getMainActivity().setUserInfo(ui);
						}
						
						// Dialogs and progress changes must run on the UI thread, not on the
						// parsing thread.
						getMainActivity().runOnUiThread(new Runnable() {
							public void run() {
								getMainActivity().hideProgress();
								if(_isRestore) {
									restoreSuccessAlert();
								} else {
									unsubscribeSuccessAlert();
								}
							}
						});
					}
				}).start();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log(null, "Api", "GetUserByUserName Response fail: " + content);
				// A failed refetch hides the progress left by the final-date call. No success
				// dialog follows, so the screen keeps its old state.
				getMainActivity().hideProgress();
				Toast.makeText(getMainActivity(), R.string.error_server, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void restoreSuccessAlert() {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			b.setMessage(R.string.alert_subs_continue_finish);
			b.setCancelable(false);
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// As after unsubscribe, this redraws from the refreshed user info.
					initGui();
				}
			});
			b.show();
		} catch (Exception e) {
		}
	}
	
	private void restoreAlert() {
		if(getMainActivity().checkConnection()) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			b.setMessage(R.string.alert_subs_continue);
			b.setCancelable(false);
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TallerexFacebookLogger.fbLogCustom("editNumberSubscribtion", null);
					restoreSubscription();
				}
			});
			b.setNegativeButton(R.string.no, null);
			b.show();
		} catch (Exception e) {
			
		}
		}else {
			getMainActivity().showOfflineActionAlert();
		}
	}
	
	/**
	 * The negative button chooses credit card and the positive button chooses PayPal. Both open
	 * ChangePaymentWebFragment for this package, passing true as its second argument.
	 */
	private void selectPayMethodAlert() {
		if(getMainActivity().checkConnection()) {
		try {
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			b.setMessage(R.string.select_pay_method_alert);
			b.setNegativeButton(R.string.method_credit_card, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					getMainActivity().pushFragments(ChangePaymentWebFragment.createInstanse(ChangePaymentWebFragment.PAY_METHID_CARD, true, mPackId), true, true);
				}
			});
			b.setPositiveButton(R.string.method_paypal, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					getMainActivity().pushFragments(ChangePaymentWebFragment.createInstanse(ChangePaymentWebFragment.PAY_METHID_PAYPAL, true, mPackId), true, true);
				}
			});
			b.show();
		} catch (Exception e) {
			
		}
		}else {
			getMainActivity().showOfflineActionAlert();
		}
	}
	
	/**
	 * The message describes the stored payment method. The card constant selects the card wording,
	 * and any other value gets the PayPal wording. A null payment method throws, so no dialog is
	 * shown.
	 */
	private void payForExistingAlert() {
		try {
			
			String pMethod = getMainActivity().getUserInfo().getPaymentMethod();
			String pDetails = getMainActivity().getUserInfo().getPaymentMethodDetails();
			String paymText = "";
			if(pMethod.equals(ChangePaymentWebFragment.PAY_METHID_CARD)) {
				paymText = String.format(getMainActivity().getString(R.string.payment_method_details_card), pDetails);
			}else {
				paymText = String.format(getMainActivity().getString(R.string.payment_method_details_paypal), pDetails);
			}
			
			AlertDialog.Builder b = new AlertDialog.Builder(getMainActivity());
			// paymText is appended after the alert text, and the combined string is then formatted
			// with mFee.
			b.setMessage(String.format(getMainActivity().getString(R.string.alert_pay_for_existing) + " " +  paymText, mFee));
			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getMainActivity().showProgress(R.string.alert_long_action);
					// Uses the package found by the last initGui run, whose ID matches mPackId.
					getMainActivity().getApiClient().payForExistingPackage(pack.getPackageRegistrationID(), 
							getMainActivity().getUserInfo().getUserName(), new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int code, String content) {
									super.onSuccess(code, content);
									// Only sets the refresh flag in Prefs; this screen neither
									// refetches user info nor reruns initGui before popping
									// itself.
									Prefs.save("PREFS_NEED_REFRESH_PACKAGES", true);
									getMainActivity().hideProgress();
									
									getMainActivity().popFragments();//Pop itself
								}
								
								@Override
								public void onFailure(Throwable e, String response) {
									super.onFailure(e, response);
									getMainActivity().hideProgress();
									getMainActivity().showFailAlert(null);
								}
							});
				}
			});
			
			b.setNegativeButton(R.string.no, null);
			
			b.show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_sub);
	}
}
