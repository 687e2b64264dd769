/*
 * Shows each phone number of a contact as a row with its type, the number and two call buttons,
 * callback and callthrough, each priced from the API. The constructor decides once which buttons
 * to hide, using connectivity and the stored access number. getView applies that choice, wires
 * both buttons to the ItemCallClickListener (true for callback, false for callthrough) and starts
 * loadPrice. loadPrice chooses one of two API calls depending on whether an auth number exists,
 * and writes prices only while the row still holds the token it created. The view of the first row
 * is reported to the ListLoadAware callback.
 */
package com.tallerex.mobile.widgets;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.R;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.AccessNumberManager;
import com.tallerex.mobile.data.AuthNumberManager;
import com.tallerex.mobile.data.Prefs;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.PhoneStruct;
import com.tallerex.mobile.interfaces.ItemCallClickListener;
import com.tallerex.mobile.interfaces.ListLoadAware;
import com.tallerex.mobile.utils.PhoneUtils;

import java.util.List;

import org.json.JSONObject;

public class PhoneDetailsAdapter extends ArrayAdapter<Void> {

	private List<PhoneNumberItem> mItems;
	private LayoutInflater layoutInflater;
	private MainActivity mActivity;
	private ItemCallClickListener iccListener;
	private Typeface faceReg;
	
	private ListLoadAware listIface;
    /**
     * At most one of these flags ends up false. callbackVisible turns false when offline.
     * callthroughVisible turns false only when callback stays visible and there is no access
     * number.
     */
    private boolean callbackVisible = true;
    private boolean callthroughVisible = true;
	
