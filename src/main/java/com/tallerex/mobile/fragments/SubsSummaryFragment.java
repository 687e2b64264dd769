/*
 * Shows the pending subscription (the local SubscriptionItem row with status=0) as three partly
 * bold title lines, then lets the user pay for it. With a stored payment method, the single
 * subscribe button opens a confirmation dialog that leads to payment(). Without one, the card and
 * PayPal buttons can first send a promo code through updateUser, and payment() runs once that
 * request finishes. payment() registers the package: "InProcess" hands off to
 * PaySubscriptionFragment, while "Enable" refreshes the user info and shows the success dialog.
 * The progress dialog and the enabled state of the card and PayPal buttons are shared across these
 * asynchronous steps.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class SubsSummaryFragment extends SecondaryFragment implements View.OnClickListener {

	private Button mBtnUpdatePayment;
	private Button mBtnSubscribePaypal;
	private Button mBtnSubscribeCard;
	private Button mBtnSubscribe;
	private TextView mTxtvTitle1;
	private TextView mTxtvTitle2;
	private TextView mTxtvTitle3;
	/**
	 * Read once in onCreateView; the title setters, payment() and the subscribe button all read
	 * its fee, phone, product and location fields.
	 */
	private SubscriptionItem mSubscriptionItem;
	private View mViewCard;
	private View mViewPayPal;
	private View mTxtvSelectHint;
	private EditText mEdtxPromo;
	private View mViewPromo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_subscr_summary, null);

		mTxtvTitle1 = (TextView) mRootElement.findViewById(R.id.txtv_title_1);
		mTxtvTitle2 = (TextView) mRootElement.findViewById(R.id.txtv_title_2);
		mTxtvTitle3 = (TextView) mRootElement.findViewById(R.id.txtv_title_3);
		
		mTxtvSelectHint = mRootElement.findViewById(R.id.txtv_select_card_det);
		mViewPromo = mRootElement.findViewById(R.id.promo_container);
		mEdtxPromo = (EditText) mRootElement.findViewById(R.id.edtx_promo);
		
		mBtnSubscribeCard = (Button) mRootElement
				.findViewById(R.id.btn_payment_card);
		mBtnUpdatePayment = (Button) mRootElement
				.findViewById(R.id.btn_change_payment);
		mBtnSubscribePaypal = (Button) mRootElement.findViewById(R.id.btn_paypal);
		mViewPayPal = mRootElement.findViewById(R.id.view_paypal);
		mViewCard = mRootElement.findViewById(R.id.view_card);
		mBtnSubscribe = (Button) mRootElement.findViewById(R.id.btn_subscribe);

		mBtnSubscribe.setOnClickListener(this);
		mBtnSubscribePaypal.setOnClickListener(this);
		mBtnSubscribeCard.setOnClickListener(this);
		mBtnUpdatePayment.setOnClickListener(this);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

		Typeface gotic3 = getMainActivity().getGotic3RegTypeFace();

		mTxtvTitle1.setTypeface(gotic3);
		mTxtvTitle2.setTypeface(gotic3);
		mTxtvTitle3.setTypeface(gotic3);
		mBtnUpdatePayment.setTypeface(gotic3);
		mBtnSubscribeCard.setTypeface(gotic3);
		mBtnSubscribePaypal.setTypeface(gotic3);
		mBtnSubscribe.setTypeface(gotic3);
		mEdtxPromo.setTypeface(gotic3);

		// fetchSingle returns one row with status=0, or null when there is none; in that case no
		// title setter runs and the titles keep their layout text.
		mSubscriptionItem = Select.from(SubscriptionItem.class)
				.where("status=0").fetchSingle();
		if (mSubscriptionItem != null) {
			
			// The flag is a string compared case-insensitively with "true". When it is true, the
			// title names the state, or the city if the state name is empty; an exception raised
			// by this fallback is swallowed.
			if (mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
				String title = mSubscriptionItem.getStateName();
				try {
					if (title.equals("")) {
						title = mSubscriptionItem.getCityName();
					}
				} catch (Exception err) {
					
				}
				setTextToTitle1(title);
			} else {
				setTextToTitle1_1();
			}
			
			setTextToTitle2();
			setTextToTitle3();
		}
		// A null or empty payment method, or the literal text "null", all count as having no
		// stored method.
		String payMethod = getMainActivity().getUserInfo().getPaymentMethod();
		// No stored method: hide the one-tap subscribe button and show the card and PayPal choices
		// with the promo field. The change-payment button is INVISIBLE rather than GONE, so it
		// still takes up its layout space.
		if (payMethod == null || payMethod.equals("") || payMethod.equals("null")) {
			mBtnSubscribe.setVisibility(View.GONE);
			
			mViewPayPal.setVisibility(View.VISIBLE);
			mViewCard.setVisibility(View.VISIBLE);
			mTxtvSelectHint.setVisibility(View.VISIBLE);
			mBtnUpdatePayment.setVisibility(View.INVISIBLE);
			mViewPromo.setVisibility(View.VISIBLE);
		} else {
			mBtnSubscribe.setVisibility(View.VISIBLE);
			mViewPayPal.setVisibility(View.GONE);
			mViewCard.setVisibility(View.GONE);
			mTxtvSelectHint.setVisibility(View.GONE);
			mBtnUpdatePayment.setVisibility(View.VISIBLE);
			mViewPromo.setVisibility(View.GONE);
		}

		getMainActivity().getAnaliticsManager().trackEvent(
				"Subscription: Summary");

		return mRootElement;
	}

	private void setTextToTitle3() {
		// Bolds the fee inside the formatted template. For example, fee 9.99 becomes "$9.99"; with
		// the text "Monthly fee: $9.99" that gives start1=13 and end1=18. If the fee is not found,
		// indexOf returns -1, setSpan throws, and the text is shown unstyled.
		String fee = "$" + mSubscriptionItem.getFee();
		String wBold = String.format(
				getMainActivity().getString(R.string.subs_summary_title_3),fee);
		SpannableString spannableString = new SpannableString(wBold);
		int start1 = wBold.indexOf(fee);
		int end1 = fee.length() + start1;

		try {
			spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, start1,
					0);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start1, end1,
					0);
		} catch (Exception err) {
		}
		mTxtvTitle3.setText(spannableString);
	}

	private void setTextToTitle2() {
		String wBold = String.format(
				getMainActivity().getString(R.string.subs_summary_title_2),
				mSubscriptionItem.getOriginal_my_phone());
		SpannableString spannableString = new SpannableString(wBold);
		// Same pattern as setTextToTitle3: the first occurrence of the phone text in the formatted
		// string is made bold, and the text before it is normal.
		int start1 = wBold.indexOf(mSubscriptionItem.getOriginal_my_phone());
		int end1 = mSubscriptionItem.getOriginal_my_phone().length() + start1;

		try {
			spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, start1,
					0);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start1, end1,
					0);
		} catch (Exception err) {
		}
		mTxtvTitle2.setText(spannableString);
	}

	
	private void setTextToTitle1_1() {
		String wBold = String.format(String.format(
				getMainActivity().getString(R.string.subs_summary_title_1_1),
				mSubscriptionItem.getCountryFullName()));
		SpannableString spannableString = new SpannableString(wBold);
		// Bolds the country name; if it can't be found, the swallowed exception leaves the title
		// unstyled.
		int start1 = wBold.indexOf(mSubscriptionItem.getCountryFullName());
		int end1 = mSubscriptionItem.getCountryFullName().length() + start1;

		try {
			spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, start1,
					0);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), start1, end1,
					0);
		} catch (Exception err) {
		}

		mTxtvTitle1.setText(spannableString);
	}
	
	/**
	 * Bolds both the city and the country in one template. The country's position must be found
	 * separately, because indexOf can hit the city first when one name contains the other.
	 */
	private void setTextToTitle1(String city) {
		// txtv_title_1
		String wBold = String.format(
				getMainActivity().getString(R.string.subs_summary_title_1),
				city, mSubscriptionItem.getCountryFullName());
		SpannableString spannableString = new SpannableString(wBold);
		int start = wBold.indexOf(city);
		int end = city.length() + start;

		int start1 = wBold.indexOf(mSubscriptionItem.getCountryFullName());
		int end1 = mSubscriptionItem.getCountryFullName().length() + start1;

		spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, start, 0);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
		try {
			// Normal case: the city ends before the country starts, so the gap between them is
			// normal text and the country is bold if it is non-empty.
			if (end < start1) {
				spannableString.setSpan(new StyleSpan(Typeface.NORMAL), end,
						start1, 0);
				if (start1 < end1) {
					spannableString.setSpan(new StyleSpan(Typeface.BOLD),
							start1, end1, 0);
				}
			} else {
				// The country was found at or before the end of the city, so only the two
				// characters after the city are marked normal.
				spannableString.setSpan(new StyleSpan(Typeface.NORMAL), end,
						end + 2, 0);
				// Example: city "Panama City" and country "Panama" in a text like "Panama City,
				// Panama" give start == start1 == 0. Formatting with "####" in the country slot
				// places the marker at 13, so the bold span covers 13 to 19.
				if (start == start1) {
					// country name is contained in the city name; locate it via a placeholder
					String xXx = "####";
					int start2 = String.format(
							getMainActivity().getString(
									R.string.subs_summary_title_1), city, xXx)
							.indexOf(xXx);
					int end2 = mSubscriptionItem.getCountryFullName().length()
							+ start2;
					spannableString.setSpan(new StyleSpan(Typeface.BOLD),
							start2, end2, 0);
				}
			}
		} catch (Exception err) {
		}

		mTxtvTitle1.setText(spannableString);
	}

	/**
	 * The second argument is formatted into the confirmation text; the subscribe button passes the
	 * fee here. Any method other than the card constant gets the PayPal details wording. The
	 * dialog can't be cancelled, so the user must choose Yes, which pays, or No, which goes home.
	 * If building the dialog throws, nothing is shown.
	 */
	private void paymentAlert(final String _payMethod, final String phone) {
		try {
			String details = getMainActivity().getUserInfo()
					.getPaymentMethodDetails();
			String payDetails;
			if (_payMethod.equals(ChangePaymentWebFragment.PAY_METHID_CARD)) {
				payDetails = String
						.format(getMainActivity().getString(
								R.string.payment_method_details_card), details);
			} else {
				payDetails = String.format(getMainActivity().getString(
						R.string.payment_method_details_paypal), details);
			}

			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					getMainActivity());
			String message = getMainActivity().getString(
					R.string.alert_subs_do_you_want_to_subs)
					+ " " + payDetails;
			
			builder.setMessage(String.format(message, phone));
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							payment(_payMethod);
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getMainActivity().home();
						}
					});

			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception err) {
		}

	}

	/**
	 * Offline, this only re-enables the card and PayPal buttons and returns, so the user can
	 * retry.
	 */
	private void payment(final String _payMethod) {
		boolean isNetConnected = getMainActivity().checkConnection();
		TallerexLogger.log("Subscription: Summary",
				"Api", "Internet connection: " + isNetConnected
						+ " Before RegisterToPackageSubscription");
		if (!isNetConnected) {
			enablePayBtns(true);
			return;
		}
		getMainActivity()
				.getAnaliticsManager()
				.trackEvent(
						"Subscription: Selected Credit Option",
						mSubscriptionItem.getFee() + "", "");
		String username = getMainActivity().getUserInfo().getUserName();
		String productID = mSubscriptionItem.getProductID();
		// Subscriptions with sublocations send the ID form of the country code; the others send
		// the plain code.
		String countryCode = mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true") ? mSubscriptionItem
				.getTallerexCountryCodeID() : mSubscriptionItem.getTallerexCountryCode(); 
		String stateCodeID = Prefs.getString("PREFS_TEMP_ISO");
		// Every "+" is removed from the phone before it is sent.
		String myPhone = mSubscriptionItem.getOriginal_my_phone().replace("+",
				"");

		// Each response branch hides this progress dialog, except "Enable": there updateUserInfo
		// keeps it showing until the user info is back.
		getMainActivity().showProgress(R.string.alert_proccessing);
		getMainActivity().getApiClient().registerPacakge(username, productID,
				myPhone, countryCode, stateCodeID, false, null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String response) {
						super.onSuccess(statusCode, response);
						TallerexLogger
								.log("Subscription: Summary",
										"Api",
										"RegisterToPackageSubscription Response success: "
												+ response);
						enablePayBtns(true);
						try {
							// A missing key or unparsable body throws, and that case lands in the
							// generic server-error alert below.
							JSONObject json = new JSONObject(response);
							String status = json.getString("PackageStatus");
							String packId = json
									.getString("PacakgeRegistrationId");
							if (status.equalsIgnoreCase("InProcess")) {
								getMainActivity().hideProgress();
								purchaseInProcess(packId, _payMethod);
							} else if (status.equalsIgnoreCase("Enable")) {
								updateUserInfo(packId);
							} else {
								getMainActivity().hideProgress();
								App.alertErrorContactUsNumber(
										getMainActivity(),
										getMainActivity().getString(
												R.string.error_server));
							}
						} catch (Exception err) {
							getMainActivity().hideProgress();
							App.alertErrorContactUsNumber(getMainActivity(),
									getMainActivity().getString(
											R.string.error_server));

						}
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);

						TallerexLogger
								.log("Subscription: Summary",
										"Api",
										"RegisterToPackageSubscription Response fail: "
												+ errorResponse);
						getMainActivity().hideProgress();
						enablePayBtns(true);
						try {
							// ErrorCode 35 gets a titled dialog whose button returns home. Any
							// other code shows the server's Description text, and a body that
							// can't be parsed shows the generic server error.
							JSONObject json = new JSONObject(errorResponse);
							int errorCode = json.getInt("ErrorCode");
							if (errorCode == 35) {
								App.alertErrorContactUsNumber(getMainActivity(),
										getMainActivity().getString(
												R.string.alert_message_no_number_in_location),
										getMainActivity().getString(
												R.string.alert_title_no_number_in_location),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												getMainActivity().home();
											}
										});
							} else {
								showError(json.getString("Description"));
							}
						} catch (Exception err) {
							App.alertErrorContactUsNumber(
									getMainActivity(),
									getMainActivity().getString(
											R.string.error_server));
						}
					}
				});
	}

	/**
	 * The listener is empty, so the button only closes the dialog.
	 */
	private void showError(String message) {
		
		App.alertErrorContactUsNumber(getMainActivity(), message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
	}

	/**
	 * The dialog can't be cancelled. Its OK button records the new package and then closes this
	 * screen.
	 */
	private void purchaseSuccess(final String didNumber, final String _packId) {
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					getMainActivity());
			builder.setMessage(String.format(getMainActivity().getString(
					R.string.alert_subs_success_content), didNumber));
			builder.setTitle(R.string.alert_subs_success);
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Order matters: the current active package ID is copied into
							// PREFS_PREF_PACKAGE before being overwritten with the new one.
							// Reversing these two saves would copy the new ID into both keys.
							Prefs.save("PREFS_PREF_PACKAGE",
									Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
							Prefs.save("PREFS_ACTIVE_PACKAGE_ID",
									_packId);

							getMainActivity().setActivePack(null);

							getMainActivity().popFragments();

						}
					});

			android.app.AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception err) {

		}

	}

	/**
	 * The connection check here is only logged; the user request is sent either way. The user name
	 * comes from Prefs, not from the in-memory UserInfo.
	 */
	private void updateUserInfo(final String _packId) {
		boolean isNetConnected = NetUtils.isNetworkAvailable(getMainActivity());
		TallerexLogger.log("Subscription: Summary",
				"Api", "Internet connection: " + isNetConnected
						+ " Before GetUserByUserName");
		String userName = Prefs.getString("PREFS_USER_NAME");
		getMainActivity().getApiClient().getUserInfo(userName,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, final String response) {
						super.onSuccess(statusCode, response);
						TallerexLogger.log(null, "Api",
								"GetUserByUserName Response success: "
										+ response);
						// Parsing and saving run on a worker thread, and the dialogs are shown
						// back on the UI thread. info may be null when parsing fails, and then no
						// UserInfo is saved or set.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final UserInfo info = ObjParser
										.parseUserInfo(response);
								if (info != null) {
									info.saveFullInfo(true);
									getMainActivity().setUserInfo(info);
								}
								getMainActivity().runOnUiThread(
										new Runnable() {

											@Override
											public void run() {
												//hide progress
												getMainActivity()
														.hideProgress();
												String myDID = UserInfo
														.getDidNumber(info,
																_packId);
												// A DID number found for the new package ID means
												// success; no number shows the generic failure
												// alert.
												if (myDID != null) {
													purchaseSuccess(myDID,
															_packId);
												} else {
													getMainActivity()
															.hideProgress();
													getMainActivity()
															.showFailAlert(null);
												}
											}
										});
							}
						}).start();
					}

					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						TallerexLogger.log(null, "Api",
								"GetUserByUserName Response fail: "
										+ errorResponse);
						//hide progress
						getMainActivity().hideProgress();
						getMainActivity().showFailAlert(null);
					}
				});
	}

	/**
	 * The server still needs the payment to be completed, so the registration ID and method are
	 * handed to PaySubscriptionFragment.
	 */
	private void purchaseInProcess(String registrationId, String payMethod) {
		getMainActivity().pushFragments(
				PaySubscriptionFragment.createInstanse(registrationId,
						payMethod), true, true);
	}

	/**
	 * The negative button opens the card flow, the neutral button opens the PayPal flow, and the
	 * positive button has no listener, so it only dismisses.
	 */
	private void selectPayMethodAlert() {
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					getMainActivity());
			builder.setMessage(R.string.select_pay_method_alert);

			builder.setNegativeButton(R.string.method_credit_card,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getMainActivity().pushFragments(
									ChangePaymentWebFragment.createInstanse(
											ChangePaymentWebFragment.PAY_METHID_CARD,
											false, ""), true, true);
						}
					});
			builder.setNeutralButton(R.string.method_paypal,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getMainActivity().pushFragments(
									ChangePaymentWebFragment.createInstanse(
											ChangePaymentWebFragment.PAY_METHID_PAYPAL,
											false, ""), true, true);
						}
					});

			builder.setPositiveButton(R.string.cancel_lower, null);
			android.app.AlertDialog alert = builder.create();
			alert.show();

		} catch (Exception err) {

		}
	}

	/**
	 * Returns true when the caller must not call payment(): either the device is offline, or a
	 * promo request was started whose callback calls payment() itself. Returns false for an empty
	 * promo field, so the caller pays directly.
	 */
	private boolean checkPromo(final String _payMethod) {
		boolean isNetConnected = NetUtils.isNetworkAvailable(getMainActivity());
		TallerexLogger.log("Subscription: Summary",
				"Api", 
				"Internet connection: " + isNetConnected
						+ " Before UpdateUser");

		if (!isNetConnected) {
			return true;
		} else {
			String promo = mEdtxPromo.getText().toString();
			if (!promo.equals("")) {
				getMainActivity().showProgress(R.string.alert_loading);
				getMainActivity().getApiClient().updateUser("Subscription: Summary", getMainActivity().getUserInfo().getAccountId(), promo, new AsyncHttpResponseHandler(){
					
					@Override
					public void onSuccess(int statusCode, String response) {
						super.onSuccess(statusCode, response);
						TallerexLogger.log("Subscription: Summary","Api", 
								"UpdateUser Response success: "+ response);
						
						// Payment goes ahead whether the promo update succeeds or fails; only the
						// log line differs.
						payment(_payMethod);
					}
					
					
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						super.onFailure(e, errorResponse);
						TallerexLogger.log("Subscription: Summary","Api", 
								"UpdateUser Response fail: "+ errorResponse);
						
						payment(_payMethod);
					}
				});
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Only the card and PayPal buttons are toggled; the subscribe button is left alone.
	 */
	private void enablePayBtns(boolean _enabled) {
		mBtnSubscribeCard.setEnabled(_enabled);
		mBtnSubscribePaypal.setEnabled(_enabled);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().popFragments();
			break;

		case R.id.btn_subscribe: {
			// payment method is already defined - show confirmation and buy
			String payMethod = getMainActivity().getUserInfo()
					.getPaymentMethod();
			// The fee, not a phone number, is the value formatted into the confirmation text.
			paymentAlert(payMethod, mSubscriptionItem.getFee()+"");
			break;
		}

		case R.id.btn_payment_card:
			// payment by card
			enablePayBtns(false);
			if (checkPromo("CreditGuard")) {
				enablePayBtns(true);
			}else{
				payment("CreditGuard");
			}
			break;
		case R.id.btn_paypal:
			// payment by paypal
			enablePayBtns(false);
			if (checkPromo("PayPal")) {
				enablePayBtns(true);
			}else{
				payment("PayPal");
			}
			break;
		case R.id.btn_change_payment:
			// choose a new payment method
			boolean isNetConnected = getMainActivity().checkConnection();
			TallerexLogger.log("Subscription: Summary",
					"Api",
					"Internet connection: " + isNetConnected
							+ " Before change payment");
			if (!isNetConnected) {
				return;
			}
			selectPayMethodAlert();
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_subs_summary);
	}
}
