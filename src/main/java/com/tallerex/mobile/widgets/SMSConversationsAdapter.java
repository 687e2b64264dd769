/*
 * Builds the rows of a conversation list, one per PhoneNumberItem, each showing a contact name or
 * formatted number, a contact photo and an unread-message count. getView first fills a row with
 * the raw number. resolveName then reads two per-adapter caches, or looks the number up through
 * PhoneUtils on a new thread, and posts the result back through the shared handler.
 * parseNumberTask formats a number with libphonenumber on its own thread and posts the text the
 * same way. Before writing, each posted update compares the view's tag with its number, so a row
 * recycled for another number keeps its newer content.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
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
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.PhoneNumberItem;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.interfaces.ListLoadAware;
import com.tallerex.mobile.utils.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSConversationsAdapter extends ArrayAdapter<Void>{

	/**
	 * Maps a stored number to its contact name; picturesCache maps it to the contact id text used
	 * for the photo URI. Both are created lazily in resolveName and filled only inside runnables
	 * posted to handler.
	 */
	private Map<String, String> namesCache;
    private Map<String, String> picturesCache;
    
    private LayoutInflater layoutInflater;
	private List<PhoneNumberItem> mItems;
	private View.OnClickListener mGeneral;
	private Activity mActivity;
	private ListLoadAware listIface;

	private Typeface faceReg;
	/**
	 * Bound to the looper of the thread that creates the adapter; every background result reaches
	 * the views through it.
	 */
	private Handler handler = new Handler();
	private com.tallerex.mobile.data.models.userinfo.Package pack;
	
	public SMSConversationsAdapter(Activity activ, List<PhoneNumberItem> items, com.tallerex.mobile.data.models.userinfo.Package pack, ListLoadAware listIface) {
		super(activ, 0);
		this.mItems = items;
		this.pack = pack;
		this.layoutInflater = LayoutInflater.from(activ);
		this.mActivity = activ;
		this.listIface = listIface;

		faceReg = ((App)mActivity.getApplication()).getGotic3Typeface();
	}

	/**
	 * Drops only runnables already queued; a lookup thread still running can post after this call.
	 */
	public void killTasks() {
		handler.removeCallbacksAndMessages(null);
	}

	public void setGeneralClickListener(View.OnClickListener listener) {
		this.mGeneral = listener;
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows.
		return (null == this.mItems) ? 0 : this.mItems.size();
	}

	/**
	 * Fills one row's name field, number field and photo for number, and returns without effect if
	 * any argument is null. A cached name is applied at once; otherwise a new thread queries
	 * contacts. When no name is found, the name field gets the formatted number instead.
	 */
	private void resolveName(final TextView tv, final TextView numTv, final ImageView iv, final String number){
		
		if(number == null || tv == null || numTv == null || iv == null)
			return;
		
		
		if(namesCache == null)
            namesCache = new HashMap<String, String>();
        if(picturesCache == null)
            picturesCache = new HashMap<String, String>();

		// the tag marks which number the (possibly recycled) view currently shows
		tv.setTag(number);
		numTv.setTag(number);
        if(namesCache.containsKey(number)){
        	
            String n =namesCache.get(number);

            if(tv.getTag().equals(number)){
            	tv.setText(n);
            	
            	// The leading "+" lets the stored digits be parsed as an international number. The
            	// formatted text goes into numTv only if its tag still equals number.
            	parseNumberTask("+"+number, numTv, true);
            	
            	numTv.setVisibility(View.VISIBLE);
		        // Without a cached id, iv keeps the default icon set in getView.
		        if(picturesCache.containsKey(number))
		            iv.setImageURI(getContactPhotoUri(Long.parseLong(picturesCache.get(number))));
            }
        }else{
            
            new Thread(new Runnable(){
            	public void run(){
            		// data[0] is used as the name and data[1] as the contact id.
            		final String[] data = PhoneUtils.getNameAndPhotoByPhone(mActivity, number);
            		// A null, empty or literal "null" name (any case) counts as no contact.
            		if(data != null && data[0] != null && !data[0].isEmpty() && !data[0].equalsIgnoreCase("null")){
            			handler.post(new Runnable() {
			                @Override
			                public void run() {
				                try {
				                	
		                			// If the row was rebound to another number while the lookup
		                			// ran, the result is dropped and also not cached, so the next
		                			// bind looks it up again.
		                			if(tv.getTag() != null && tv.getTag().equals(number)){
			                    	
				                		namesCache.put(number, data[0]);
				                		picturesCache.put(number, data[1]);

				                		tv.setText(data[0]);
				                		
				                		parseNumberTask("+"+number, numTv, true);
				                		
				                		numTv.setVisibility(View.VISIBLE);
				                		
				                		// A null or non-numeric id throws here after the name is
				                		// already shown; the catch only logs the message.
				                		iv.setImageURI(getContactPhotoUri(Long.parseLong(data[1])));
		                			}
			                    } catch (Exception e) {
			                        TallerexLogger.log("SMS converstaions", "SMS converstaions adapter", e.getMessage());
			                    }
			                }
			            });
            		}else{
            			// A miss is not cached, so every bind of this number repeats the contacts
            			// query.
            			parseNumberTask("+"+number, tv, true);
            		}
            	}                
            }).start();
        }
	}

	/**
	 * Every field is reset on each bind because the row may be a recycled view. The name field
	 * shows the raw number until resolveName replaces it.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View tv;
		if (null == convertView) {
			tv = layoutInflater.inflate(R.layout.item_sms_conversation_list,
					null);
		} else {
			tv = convertView;
		}
		final PhoneNumberItem c = mItems.get(position);
		
		TextView txtv_name = (TextView) tv.findViewById(R.id.txtv_phone);
		TextView txtv_number = (TextView) tv.findViewById(R.id.txtv_number);
		TextView txtv_counter = (TextView) tv.findViewById(R.id.txtv_counter);
		
		
		// Replaced on every bind; the row is tagged with its position so mGeneral can tell which
		// conversation was clicked.
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.setTag(position);
				
				if(null != mGeneral)
					mGeneral.onClick(v);
			}
		});

		// The counter and photo drop to alpha 0.5 and the text turns gray when the package lacks
		// SMS support, has incoming SMS disabled, or has a status other than "Enable" (any case).
		float alpha = 1;
		int color = Color.BLACK;
		if(!pack.getIsSmsSupported() || 
				!pack.getIncomingSMSFeature().getIsEnabled() ||
				!pack.getStatus().equalsIgnoreCase("Enable")){
			alpha = 0.5f;
			color = Color.GRAY;
		}
		
		txtv_counter.setAlpha(alpha);
		
		// Counts stored SMSMessage rows sent from this phone to the first product's DID whose
		// IsRead text is 'false'. The query runs on the calling thread at every bind. The DID is
		// written into the clause, while the phone is bound through "?".
		int unreaded = Select
                .from(SMSMessage.class)
                .where("ToN="+pack.getProduct().get(0).getDID()+" AND FromN=? AND IsRead='false'", String.valueOf(c.getmPhone()))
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
		
		
		ImageView count_flag = (ImageView) tv.findViewById(R.id.imgv_flag);

		// Resets the photo to the default icon, since resolveName only replaces it when a contact
		// id is known.
		count_flag.setImageResource(R.drawable.ic_anon_new);
		
		
		try {
			
			txtv_name.setText(c.getmPhone());
			txtv_number.setText("");
			resolveName(txtv_name, txtv_number, count_flag, c.getmPhone());			
			
		} catch (Exception e) {
			TallerexLogger.log("SMS converstaions", "SMS converstaions adapter", e.getMessage());
		}
		
		count_flag.setAlpha(alpha);
		
		// Runs whenever position 0 is bound, which can happen many times as the list scrolls.
		if(position == 0 && listIface != null)
			listIface.onViewPushed(tv);	
		
		return tv;
	}
	
	/**
	 * Appends the contact id and the Contacts photo directory to the Contacts content URI; the URI
	 * is not checked against an existing contact or photo.
	 */
	public Uri getContactPhotoUri(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
		ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		return photoUri;
	}
	
	/**
	 * Parses phone on a new thread and posts "(+country) national" into txtv. For example,
	 * "+14155550100" gives country code 1 and national number 4155550100, so the text is "(+1)
	 * 4155550100". With byTag set, the text is written only when txtv's tag equals phone with its
	 * "+" removed, which is the tag resolveName stored. A parse failure is printed and leaves txtv
	 * unchanged.
	 */
	private void parseNumberTask(final String phone, final TextView txtv, final boolean byTag) {

		new Thread(new Runnable(){
			public void run(){
				try {
					Phonenumber.PhoneNumber phoneNumber  = null;
					
					// Because phone starts with "+", libphonenumber reads the country code from
					// the digits rather than from the default region.
					phoneNumber = PhoneNumberUtil.getInstance().parse(phone, App.iso3TOiso2(""));
					PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					
					final String regionCode = "" + phoneNumber.getCountryCode();
					
					StringBuilder strB = new StringBuilder();
					strB.append(phoneNumber.getNationalNumber());
					final String phoneNational = "(+"+regionCode+") "+strB.toString();
					
					handler.post(new Runnable() {
		                @Override
		                public void run() {
		                    if (byTag){
		                    	// Removes every "+" so the string matches the bare number that
		                    	// resolveName stored as the tag.
		                    	if(txtv.getTag().equals(phone.replace("+", "")))
		                    		txtv.setText(phoneNational);
		                    }
		                    else
		                    	txtv.setText(phoneNational);
		                }
		            });
							       
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
			}
		}).start();
	}
}
