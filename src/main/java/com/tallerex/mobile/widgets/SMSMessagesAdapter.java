/*
 * Binds SMSMessage items to chat-bubble rows, using the incoming layout when direction is "0" and
 * the outgoing layout otherwise. Each row view carries its message as its tag, so a recycled view
 * can be checked for the right layout. An unread message shows a knob that fades out. Every bind
 * then marks the message read and saves it, so showing a message is what marks it read.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.SMSManager;
import com.tallerex.mobile.data.models.SMSMessage;

import java.util.Date;
import java.util.List;

public class SMSMessagesAdapter extends ArrayAdapter<Void>{

	private LayoutInflater layoutInflater;
	private List<SMSMessage> mItems;
	private View.OnClickListener mGeneral;
	private Activity mActivity;
	
	private Typeface faceReg;
	
	public SMSMessagesAdapter(Activity activ, List<SMSMessage> items) {
		super(activ, 0);
		this.mItems = items;
		this.layoutInflater = LayoutInflater.from(activ);
		this.mActivity = activ;
		
		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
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
		
		View tv;
		
		final SMSMessage c = mItems.get(position);
		
		
		boolean isIncomeMessage = c.getDirection().equalsIgnoreCase("0");
		
		// The message last bound to convertView; a tag of another type is treated as no tag.
		SMSMessage convertTag = null;
		if (convertView != null) {
			try {
				convertTag = (SMSMessage) convertView.getTag();
			} catch (Exception e) {
				convertTag = null;
			}
		}
		
		// incoming and outgoing messages use different layouts
		if (convertView == null || convertTag != null && isIncomeMessage != convertTag.getDirection().equalsIgnoreCase("0")) {
			// A convertView with no message tag is reused as is, whatever its layout.
			tv = layoutInflater.inflate(isIncomeMessage ?
					R.layout.item_sms_in : R.layout.item_sms_out, null);
		} else {
			tv = convertView;
		}
		
		final View knob = tv.findViewById(R.id.knob);
		
		// The read flag is text; any value other than "false" (any case) hides the knob.
		if(!c.isRead().equalsIgnoreCase("false")){
			knob.setVisibility(View.GONE);
		}else{
			// Stops a fade left over from the view's previous message before restoring full
			// opacity.
			knob.animate().cancel();
			knob.setVisibility(View.VISIBLE);
			knob.setAlpha(1f);
			knob.post(new Runnable() {
		         public void run() {
		        	 // Waits 1000 ms, then fades to transparent over 1000 ms; posting defers the
		        	 // start until the view is processed.
		        	 knob.animate().alpha(0).setDuration(1000).setStartDelay(1000).start();
		         }
		     });
		}
		
		final TextView txtv_body = (TextView) tv.findViewById(R.id.sms_body);
		final TextView txtv_info = (TextView) tv.findViewById(R.id.sms_info);
		
		
		txtv_body.setText(c.getMessage());
		txtv_body.setTextIsSelectable(true);
		txtv_body.setSelectAllOnFocus(true);
		
		
		
		// Runs after setText so that URLs, emails, phone numbers and map addresses in the body
		// become links.
		Linkify.addLinks(txtv_body, Linkify.ALL);
		
		Date smsDate = SMSManager.getSMSDate(c);
		if(smsDate != null)
			txtv_info.setText(SMSManager.getSMSTimeFormatOut().format(smsDate));
		else
			txtv_info.setText("");
		
		View bubble = tv.findViewById(R.id.bubble);
		// Focusing the body selects all of its text, because select-all-on-focus is set above. The
		// bubble is then tagged with its position for mGeneral.
		bubble.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView currentTxt = ((TextView)v.findViewById(R.id.sms_body));
				
				currentTxt.requestFocus();
				v.setTag(position);
				if (null != mGeneral)
					mGeneral.onClick(v);
			}
		});
		
		// Saved on every bind, including messages that are already read.
		c.setIsRead("true");
		c.save();
		
		tv.setTag(c);
		return tv;
	}
}
