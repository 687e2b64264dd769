/*
 * Shows a credit-purchase screen with amount choices of 5, 10 and 20, a promo code field and card
 * or PayPal rows, and sends a purchase either to a web payment page or to a server refill call.
 * onCreateView sets up the layout depending on whether the user already has a stored payment
 * method. Tapping an amount stores it in mSelectedAmount, which onResume highlights again. A
 * purchase tap runs onClick, then initPurchase, then checkPromo. If a promo code is sent, the same
 * routing runs later in that request's success callback. A missing or different stored method
 * opens PayWebFragment; a matching one asks for confirmation and then calls refillCredits.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexFacebookLogger;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.utils.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class BuyCreditsFragment extends SecondaryFragment implements View.OnClickListener {

	private Button button20;

	private Button button5;
	private EditText mPromoEdxt;
	private TextView mTxtvMostPop;
	private TextView mTxtv10;
	private View view10;
	private TextView mPaypalDesr;
	private TextView mTxtvCardTitle;
	private TextView mTxtvChange;
	private View mPaypalContainer;
	private View mCreditContainer;
	private View mChangePaymentView;
	private View promo_container;
	
	
	/**
	 * Set once in onCreateView; the purchase routing reads the method from user info again rather
	 * than using this field.
	 */
	private String mCurrentPayMethod;

	/**
	 * 0 means no amount chosen, and both purchase rows then only show a toast; after a tap it
	 * holds 5, 10 or 20.
	 */
	private int mSelectedAmount = 0;
	private int mBlueColor;
	/**
	 * True when no payment method was stored at creation time; the card row then always uses the
	 * card constant, and the change row does nothing.
	 */
	private boolean isFirt;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_buy_first_credit, null);

		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
		
		mCreditContainer = mRootElement.findViewById(R.id.credit_container);
		mPaypalContainer = mRootElement.findViewById(R.id.paypal_container);
		mTxtvCardTitle = (TextView) mRootElement.findViewById(R.id.txtv_card_det);
		mPaypalDesr = (TextView) mRootElement.findViewById(R.id.txtv_paypal_det);
		mTxtv10 = (TextView) mRootElement.findViewById(R.id.txtv_10);
		mTxtvMostPop = (TextView) mRootElement.findViewById(R.id.txtv_most_pop);
		button5 = (Button) mRootElement.findViewById(R.id.btn_5);
		button20 = (Button) mRootElement.findViewById(R.id.btn_20);
		mPromoEdxt = (EditText) mRootElement.findViewById(R.id.edtx_promo);
		view10 = mRootElement.findViewById(R.id.view_10);
		mTxtvChange = (TextView) mRootElement.findViewById(R.id.txtv_change_card_det);
		mChangePaymentView = mRootElement.findViewById(R.id.change_credit_container);
		
		promo_container = mRootElement.findViewById(R.id.promo_container);
		
		
		button20.setOnClickListener(this);
		button5.setOnClickListener(this);
		mCreditContainer.setOnClickListener(this);
		mPaypalContainer.setOnClickListener(this);
		view10.setOnClickListener(this);

		Typeface gotic3RegTypeFace = getMainActivity().getGotic3RegTypeFace();
		mTxtvMostPop.setTypeface(gotic3RegTypeFace);
		mTxtv10.setTypeface(gotic3RegTypeFace);
		
		button20.setTypeface(gotic3RegTypeFace);
		button5.setTypeface(gotic3RegTypeFace);
		mPromoEdxt.setTypeface(gotic3RegTypeFace);
		mPaypalDesr.setTypeface(gotic3RegTypeFace);
		mTxtvCardTitle.setTypeface(gotic3RegTypeFace);
		mTxtvChange.setTypeface(gotic3RegTypeFace);


		
		mCurrentPayMethod = getMainActivity().getUserInfo().getPaymentMethod();
		mBlueColor = getMainActivity().getResources().getColor(R.color.blue);
		
		isFirt = false;
		String currPayment = getMainActivity().getUserInfo().getPaymentMethod();
		// A stored value of the text "null" counts as absent, just like null and empty;
		// initPurchase and checkPromo repeat the same three-way test.
		if(currPayment == null || currPayment.equals("") || currPayment.equals("null")){
			isFirt = true;
			mTxtvChange.setText(R.string.payment_select_methos);
			promo_container.setVisibility(View.VISIBLE);
			mPaypalContainer.setVisibility(View.VISIBLE);
			
			mTxtvCardTitle.setText(R.string.buy_card);
			mRootElement.findViewById(R.id.imgv_card_icon).setVisibility(View.VISIBLE);
		} else {
			isFirt = false;
			mTxtvChange.setText(R.string.payment_change);
			promo_container.setVisibility(View.GONE);
			// The change row gets a click listener only in this branch, so first-time users cannot
			// open the method picker.
			mChangePaymentView.setOnClickListener(this);
			
			// INVISIBLE hides the PayPal row but keeps its space in the layout, unlike GONE used
			// for the promo row.
			mPaypalContainer.setVisibility(View.INVISIBLE);
			mTxtvCardTitle.setText(R.string.btn_subscribe);
			mRootElement.findViewById(R.id.imgv_card_icon).setVisibility(View.GONE);
		}
		
		
		getMainActivity().getAnaliticsManager().trackEvent("Buy Credits");
		
		
		
		
		return mRootElement;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Highlights the remembered amount again when the fragment comes back into view, for
		// example after a payment page is popped; selectOption also sends its analytics event
		// again.
		if(mSelectedAmount>0)
			selectOption(mSelectedAmount);
	}
	
	
	
	
	/**
	 * Lets the user pick card or PayPal and pushes ChangePaymentWebFragment with the matching
	 * constant; the cancel button has no listener, so it only dismisses. Any exception while
	 * building or showing the dialog is caught and ignored.
	 */
	private void selectPayMethodAlert () {
		
		try{
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		builder.setMessage(R.string.select_pay_method_alert);
		builder.setNegativeButton(R.string.method_credit_card, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getMainActivity().pushFragments(ChangePaymentWebFragment.createInstanse(ChangePaymentWebFragment.PAY_METHID_CARD, false, "") , true, true);
			}
		});
		
		builder.setNeutralButton(R.string.method_paypal, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getMainActivity().pushFragments(ChangePaymentWebFragment.createInstanse(ChangePaymentWebFragment.PAY_METHID_PAYPAL, false, "") , true, true);
			}
		});
		
		builder.setPositiveButton(R.string.cancel_lower, null);
		
		builder.show();
		}catch (Exception e) {}
	}
	
	/**
	 * Resets all labels to blue first, then makes the chosen row's text white (-1 is opaque white
	 * as an ARGB int) and swaps in its selected background. For 10, mTxtv10 and mTxtvMostPop turn
	 * white, the middle background becomes selected, and the top and bottom go back to default.
	 * Any other amount stores and tracks the value but changes no background.
	 */
	private void selectOption(int amount) {

		mSelectedAmount = amount;
		button5.setTextColor(mBlueColor);
		mTxtv10.setTextColor(mBlueColor);
		mTxtvMostPop.setTextColor(mBlueColor);
		button20.setTextColor(mBlueColor);

		switch (amount) {
		case 5:
			button5.setTextColor(-1);
			button5.setBackgroundResource(R.drawable.shape_voice_top);
			view10.setBackgroundResource(R.drawable.shape_voice_middle_def);
			button20.setBackgroundResource(R.drawable.shape_voice_bottom_def);
			break;
		case 10:
			mTxtv10.setTextColor(-1);
			mTxtvMostPop.setTextColor(-1);
			button5.setBackgroundResource(R.drawable.shape_voice_top_def);
			view10.setBackgroundResource(R.drawable.shape_voice_middle);
			button20.setBackgroundResource(R.drawable.shape_voice_bottom_def);
			break;
		case 20:
			button20.setTextColor(-1);
			button5.setBackgroundResource(R.drawable.shape_voice_top_def);
			view10.setBackgroundResource(R.drawable.shape_voice_middle_def);
			button20.setBackgroundResource(R.drawable.shape_voice_bottom);
			break;
		default:
			break;
		}

		getMainActivity().getAnaliticsManager().trackEvent(
				"Selected Credit Option", mSelectedAmount + "", "");
	}

	/**
	 * Any method other than the card constant gets the PayPal details text. Yes starts
	 * refillCredits for _amount; No just closes the dialog.
	 */
	private void openConfirmDialog(final int _amount, String paywMethod) {

		try{
		

		String paymentMethodDetails = getMainActivity().getUserInfo()
				.getPaymentMethodDetails();

		String paymentMethodDetailsText;

		if (paywMethod.equals(ChangePaymentWebFragment.PAY_METHID_CARD)) {
			paymentMethodDetailsText = String.format(
					getMainActivity().getString(
							R.string.payment_method_details_card),
					paymentMethodDetails);
		} else {
			paymentMethodDetailsText = String.format(
					getMainActivity().getString(
							R.string.payment_method_details_paypal),
					paymentMethodDetails);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
		// The deposit text and the details text are joined before formatting, so _amount fills the
		// placeholder in the combined string.
		builder.setMessage(String.format(getMainActivity().getString(
				R.string.alert_deposit) + " " + paymentMethodDetailsText,
				 _amount));


		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						refillCredits(_amount);
					}
				});

		builder.setNegativeButton(R.string.no, null);

		builder.show();
		}
		catch (Exception e) {}
	}

	/**
	 * Without a connection it returns without opening anything; otherwise the payment web page
	 * takes over the purchase of amount.
	 */
	private void buyCredit(int amount, String payMethod) {
		boolean internetConnection = getMainActivity().checkConnection();
		TallerexLogger.log("Buy Credits", "Api",
				"Internet connection: " + internetConnection
						+ " Before open web payment page");
		if (!internetConnection) {
			return;
		}

		getMainActivity().pushFragments(PayWebFragment.createInstanse(amount, payMethod), true, true);
	}

	/**
	 * Charges the stored payment method on the server for _ammount while a progress dialog is
	 * shown. On success it logs the purchase to the analytics loggers, then shows a thank-you
	 * dialog whose OK pops this fragment. On failure it hides progress, shows the contact-us error
	 * alert and logs a fail event.
	 */
	private void refillCredits(final int _ammount) {

		getMainActivity().showProgress(R.string.alert_loading);
		getMainActivity().getApiClient().refillCredits(
				getMainActivity().getUserInfo().getAccountId(), _ammount,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						try {
							TallerexLogger.log("Buy Credits", "Api",
									"RefillCredit Response success: " + content);
							// Each logger takes its own format: the Bundle is for the fb calls,
							// and the Map is for the af and mp calls.
							Bundle params = new Bundle();
							Map<String, Object> params2 = new HashMap<String, Object>();

							params.putInt("amount", _ammount);
							params2.put("amount", _ammount);
							TallerexFacebookLogger.fbLogCustom(
									"buyCreditsSuccefuly", params);
							
							TallerexFacebookLogger.fbLogCustom("fb_mobile_purchase", params);
							TallerexFacebookLogger.afLogCustom(getMainActivity(), "buyCreditsSuccefuly", params2);
							TallerexFacebookLogger.afLogCustom(getMainActivity(), "buyCreditsSuccefuly", params2);
							TallerexFacebookLogger.mpLogCustom(getMainActivity(), "mpbuyCreditsSuccefuly", params2);

							getMainActivity().hideProgress();

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getMainActivity());
							builder.setMessage(String
									.format(getMainActivity().getString(
											R.string.alert_add_credits),
											_ammount));
							builder.setTitle(R.string.alert_thank_you);
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											getMainActivity().popFragments();

										}
									});

							builder.show();

						} catch (Exception e) {

						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						getMainActivity().hideProgress();
						App.alertErrorContactUsNumber(
								getMainActivity(),
								getMainActivity().getString(R.string.error_payment));
						TallerexLogger.log("Buy Credits", "Api",
								"RefillCredit Response fail: " + content);
						Bundle params = new Bundle();
						params.putInt("amount", _ammount);

						TallerexFacebookLogger.fbLogCustom("buyCreditsFail",
								params);

					}
				});

	}
	
	/**
	 * Sends the entered promo code, if any, before purchasing.
	 * Returns false when there is no promo code to send.
	 */
	private boolean checkPromo(final String _payMethod) {
		// A true result means initPurchase must not route. That happens offline, or once the promo
		// request is sent, because routing then happens in its success callback.
		boolean internetConnection = NetUtils
				.isNetworkAvailable(getMainActivity());

		TallerexLogger
				.log("Buy Credits", "Api",
						"Internet connection: " + internetConnection
								+ " Before UpdateUser");

		if (!internetConnection) {
			return true;
		}

		String promoCode = mPromoEdxt.getText().toString();
		if (promoCode.equals("")) {
			return false;
		}

		getMainActivity().showProgress(R.string.alert_loading);

		getMainActivity().getApiClient().updateUser(
				"Buy Credits",
				getMainActivity().getUserInfo().getAccountId(),
				promoCode,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String content) {
						super.onSuccess(statusCode, content);
						TallerexLogger.log("Buy Credits", "Api",
								"UpdateUser Response success: " + content);

						getMainActivity().hideProgress();

						
						// mSelectedAmount is read when the response arrives, so a new amount
						// picked while the request runs is the one that gets bought.
						String payMethod = getMainActivity()
								.getUserInfo().getPaymentMethod();

						if(payMethod == null || payMethod.equals("")
								|| payMethod.equals("null") || !payMethod.equalsIgnoreCase(_payMethod)){
							buyCredit(mSelectedAmount, _payMethod);
						} else {
							openConfirmDialog(mSelectedAmount, _payMethod);
						}


					}

					// On failure no routing happens, so the purchase stops after the progress is
					// hidden.
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						getMainActivity().hideProgress();
						TallerexLogger.log("Buy Credits", "Api",
								"UpdateUser Response fail: " + content);

					}
				});

		return true;

	}
	


	/**
	 * Routing uses mSelectedAmount, not the amount argument.
	 */
	private void initPurchase(final int amount, String _payMethod) {
		if (!checkPromo(_payMethod)) {

			String payMethod = getMainActivity()
					.getUserInfo().getPaymentMethod();

			// For example, if the stored method is the card value and the PayPal row was tapped,
			// the mismatch opens the web page. If the two match, ignoring case, the confirm dialog
			// charges the stored method directly.
			if(payMethod == null || payMethod.equals("")
					|| payMethod.equals("null") || !payMethod.equalsIgnoreCase(_payMethod)){
				buyCredit(mSelectedAmount, _payMethod);
			} else {
				openConfirmDialog(mSelectedAmount, _payMethod);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_view:
			getMainActivity().popFragments();
			break;
		case R.id.btn_5:
			selectOption(5);
			break;
		case R.id.btn_20:
			selectOption(20);
			break;
		case R.id.view_10:
			selectOption(10);
			break;
		case R.id.paypal_container:
			// The connection is checked here and checked again in buyCredit if routing goes to the
			// web page.
			boolean internetConnection = getMainActivity().checkConnection();

			TallerexLogger.log("Buy Credits", "Api",
					"Internet connection: " + internetConnection
							+ " Before open web payment fragment");

			if (!internetConnection) {
				return;
			}

			
			if(mSelectedAmount != 0){
			
			initPurchase(mSelectedAmount, ChangePaymentWebFragment.PAY_METHID_PAYPAL);

			}else{
			 Toast.makeText(getMainActivity(), R.string.alert_choose_deposit, Toast.LENGTH_SHORT).show();	
			}

			break;
			
		case R.id.change_credit_container:
			 // Also guarded by the listener being set only when a method is stored.
			 if(!isFirt)
				selectPayMethodAlert();
			break;
			
		case R.id.credit_container:

			boolean networkavailable = getMainActivity().checkConnection();

			TallerexLogger.log("Buy Credits", "Api", "Internet connection: "
					+ networkavailable + " Before open web payment fragment");

			if (!networkavailable) {
				return;
			}

			
			
			if(mSelectedAmount != 0){
				String payMethod = getMainActivity()
						.getUserInfo().getPaymentMethod();
				String payMethodFinal = null;
				// When a method is stored, passing it back makes initPurchase's comparison match
				// itself. This leads to the confirm dialog unless user info changed since
				// creation.
				if(isFirt)
					payMethodFinal = ChangePaymentWebFragment.PAY_METHID_CARD;
				else payMethodFinal = payMethod;
				
				initPurchase(mSelectedAmount, payMethodFinal);
			
			}else{
			 Toast.makeText(getMainActivity(), R.string.alert_choose_deposit, Toast.LENGTH_SHORT).show();	
			}
			

			break;

		default:
			break;
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.title_buy_credits);
	}

}
