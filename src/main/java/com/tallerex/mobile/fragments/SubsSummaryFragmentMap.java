/*
 * Shows the summary of a pending subscription and runs its purchase. onCreateView loads the stored
 * subscription item and picks the payment controls from the user's saved payment method. A click
 * on a pay button may first send a promo code, then calls payment, which registers the package
 * with the server. Depending on the server's status, the flow hands off to the activity as
 * in-process, or refreshes user info to find the new number and confirm success. Every step goes
 * through the hosting BuyNumberActivity, and async callbacks re-check that it is still attached
 * before touching the UI.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.BuyNumberActivity;
import com.tallerex.mobile.data.ApiClient;
import com.tallerex.mobile.data.ObjParser;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.SubscriptionItem;
import com.tallerex.mobile.data.models.userinfo.UserInfo;
import com.tallerex.mobile.interfaces.BackAware;
import com.tallerex.mobile.utils.NetUtils;

import org.json.JSONObject;

public class SubsSummaryFragmentMap extends Fragment implements View.OnClickListener, BackAware {

	private View mRootElement;
	private TextView mTxtvTitle1, mTxtvTitle2, mTxtvTitle3;
	private Button mBtnSubscribe, mBtnSubscribeCard, mBtnUpdatePayment, mBtnSubscribePaypal;
	private EditText mEdtxPromo;
	/**
	 * Loaded once in onCreateView from the local table. It can be null when no row matches, and
	 * the payment and click paths read it without a null check.
	 */
	private SubscriptionItem mSubscriptionItem;
	private View mTxtvSelectHint, mViewPromo, mViewPayPal, mViewCard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout params are not applied from the
		// container.
		mRootElement = inflater.inflate(R.layout.frgm_subscr_summary, null);

		mTxtvTitle1 = (TextView) mRootElement.findViewById(R.id.txtv_title_1);
		mTxtvTitle2 = (TextView) mRootElement.findViewById(R.id.txtv_title_2);
		mTxtvTitle3 = (TextView) mRootElement.findViewById(R.id.txtv_title_3);
		mTxtvSelectHint = mRootElement.findViewById(R.id.txtv_select_card_det);
		mViewPromo = mRootElement.findViewById(R.id.promo_container);

		mEdtxPromo = (EditText) mRootElement.findViewById(R.id.edtx_promo);
		mBtnSubscribeCard = (Button) mRootElement.findViewById(R.id.btn_payment_card);
		mBtnUpdatePayment = (Button) mRootElement.findViewById(R.id.btn_change_payment);
		mBtnSubscribePaypal = (Button) mRootElement.findViewById(R.id.btn_paypal);

		mViewPayPal = mRootElement.findViewById(R.id.view_paypal);
		mViewCard = mRootElement.findViewById(R.id.view_card);

		mBtnSubscribe = (Button) mRootElement.findViewById(R.id.btn_subscribe);
		mBtnSubscribe.setOnClickListener(this);
		mBtnSubscribePaypal.setOnClickListener(this);
		mBtnSubscribeCard.setOnClickListener(this);
		mBtnUpdatePayment.setOnClickListener(this);
		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

		// Takes the single row whose status is 0, which is the subscription being bought here.
		mSubscriptionItem = Select.from(SubscriptionItem.class).where("status=0").fetchSingle();
		if (mSubscriptionItem != null) {
			// Items with sublocations name an area first, using the state or else the city; other
			// items get the country-only title.
			if (mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true")) {
				String txt = mSubscriptionItem.getStateName();
				try {
					// An empty state name falls back to the city name; any exception here is
					// swallowed and txt keeps its value.
					if (txt.equals(""))
						txt = mSubscriptionItem.getCityName();
				} catch (Exception e) {
				}

				setTextToTitle1(txt);
			} else {
				setTextToTitle1_1();
			}
			setTextToTitle2();
			setTextToTitle3();
		}

		String payment = getBuyNumberActivity().getUserInfo().getPaymentMethod();
		// The absence of a saved method can show up as null, an empty string or the literal text
		// "null"; all three count as no method.
		if (payment != null && !payment.equals("") && !payment.equals("null")) {

			// With a saved method, the user just confirms through the subscribe button and can
			// change the method; the promo field is hidden.
			mBtnSubscribe.setVisibility(View.VISIBLE);
			mViewPayPal.setVisibility(View.GONE);
			mViewCard.setVisibility(View.GONE);
			mTxtvSelectHint.setVisibility(View.GONE);
			mBtnUpdatePayment.setVisibility(View.VISIBLE);
			mViewPromo.setVisibility(View.GONE);

		} else {

			// Without a saved method, the card and PayPal buttons plus the promo field are shown
			// instead of the single subscribe button.
			mBtnSubscribe.setVisibility(View.GONE);
			mTxtvSelectHint.setVisibility(View.VISIBLE);
			mViewPayPal.setVisibility(View.VISIBLE);
			mViewCard.setVisibility(View.VISIBLE);
			mBtnUpdatePayment.setVisibility(View.INVISIBLE);
			mViewPromo.setVisibility(View.VISIBLE);
		}

		getBuyNumberActivity().getAnaliticsManager().trackEvent("Subscription: Summary");

		return mRootElement;
	}

	@Override
	public void onStop() {
		// Tells the activity this fragment is no longer its current one whenever it stops,
		// including when it is hidden behind another screen.
		getBuyNumberActivity().clearCurrentFragment();

		super.onStop();
	}

	private BuyNumberActivity getBuyNumberActivity() {
		// May return null once the fragment is detached, so callers running after a network reply
		// check it first.
		return (BuyNumberActivity) getActivitySafe();
	}

	private void setTextToTitle3() {
		// With a fee of 9.99 the price text is "$9.99", and only that substring is bolded.
		String price = "$" + mSubscriptionItem.getFee();

		String text = String.format(getBuyNumberActivity().getString(R.string.subs_summary_title_3), price);
		SpannableString spanString = new SpannableString(text);

		// If the price is not found, indexOf gives -1, setSpan throws, and the catch leaves the
		// title as plain unbolded text.
		int subStart = text.indexOf(price);
		int subLengt = subStart + price.length();

		try {
			spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, subStart, 0);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), subStart, subLengt, 0);
		} catch (Exception e) {
		}

		mTxtvTitle3.setText(spanString);
	}

	private void setTextToTitle2() {
		// Same pattern as the price title: the phone number is formatted into the template and
		// then located again to be bolded.
		String text = String.format(getBuyNumberActivity().getString(R.string.subs_summary_title_2), mSubscriptionItem.getOriginal_my_phone());
		SpannableString spanString = new SpannableString(text);

		int subStart = text.indexOf(mSubscriptionItem.getOriginal_my_phone());
		int subLengt = subStart + mSubscriptionItem.getOriginal_my_phone().length();

		try {
			spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, subStart, 0);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), subStart, subLengt, 0);
		} catch (Exception e) {
		}

		mTxtvTitle2.setText(spanString);
	}

	private void setTextToTitle1_1() {
		// The outer format call has no extra arguments, so it only reformats the already formatted
		// text.
		String text = String.format(String.format(getBuyNumberActivity().getString(R.string.subs_summary_title_1_1), mSubscriptionItem.getCountryFullName()));
		SpannableString spanString = new SpannableString(text);

		int subStart = text.indexOf(mSubscriptionItem.getCountryFullName());
		int subLengt = subStart + mSubscriptionItem.getCountryFullName().length();

		try {
			spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, subStart, 0);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), subStart, subLengt, 0);
		} catch (Exception e) {
		}

		mTxtvTitle1.setText(spanString);
	}

	/**
	 * Bolds both the area and the country name in the formatted title; the positions come from
	 * indexOf on the final text, so overlapping names need special handling.
	 */
	private void setTextToTitle1(String area) {

		String text = String.format(getBuyNumberActivity().getString(R.string.subs_summary_title_1), area, mSubscriptionItem.getCountryFullName());
		SpannableString spanString = new SpannableString(text);

		int start1 = text.indexOf(area);
		int end1 = start1 + area.length();
		// indexOf finds the first match, so when the area contains the country name (or starts
		// with it) start2 can fall at or before end1.
		int start2 = text.indexOf(mSubscriptionItem.getCountryFullName());
		int end2 = start2 + mSubscriptionItem.getCountryFullName().length();
		spanString.setSpan(new StyleSpan(Typeface.NORMAL), 0, start1, 0);
		spanString.setSpan(new StyleSpan(Typeface.BOLD), start1, end1, 0);
		try {

			// Normal order: the country appears after the area, so the text between them stays
			// normal and the country is bolded.
			if (end1 < start2) {
				spanString.setSpan(new StyleSpan(Typeface.NORMAL), end1, start2, 0);
				if (start2 < end2)

					spanString.setSpan(new StyleSpan(Typeface.BOLD), start2, end2, 0);
			} else {

				// The country was matched at or before the area; two characters after the area are
				// marked normal.
				spanString.setSpan(new StyleSpan(Typeface.NORMAL), end1, end1 + 2, 0);

				if (start1 == start2) {
					// The country name was found inside the area; locate its real position with a placeholder
					String forStart = String.format(getBuyNumberActivity().getString(R.string.subs_summary_title_1), area, "####");
					// Formatting with the same area keeps all text before the country slot
					// unchanged, so the placeholder's index is where the real country name was
					// inserted.
					int s = forStart.indexOf("####");
					spanString.setSpan(new StyleSpan(Typeface.BOLD), s, s + mSubscriptionItem.getCountryFullName().length(), 0);
				}
			}

		} catch (Exception e) {
		}

		mTxtvTitle1.setText(spanString);
	}

	/**
	 * Asks the user to confirm a charge with the saved method. Yes runs payment; No hides the
	 * progress that the subscribe click showed before calling this method.
	 */
	private void paymentAlert(final String payMethod, String price) {
		try {

			final String cardNumber = getBuyNumberActivity().getUserInfo().getPaymentMethodDetails();
			String card = "";
			// The details line is chosen by method, card text for the card constant and PayPal
			// text for anything else; each is filled with the stored method details.
			if (payMethod.equals(ChangePaymentWebFragment.PAY_METHID_CARD))
				card = String.format(getBuyNumberActivity().getString(R.string.payment_method_details_card), cardNumber);
			else
				card = String.format(getBuyNumberActivity().getString(R.string.payment_method_details_paypal), cardNumber);
			AlertDialog.Builder builder = new AlertDialog.Builder(getBuyNumberActivity());

			String mess = getBuyNumberActivity().getString(R.string.alert_subs_do_you_want_to_subs) + " " + card;

			// The question string is expected to hold the price placeholder; the details appended
			// after it are already formatted.
			mess = String.format(mess, price);
			builder.setMessage(mess);
			// Not cancelable, so the progress overlay is dismissed only through one of the two
			// buttons.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface thisDialog, int which) {
					payment(payMethod);

				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					getBuyNumberActivity().hideDimmedProgress();
					return;

				}
			});

			builder.show();

		} catch (Exception e) {
		}

	}

	/**
	 * Registers the subscription package with the server using the pending item and the signed-in
	 * user, then branches on the reply. On no connection it re-enables the pay buttons and hides
	 * progress without sending anything.
	 */
	private void payment(final String payMethod) {

		boolean isConManger = false;
		if (getBuyNumberActivity() != null)
			isConManger = getBuyNumberActivity().checkConnection();
		TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConManger + " Before RegisterToPackageSubscription");
		if (!isConManger) {
			enablePayBtns(true);
			if (getBuyNumberActivity() != null)
				getBuyNumberActivity().hideDimmedProgress();
			return;
		}

		getBuyNumberActivity().getAnaliticsManager().trackEvent("Subscription: Selected Credit Option", mSubscriptionItem.getFee()+"", "");

		String username = getBuyNumberActivity().getUserInfo().getUserName();
		String packageId = mSubscriptionItem.getProductID();
		// Items with sublocations send the Tallerex country code ID; the rest send the plain
		// country code.
		String tallerexCountry = mSubscriptionItem.getHas_sublocations().equalsIgnoreCase("true") ? mSubscriptionItem.getTallerexCountryCodeID() : mSubscriptionItem.getTallerexCountryCode();
		String isoCountry = Prefs.getString("PREFS_TEMP_ISO");
		// The plus sign is stripped before sending, so "+123" is sent as "123".
		String myPhone = mSubscriptionItem.getOriginal_my_phone().replace("+", "");

		getBuyNumberActivity().showDimmedProgress(R.string.alert_long_action);
		final ApiClient api = getBuyNumberActivity().getApiClient();
		api.registerPacakge(username, packageId, myPhone, tallerexCountry, isoCountry, false, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				// Both callbacks reset the client timeout, so it is restored whether the call
				// succeeds or fails.
				api.resetTimeout();
				TallerexLogger.log("Subscription: Summary", "Api", "RegisterToPackageSubscription Response success: " + content);
				// The response can arrive after the fragment has detached; in that case the UI is
				// left alone.
				if (getBuyNumberActivity() == null)
					return;
				enablePayBtns(true);
				getBuyNumberActivity().hideDimmedProgress();
				try {
					JSONObject jsonObject = new JSONObject(content);
					Log.e("PAYMENT", content);
					String PackageStatus = jsonObject.getString("PackageStatus");
					String ExtPackageId = jsonObject.getString("PacakgeRegistrationId");
					// InProcess hands the registration id to the activity to follow up, Enable
					// means the package is active and the number is fetched through
					// updateUserInfo, and any other status shows a server error.
					if (PackageStatus.equalsIgnoreCase("InProcess")) {
						getBuyNumberActivity().showArrowAndCircle();
						purchaseInProcess(ExtPackageId, payMethod);
					} else if (PackageStatus.equalsIgnoreCase("Enable")) {
						updateUserInfo(ExtPackageId);
					} else {
						getBuyNumberActivity().showArrowAndCircle();
						App.alertErrorContactUsNumber(getBuyNumberActivity(), getBuyNumberActivity().getString(R.string.error_server));
					}

				} catch (Exception e) {

					getBuyNumberActivity().showArrowAndCircle();
					App.alertErrorContactUsNumber(getBuyNumberActivity(), getBuyNumberActivity().getString(R.string.error_server));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				api.resetTimeout();
				TallerexLogger.log("Subscription: Summary", "Api", "RegisterToPackageSubscription Response fail: " + content);
				if (getBuyNumberActivity() == null)
					return;
				getBuyNumberActivity().showArrowAndCircle();
				enablePayBtns(true);
				getBuyNumberActivity().hideDimmedProgress();

				try {
					JSONObject jsonObject = new JSONObject(content);
					// Error code 35 gets its own alert whose button leaves for the dashboard;
					// every other error code shows the server's Description text.
					if (jsonObject.getInt("ErrorCode") == 35) {

						App.alertErrorContactUsNumber(getBuyNumberActivity(), getBuyNumberActivity().getString(R.string.alert_message_no_number_in_location), getBuyNumberActivity().getString(R.string.alert_title_no_number_in_location), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getBuyNumberActivity().startDashboardActivity(null);

							}
						});
					} else {

						String mess = jsonObject.getString("Description");
						showError(mess);
					}

				} catch (Exception e1) {

					App.alertErrorContactUsNumber(getBuyNumberActivity(), getBuyNumberActivity().getString(R.string.error_server));
				}

			}

		});
	}

	private void showError(String mess) {

		// The listener does nothing, so closing the alert just leaves the user on this screen.
		App.alertErrorContactUsNumber(getBuyNumberActivity(), mess, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	/**
	 * Confirms the new number, and on OK records the package as active before opening the
	 * dashboard for it.
	 */
	private void purchaseSuccess(String did, final String packId) {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(getBuyNumberActivity());
			String mess = String.format(getBuyNumberActivity().getString(R.string.alert_subs_success_content), did);
			builder.setMessage(mess);
			builder.setTitle(R.string.alert_subs_success);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface thisDialog, int which) {

					// The old active id is copied to the previous-package key before being
					// overwritten; swapping these two saves would lose it.
					Prefs.save("PREFS_PREF_PACKAGE", Prefs.getString("PREFS_ACTIVE_PACKAGE_ID"));
					Prefs.save("PREFS_ACTIVE_PACKAGE_ID", packId);
					getBuyNumberActivity().startDashboardActivity(packId);
				}
			});

			builder.show();
		} catch (Exception e) {

		}

	}

	/**
	 * Reloads the user's account so the number bought for packId can be read from it. The
	 * connection check is only logged and does not stop the request.
	 */
	private void updateUserInfo(final String packId) {
		boolean isConManger = NetUtils.isNetworkAvailable(getBuyNumberActivity());
		TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConManger + " Before GetUserByUserName");
		getBuyNumberActivity().getApiClient().getUserInfo(Prefs.getString("PREFS_USER_NAME"), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, final String content) {
				super.onSuccess(statusCode, content);

				TallerexLogger.log(null, "Api", "GetUserByUserName Response success: " + content);

				// Parsing and saving the full user info run on a worker thread, and only the UI
				// work is posted back to the main thread.
				new Thread(new Runnable() {

					@Override
					public void run() {
						final UserInfo userInfo = ObjParser.parseUserInfo(content);
						// A failed parse leaves userInfo null; nothing is saved and the number
						// lookup then gets null.
						if (userInfo != null)
							userInfo.saveFullInfo(true);
						final BuyNumberActivity activity = getBuyNumberActivity();
						if (activity == null) return;
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Checked again because the activity can go away between posting
								// this runnable and running it.
								if (getBuyNumberActivity() == null) return;

								getBuyNumberActivity().showArrowAndCircle();

								String did = UserInfo.getDidNumber(userInfo, packId);

								// A found number leads to the success dialog; otherwise the
								// activity shows its failure alert.
								if (did != null)
									purchaseSuccess(did, packId);
								else {
									getBuyNumberActivity().showArrowAndCircle();
									getBuyNumberActivity().showFailAlert(null);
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
				if (getBuyNumberActivity() == null) return;
				getBuyNumberActivity().showArrowAndCircle();
				getBuyNumberActivity().showFailAlert(null);
			}
		});
	}

	private void purchaseInProcess(String ExtPackageId, String payMethod) {
		getBuyNumberActivity().purchaseInProcess(ExtPackageId, payMethod);
	}

	private void selectPayMethodAlert() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getBuyNumberActivity());
			builder.setMessage(R.string.select_pay_method_alert);
			builder.setNegativeButton(R.string.method_credit_card, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface thisDialog, int which) {
					getBuyNumberActivity().openCreditCard();
				}
			});
			builder.setNeutralButton(R.string.method_paypal, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface thisDialog, int which) {
					getBuyNumberActivity().openPayPal();
				}
			});
			builder.setPositiveButton(R.string.cancel_lower, null);

			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true when the caller must not call payment itself: either there is no network, or
	 * the promo request was sent and its callbacks call payment. Returns false only for an empty
	 * promo code, so the caller pays directly.
	 */
	private boolean checkPromo(final String payMethod) {
		boolean isConManger = NetUtils.isNetworkAvailable(getBuyNumberActivity());
		TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConManger + " Before UpdateUser");
		if (!isConManger)
			return true;

		String promoCode = mEdtxPromo.getText().toString();
		if (promoCode.equals(""))
			return false;

		getBuyNumberActivity().showDimmedProgress(R.string.alert_long_action);

		getBuyNumberActivity().getApiClient().updateUser("Subscription: Summary", getBuyNumberActivity().getUserInfo().getAccountId(), promoCode, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				TallerexLogger.log("Subscription: Summary", "Api", "UpdateUser Response success: " + content);
				// Payment goes ahead after both success and failure, so a rejected promo code does
				// not block the purchase.
				payment(payMethod);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				TallerexLogger.log("Subscription: Summary", "Api", "UpdateUser Response fail: " + content);
				payment(payMethod);
			}
		});

		return true;
	}

	/**
	 * Only the card and PayPal buttons are toggled; the subscribe button is left as it is.
	 */
	private void enablePayBtns(boolean b) {
		mBtnSubscribeCard.setEnabled(b);
		mBtnSubscribePaypal.setEnabled(b);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_view:
			// Going back pops this fragment off the activity's back stack.
			getBuyNumberActivity().getSupportFragmentManager().popBackStack();
			break;

		case R.id.btn_change_payment:
			// With no connection the method picker is not opened.
			boolean isConManger = getBuyNumberActivity().checkConnection();
			TallerexLogger.log("Subscription: Summary", "Api", "Internet connection: " + isConManger + " Before change payment");
			if (!isConManger)
				return;

			selectPayMethodAlert();
			break;

		case R.id.btn_subscribe: {
			String payMethod = getBuyNumberActivity().getUserInfo().getPaymentMethod();
			// Progress is shown before the confirm dialog; its No button or the payment callbacks
			// hide it.
			getBuyNumberActivity().showDimmedProgress(R.string.alert_long_action);
			paymentAlert(payMethod, mSubscriptionItem.getFee() + "");
		}
			break;

		case R.id.btn_payment_card:
			// The pay buttons are disabled first to block repeated taps while the decision is
			// made.
			enablePayBtns(false);
			if (!checkPromo("CreditGuard"))
				payment("CreditGuard");
			else
				enablePayBtns(true);
			break;

		case R.id.btn_paypal:
			enablePayBtns(false);
			// Same flow as the card button, with PayPal as the method passed through to payment.
			if (!checkPromo("PayPal"))
				payment("PayPal");
			else
				enablePayBtns(true);
			break;

		default:
			break;
		}

	}

	@Override
	public boolean onBackPressed() {
		// Always returns false; this fragment does nothing of its own on back.
		return false;
	}

	@Override
	public FragmentActivity getActivitySafe() {
		// Returns null when there is no host activity, so callbacks that may arrive after
		// detach check getBuyNumberActivity() for null.
		if (getActivity() == null) {
			return null;
		}
		return getActivity();
	}
}