	public PhoneDetailsAdapter(MainActivity activity, List<PhoneNumberItem> items, ListLoadAware iface) {
		super(activity, 0);
		mItems = items;
		layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		listIface = iface;

        // Connectivity is sampled once here for button visibility. loadPrice checks it again on
        // every bind.
        if(!mActivity.checkConnection()) callbackVisible = false;

		String authNumber = AccessNumberManager.getCurrentAccessNumber(mActivity, true);
		// For example, online with an empty access number: callback buttons show and callthrough
		// buttons are hidden. Offline with an empty access number: callback is hidden and
		// callthrough stays.
		if((authNumber == null || authNumber.isEmpty()) && callbackVisible) callthroughVisible = false;
	}

	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}

		return mItems.size();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = layoutInflater.inflate(R.layout.item_contact_phone, null);

        final PhoneNumberItem item = mItems.get(position);

        TextView phoneTypeTxt = (TextView) convertView.findViewById(R.id.txtv_title);
        TextView phoneNumberTxt = (TextView) convertView.findViewById(R.id.txtv_phone);
        TextView priceCbTxt = (TextView) convertView.findViewById(R.id.callback_price);
        TextView priceCtTxt = (TextView) convertView.findViewById(R.id.callthrough_price);
        View cbProg = convertView.findViewById(R.id.load_progress_callback);
        View ctProg = convertView.findViewById(R.id.load_progress_callthrough);
        
        View callbackView = convertView.findViewById(R.id.call_back_iv);
        View callthroughView = convertView.findViewById(R.id.call_through_iv);
        
        
        // The item is captured per bind, so a recycled row's buttons dial the number currently
        // shown.
        callbackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iccListener != null) iccListener.onCallClick(item.getmPhone(), true);
			}
		});
        
        callthroughView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(iccListener != null) iccListener.onCallClick(item.getmPhone(), false);
			}
		});

        // Since the flags are fixed for the adapter's lifetime, every row hides the same pair. The
        // missing reset to VISIBLE therefore does not differ between recycled rows.
        if(!callbackVisible) {
            callbackView.setVisibility(View.GONE);
            priceCbTxt.setVisibility(View.GONE);
        } else if(!callthroughVisible) {
            callthroughView.setVisibility(View.GONE);
            priceCtTxt.setVisibility(View.GONE);
        }

        // Setting VISIBLE again in the else branch matters because a recycled row may have had its
        // title hidden for a number with no type.
        if (item.getmType() == null) {
        	phoneTypeTxt.setVisibility(View.GONE);
        } else {
        	phoneTypeTxt.setVisibility(View.VISIBLE);
        	phoneTypeTxt.setText(item.getmType());
        }
        
        phoneNumberTxt.setText(item.getmPhone());
        loadPrice(item.getmPhone(), priceCbTxt, priceCtTxt, cbProg, ctProg);
        
        // getView can run for position 0 many times, so the callback may receive the first row's
        // view more than once.
        if(position == 0) {
        	listIface.onViewPushed(convertView);
        }
		
		return convertView;
	}
	
	private void loadPrice(String phone, final TextView tvcb, final TextView tvct, final View progCb, final View progCt) {
        // A new token is made for every bind and stored on the callthrough TextView. Rebinding a
        // recycled row replaces it, so responses from the earlier request return early at the tag
        // checks.
        final Object token = new Object();
        tvct.setTag(token);
        // Clearing both prices keeps a recycled row from showing the previous number's prices
        // while loading or after a failure.
        tvcb.setText("");
        tvct.setText("");
        boolean hasInternet = mActivity.checkConnection();
        TallerexLogger.log("Dialer", "Api", "Internet connection: " + hasInternet + " Before GetCallPriceByPrefix");
        if(hasInternet && phone != null &&  !phone.isEmpty()) {
		    
		    
            boolean hasPlus = phone.startsWith("+");
            // All non-digits are stripped and a leading plus is restored. For example "+1 (555)
            // 010-2000" becomes "+15550102000", and "555-0102" becomes "5550102".
            String number = phone.replaceAll("\\D", "");
            if(hasPlus) number = "+"+number;

            // Parsed against the country stored in Prefs, and the request uses the parser's
            // original phone value.
            PhoneStruct phis = PhoneUtils.parseNumber(Prefs.getString("PREFS_PROFILE_SELECTED_COUNTRY"), number);

 		   // The callback spinner shows only when an auth number exists, because only that
 		   // branch's response carries a callback price.
 		   if(callbackVisible && !AuthNumberManager.isAuthNumberEmpty()) progCb.setVisibility(View.VISIBLE);
 		   if(callthroughVisible) progCt.setVisibility(View.VISIBLE);

            // With no auth number, only the callthrough price is requested and the callback price
            // stays blank.
            if(AuthNumberManager.isAuthNumberEmpty()) {
                mActivity.getApiClient().getCallByPrefix(phis.getOriginalPhone(), new AsyncHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        TallerexLogger.log(null, "Api", " Response success: GetCallPriceByPrefix; response: " + response);
                        if (tvct.getTag() != token) return;
                        // Callthrough price
                        try {
                            JSONObject callback = new JSONObject(response);
                            // The response must have a "PriceExact_USD" string, shown with a "$"
                            // prefix. A parse error leaves the text blank, but the spinners are
                            // still hidden.
                            tvct.setText("$" + callback.getString("PriceExact_USD"));
                        } catch (Exception ex) {
                        }

                        progCb.setVisibility(View.INVISIBLE);
                        progCt.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        TallerexLogger.log(null, "Api", " Response fail: GetCallPriceByPrefix; response: " + content);

                        progCb.setVisibility(View.INVISIBLE);
                        progCt.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                mActivity.getApiClient().getCallPricesByPrefixNew(phis.getOriginalPhone(), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        super.onSuccess(statusCode, response);
                        TallerexLogger.log(null, "Api", " Response success: GetCallPricesByPrefix; response: " + response);
                        if (tvct.getTag() != token) return;
                        // Callback & Callthrough price
                        try {
                            JSONObject fullData = new JSONObject(response);
                            // The response must hold "Callback" and "Callthrough" objects, each
                            // with "PriceExact_USD". If either is missing, neither price is set,
                            // because both setText calls come after both lookups.
                            JSONObject callback = fullData.getJSONObject("Callback");
                            JSONObject callthrough = fullData.getJSONObject("Callthrough");

                            tvcb.setText("$" + callback.getString("PriceExact_USD"));
                            tvct.setText("$" + callthrough.getString("PriceExact_USD"));
                        } catch (Exception ex) {
                        }

                        progCb.setVisibility(View.INVISIBLE);
                        progCt.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        TallerexLogger.log(null, "Api", " Response fail: GetCallPricesByPrefix; response: " + content);
                        progCb.setVisibility(View.INVISIBLE);
                        progCt.setVisibility(View.INVISIBLE);
                    }
                });
            }
        } else {
        	// Without a connection or a number no request is sent, so the spinners are reset.
        	progCb.setVisibility(View.INVISIBLE);
            progCt.setVisibility(View.INVISIBLE);
        }
	}

	public ItemCallClickListener getIccListener() {
		return iccListener;
	}

	/**
	 * The click handlers read this field when clicked, so setting it also affects rows that are
	 * already bound.
	 */
	public void setIccListener(ItemCallClickListener iccListener) {
		this.iccListener = iccListener;
	}
	
}
