/*
 * Fetches SMS messages for one number (the `did` argument) from the API, stores the ones not yet
 * in the local database, and tells registered listeners when each fetch starts and ends.
 * `setActivity` must supply a live `MainActivity` before any fetch, since the API client, account
 * id, connection check and output locale all come from it. Per number, Prefs keeps the newest
 * `ReceiveTime` seen, and `getLatestSMSMessages` turns it into the start date of the next request.
 * A lazily built GMT parser is shared by every method that reads `ReceiveTime` strings.
 */
package com.tallerex.mobile.data;

import java.text.ParseException;

import com.onix.httpclient.AsyncHttpResponseHandler;
import com.reactiveandroid.Model;
import com.reactiveandroid.query.Select;
import com.tallerex.mobile.activities.MainActivity;
import com.tallerex.mobile.data.models.SMSMessage;
import com.tallerex.mobile.fragments.SMSConversationFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSManager
{
	public static final int ASCII_SINGLE = 160;
	public static final int ASCII_PART = 153;
	public static final int ASCII_MAX = 1600;
	
	public static final int UNICODE_SINGLE = 70;
	public static final int UNICODE_PART = 67;
	public static final int UNICODE_MAX = 400;
	
	/**
	 * `onSMSStartedUpdating` is called just before a request is sent, and `onSMSUpdated` after its
	 * success or failure, both with the same `did`.
	 */
	public interface SMSListener
	{
		public void onSMSStartedUpdating(String did);
		public void onSMSUpdated(String did);
	}

	/**
	 * Kept in registration order; `addSMSListener` skips entries that are already
	 * `equals`-present, and `needShowSMSPopup` inspects the same list.
	 */
	private static List<SMSListener> listeners = new ArrayList<SMSListener>();	
	/**
	 * Built on first use by `getSMSTimeFormatIn` and then reused by every parse in this class.
	 */
	private static SimpleDateFormat smsTimeFormatIn;
	/**
	 * While this is null or finishing, `getSMSMessages` does nothing; `getSMSTimeFormatOut` also
	 * reads its locale from here.
	 */
	private static MainActivity activity;
	
	/**
	 * Returns without firing any listener when there is no live activity or no connection.
	 * postAction runs only on success, even when the body fails to parse; onSMSUpdated runs either way.
	 */
	private static void getSMSMessages(String did, String lastSyncorDate, String to, final Runnable postAction)
	{
		if(activity == null || activity.isFinishing())
			return;
		
		if (!activity.checkConnection())
			return;

		// Listeners hear the start before the request goes out, so each start is matched by
		// exactly one `onSMSUpdated`, from either `onSuccess` or `onFailure`.
		fireListenersOnStart(did);
		activity.getApiClient().getSMSMessages(did, activity.getUserInfo().getAccountId(), lastSyncorDate, to, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, String content)
			{
				super.onSuccess(statusCode, content);
				try
				{
					JSONArray jsa = new JSONArray(content);
					for (int i = 0; i < jsa.length(); i++)
					{
						// A per-item catch, so a message with a missing key (`getString` throws)
						// is skipped without losing the rest of the array.
						try
						{
							JSONObject messageJSONObject = jsa.getJSONObject(i);

							// Deduplicates on the server `Id`: a message already stored is neither
							// saved again nor updated, which lets overlapping fetches repeat
							// messages harmlessly.
							long count = Select.from(SMSMessage.class).where("MessageId=?", messageJSONObject.getString("Id")).count();
							if(count == 0)
							{
								SMSMessage message = new SMSMessage();
								message.setMessageId(messageJSONObject.getString("Id"));
								message.setDirection(messageJSONObject.getString("Direction"));
								message.setFromN(messageJSONObject.getString("From"));
								message.setMessage(messageJSONObject.getString("Message"));

								// lastSyncTime
								try
								{
									String lastDate = Prefs.getString("PREFS_LAST_SMS_TIME" + did, "");
									// Keeps the latest time per number: with a saved 10:00 and a
									// message at 09:30 the pref stays at 10:00, while a message at
									// 10:05 replaces it. This runs before the `To`/`From` check
									// below, so it counts messages that end up not saved too.
									if(lastDate.isEmpty() || getSMSTimeFormatIn().parse(messageJSONObject.getString("ReceiveTime")).after(getSMSTimeFormatIn().parse(lastDate)))
									{
										Prefs.save("PREFS_LAST_SMS_TIME" + did, messageJSONObject.getString("ReceiveTime"));
									}
								}
								catch (ParseException e)
								{
								}

								// An unparsable time only skips the pref update above; the message
								// itself is still stored with the raw string.
								message.setReceiveTime(messageJSONObject.getString("ReceiveTime"));
								message.setStatus(messageJSONObject.getString("Status"));
								message.setSupplier(messageJSONObject.getString("Supplier"));
								message.setToN(messageJSONObject.getString("To"));
								message.setIsRead("false");

								// A message with an empty recipient or sender is not saved.
								if(!message.getToN().isEmpty() && !message.getFromN().isEmpty())
									message.save();
							}

						}
						catch (Exception e) {}
					}
				}
				catch (Exception e) {}
				
				if (postAction != null)
				{
					postAction.run();
				}
				
				fireListenersOnEnd(did);
			}
			
			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				fireListenersOnEnd(did);
			}
		});
		
	}

	public static void getAllSMSMessages(String did, Runnable postAction)
	{
		// Sends `"0"` for both the start and the `to` arguments, the same start value
		// `getLatestSMSMessages` uses when no time is saved.
		getSMSMessages(did, "0", "0", postAction);
	}

	public static void getLatestSMSMessages(String did, Runnable postAction)
	{
		String startDate = "0";
		String savedDate = Prefs.getString("PREFS_LAST_SMS_TIME" + did, "");
		
		if (!savedDate.isEmpty())
		{
			try
			{
				// Reduces the saved GMT timestamp to a `yyyy-MM-dd` day, formatted in the device's
				// default zone, so the request covers that whole day again and the `MessageId`
				// check drops repeats. A failed parse falls back to `"0"`.
				startDate = getSMSTimeFormatForRequest().format(getSMSTimeFormatIn().parse(savedDate));
			}
			catch (java.text.ParseException e)
			{
				e.printStackTrace();
				startDate = "0";
			}
		}
		
		getSMSMessages(did, startDate, "0", postAction);
	}

	public static void addSMSListener(SMSListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public static void markAllAsRead(Runnable postAction)
	{
		// Selects unread messages across all numbers, not just one `did`.
		List<Model> unreadSMS = Select.from(SMSMessage.class).where("IsRead='false'").fetch();
		for(Model msg : unreadSMS)
		{
			try
			{
				SMSMessage sms = (SMSMessage) msg;
				sms.setIsRead("true");
				sms.save();
				// Runs once per message marked read, after its save, and never when nothing is
				// unread.
				postAction.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static void removeSMSListener(SMSListener listener)
	{
		listeners.remove(listener);	
	}
	
	public static void clearSMSListeners()
	{
		listeners.clear();
	}
	
	private static void fireListenersOnStart(String did)
	{	
		for (SMSListener l : listeners)
		{
			// Null entries are skipped rather than removed.
			if(l != null)
				l.onSMSStartedUpdating(did);
		}
	}
	
	private static void fireListenersOnEnd(String did)
	{	
		for (SMSListener l : listeners)
		{
			if(l != null)
				l.onSMSUpdated(did);
		}
	}

	/**
	 * Returns false while any registered listener is an `SMSConversationFragment`, and true
	 * otherwise, including when the list is empty.
	 */
	public static boolean needShowSMSPopup()
	{
		boolean out = true;
		for (SMSListener l : listeners)
		{
			if (l instanceof SMSConversationFragment) {
				out = false;
			}
		}
		return out;
	}
		
	/**
	 * Returns null when the receive time is missing or does not match the input pattern.
	 */
	public static Date getSMSDate(SMSMessage sms)
	{
		try
		{
			return getSMSTimeFormatIn().parse(sms.getReceiveTime());
		}
		catch (Exception e)
		{
		}
		
		return null;
	}

	public static MainActivity getActivity()
	{
		return activity;
	}

	public static void setActivity(MainActivity act)
	{
		activity = act;
	}
	
	public static SimpleDateFormat getSMSTimeFormatIn()
	{
		if(smsTimeFormatIn == null)
		{
			smsTimeFormatIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// Input times are read as GMT in the `yyyy-MM-dd'T'HH:mm:ss` shape of `ReceiveTime`.
			smsTimeFormatIn.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		
		return smsTimeFormatIn;
	}

	public static SimpleDateFormat getSMSTimeFormatOut()
	{
		// A new instance on each call, localized by the activity's configuration, so the activity
		// must be set.
		return new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", activity.getResources().getConfiguration().locale);
	}
	
	public static SimpleDateFormat getSMSTimeFormatForRequest()
	{
		return new SimpleDateFormat("yyyy-MM-dd");
	}
}
