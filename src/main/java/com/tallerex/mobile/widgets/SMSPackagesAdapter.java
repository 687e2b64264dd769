package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.interfaces.ListLoadAware;

import java.util.List;
import java.util.Locale;

/**
 * One row per package. The first product of each package supplies the DID, location ISO and free
 * text, so getProduct() must not be empty.
 */
public class SMSPackagesAdapter extends ArrayAdapter<Void>{

	private LayoutInflater layoutInflater;
	private List<com.tallerex.mobile.data.models.userinfo.Package> mItems;
	private View.OnClickListener mGeneral;
	private Activity mActivity;
	private ListLoadAware listIface;
	
	private Typeface faceReg;
	private String statusEnable = "";

	private String cancelationStatusText;
	private String frozenStatusText;
	
	public SMSPackagesAdapter(Activity activ, List<com.tallerex.mobile.data.models.userinfo.Package> items, ListLoadAware listIface) {
		super(activ, 0);
		this.mItems = items;
		this.layoutInflater = LayoutInflater.from(activ);
		this.mActivity = activ;
		this.listIface = listIface;
		
		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
		
		statusEnable = mActivity.getString(R.string.status_active);
		cancelationStatusText = mActivity.getString(R.string.cancelation_cancel);
		frozenStatusText = mActivity.getString(R.string.status_frozen);
	}

	public void setGeneralClickListener(View.OnClickListener listener) {
		this.mGeneral = listener;
	}

	@Override
	public int getCount() {
		return (null == this.mItems) ? 0 : this.mItems.size();
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View tv;
		
		if (null == convertView) {
			tv = layoutInflater.inflate(R.layout.item_sms_package_list,
					null);
		} else {
			tv = convertView;
		}
		
		final com.tallerex.mobile.data.models.userinfo.Package c = mItems.get(position);
		
		// The click listener rewrites the same position onto the clicked view.
		tv.setTag(position);
		
		String freeTxt = c.getProduct().get(0).getFreetext();
		final TextView txtv_name = (TextView) tv.findViewById(R.id.txtv_phone);
		final TextView txtv_number = (TextView) tv.findViewById(R.id.txtv_number);
		TextView txtv_counter = (TextView) tv.findViewById(R.id.txtv_counter);
		
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setTag(position);
				
				if(null != mGeneral)
					mGeneral.onClick(v);
			}
		});
		
		ImageView count_flag = (ImageView) tv.findViewById(R.id.imgv_flag);
		// The flag drawable is looked up by the lowercased ISO. getIdentifier returns 0 when no
		// drawable matches.
		count_flag.setImageResource( getCurrentCountryFlag(c.getProduct().get(0).getDIDLocationISO()) );
		
		int color = Color.BLACK;
		float alpha = 1;
		// Same dimming rule as SMSConversationsAdapter: no SMS support, incoming SMS disabled, or
		// status not "Enable".
		if(!c.getIsSmsSupported() || 
				!c.getIncomingSMSFeature().getIsEnabled() ||
				!c.getStatus().equalsIgnoreCase("Enable")){
			color = Color.GRAY;
			alpha = 0.5f;
		}
		
		count_flag.setAlpha(alpha);
		txtv_counter.setAlpha(alpha);
		
		// Counts unread messages to this DID from all senders.
		int unreaded = Select
                .from(SMSMessage.class)
                .where("IsRead='false' AND ToN="+c.getProduct().get(0).getDID())
                .count();

		if(unreaded > 0) {
			txtv_counter.setText(unreaded + "");
			txtv_counter.setVisibility(View.VISIBLE);
		} else
			txtv_counter.setVisibility(View.GONE);
		
		txtv_name.setTextColor(color);
		txtv_number.setTextColor(color);
		
		txtv_name.setTypeface(faceReg);
		txtv_number.setTypeface(faceReg);
		
		
		try {
			// When there is free text it becomes the name and the DID goes below. Otherwise the
			// DID is the name. The literal "null" counts as no text.
			if(freeTxt != null && !freeTxt.isEmpty() && !freeTxt.equalsIgnoreCase("null")){
				
				txtv_name.setTag(null);
				txtv_name.setText(freeTxt);
				txtv_number.setText(c.getProduct().get(0).getDID());	
				
				// The raw DID stays visible until the formatted text arrives from the background
				// thread.
				parseNumberTask(c, txtv_number);
			}
			else {
				txtv_name.setText(c.getProduct().get(0).getDID());
				txtv_number.setTag(null);
				txtv_number.setText("");
				
				parseNumberTask(c, txtv_name);
			}
			
		} catch (Exception e) {
		}
		
		// listIface must be non-null here, and it is called each time row 0 is bound.
		if(position == 0)
			listIface.onViewPushed(tv);		
		
		return tv;
	}
	
	/**
	 * ISO must be non-null. Returns -1 only when there is no activity.
	 */
	private int getCurrentCountryFlag(String ISO){
		if(mActivity != null)
			return mActivity.getResources().getIdentifier("drawable/"+ISO.toLowerCase(Locale.ROOT), null, mActivity.getPackageName());
		else return -1;
	}
	
	/**
	 * Parses on a new thread, taking the default region from the DID's location ISO through
	 * App.iso3TOiso2. Formatting and setText then run on the UI thread. Failures are only printed.
	 */
	private void parseNumberTask(final com.tallerex.mobile.data.models.userinfo.Package item, final TextView textView) {
		textView.setTag(item);

		new Thread(new Runnable(){
			public void run(){
				final String ISO = item.getProduct().get(0).getDIDLocationISO();
				final String phone = item.getProduct().get(0).getDID();
				
				try {
					
					final Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phone, App.iso3TOiso2(ISO));
					
					if(mActivity != null)
						mActivity.runOnUiThread(new Runnable() {
					         public void run() {
									
								PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
								
								
								final String regionCode = "" + phoneNumber.getCountryCode();
								
								StringBuilder strB = new StringBuilder();
								strB.append(phoneNumber.getNationalNumber());
								String phoneNational = "(+"+regionCode+") "+strB.toString();
								
				                if (textView.getTag() == item) textView.setText(phoneNational); 
					         }
					     });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
