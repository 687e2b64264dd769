/*
 * Renders call-history rows from a list of Call objects, showing a direction or voicemail icon,
 * the start time, a spelled-out duration, a recording marker and the line used. The peer number is
 * shown first with a plus sign. resolveName then looks up a contact name on a background thread
 * and posts it through a Handler, caching found names per number. TextView tags hold the number
 * being resolved, so a recycled row does not receive a name meant for an earlier call. killTasks
 * drops name updates that are already queued.
 */
package com.tallerex.mobile.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.utils.DateUtils;
import com.tallerex.mobile.utils.PhoneUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallsAdapter extends ArrayAdapter<Void>{

	private List<Call> mItems;
	private LayoutInflater layoutInflater;
	private Activity mActivity;
	private Typeface faceReg;
	/**
	 * Localised strings are read once here and joined into the duration and line texts on every
	 * bind.
	 */
	private String duration, min, sec, hour, blocked, mPrefFrom, mPrefTo;
	/**
	 * Created on first use; only successful, non-empty lookups are stored, so numbers with no
	 * contact are looked up again on each bind.
	 */
	private Map<String, String> namesCache;
	/**
	 * Bound to the looper of the thread that builds the adapter; lookup results are posted through
	 * it.
	 */
	private Handler handler = new Handler();

	public CallsAdapter(Activity activity, List<Call> items) {
        super(activity,0);
        mItems = items;
        layoutInflater = LayoutInflater.from(activity);
		mActivity = activity;
		faceReg = ((App) mActivity.getApplication()).getGotic3Typeface();
		duration = mActivity.getString(R.string.duration);
		min = mActivity.getString(R.string.min);
		sec = mActivity.getString(R.string.sec);
		hour = mActivity.getString(R.string.hours);
		blocked = mActivity.getString(R.string.blocked);
		mPrefFrom = mActivity.getString(R.string.using_cli);
		mPrefTo = mActivity.getString(R.string.on_line);
    }

	public void killTasks() {
		// The null token removes every pending callback and message on this handler, so queued
		// name updates never run; lookup threads already running are not stopped.
		handler.removeCallbacksAndMessages(null);
	}

    @Override
    public int getCount() {
    	if (mItems == null) {
    		return 0;
    	}
		return mItems.size();
    }
    
    /**
     * A null list leaves the item unadded, but observers are still notified.
     */
    public void addItem(Call item) {
    	if (mItems != null) {
    		mItems.add(item);
    	}
    	notifyDataSetChanged();
    }

	private void resolveName(final TextView tv, final TextView numTv, final String number) {
		if (number != null && tv != null && numTv != null) {
			if (namesCache == null) {
				namesCache = new HashMap<>();
			}
			// Tagging first lets later callbacks detect that the view has been rebound to another
			// number.
			tv.setTag(number);
			if (namesCache.containsKey(number)) {
				final String name = namesCache.get(number);
				if (tv.getTag() != null && tv.getTag().equals(number)) {
					tv.setText(name);
					// Once a name is known, the number moves to the secondary line with a plus
					// sign.
					numTv.setText("+" + number);
					numTv.setVisibility(View.VISIBLE);
				}
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						final String name = PhoneUtils.getNameByPhone(mActivity, number);
						if (name != null && !name.isEmpty()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Rechecks the tag on the handler's thread, so a row rebound
									// since the lookup started is left unchanged, and in that case
									// the name is not cached.
									if (tv.getTag() != null && tv.getTag().equals(number)) {
										namesCache.put(number, name);
										tv.setText(name);
										numTv.setText("+" + number);
										numTv.setVisibility(View.VISIBLE);
									}
								}
							});
						}
					}
				}).start();
			}
		}
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View resultView = convertView;
    	try {
        	if (resultView == null) {
        		resultView = layoutInflater.inflate(R.layout.item_calls_history, null);
        	}
        	Call item = mItems.get(position);

			// The root view is tagged with the call id.
			resultView.setTag(item.getCallId());

			TextView nameText = (TextView) resultView.findViewById(R.id.txtv_name);
			TextView timeText = (TextView) resultView.findViewById(R.id.txtv_time);
			TextView durationText = (TextView) resultView.findViewById(R.id.txtv_duration);
			TextView callerText = (TextView) resultView.findViewById(R.id.txtv_phone);
			TextView calleeText = (TextView) resultView.findViewById(R.id.txtv_phone2);

			timeText.setText(DateUtils.getFullFormatDate(item.getStartCall()));
			durationText.setText(getCallDuration(item));

			ImageView imgv = (ImageView) resultView.findViewById(R.id.imgv_call_status);
			ImageView playable_icon = (ImageView) resultView.findViewById(R.id.imgv_playable_icon);

			if (item.isIncoming()) {
				if (item.isVoiceMail()) {
					imgv.setImageResource(R.drawable.a_ic_voicemail_icon);
				} else {
					imgv.setImageResource(R.drawable.ic_inc_call);
				}
			} else {
				imgv.setImageResource(R.drawable.ic_my_call);
			}

			// A recording URL that is null, empty or the literal text "null" hides the play
			// marker.
			if (item.getRecordingURL() == null || item.getRecordingURL().isEmpty() || item.getRecordingURL().equals("null")) {
				playable_icon.setVisibility(View.GONE);
			} else {
				playable_icon.setVisibility(View.VISIBLE);
			}

			// Black is reset first because recycled views may still be red; only incoming calls
			// whose status is not ANSWER turn red.
			nameText.setTextColor(Color.BLACK);
			if (item.getStatus() != null) {
				if (item.getStatus().equals("ANSWER")) {
					nameText.setTextColor(Color.BLACK);
				} else if (item.isIncoming()) {
					// red
					nameText.setTextColor(getContext().getResources().getColor(R.color.red));
				}
			}

			// Both secondary lines are hidden on every bind and shown again only when this call
			// has text for them.
			callerText.setVisibility(View.GONE);
			calleeText.setVisibility(View.GONE);

			if (item.isIncoming()) {
				String source = item.getSource();
				if (source != null && !source.equals("")) {
					nameText.setText("+" + source);
					resolveName(nameText, callerText, source);
				} else {
					// Clearing the tag makes any pending lookup for the view's previous number
					// skip this row, so the blocked label stays.
					nameText.setTag(null);
					nameText.setText(blocked);
				}

				String text = item.getDID();
				if (text != null && text.length() > 0) {
					// The DID is mapped to a line name and prefixed with the "on line" text;
					// outgoing calls below use the sent CLI with the "using" prefix instead.
					text = Call.getLineName(text);
					calleeText.setVisibility(View.VISIBLE);
					calleeText.setText(mPrefTo + " " + text);
				}
			} else {
				String source = item.getDestination();

				if (source != null && !source.equals("")) {
					nameText.setText("+" + source);
					resolveName(nameText, callerText, source);
				} else {
					nameText.setTag(null);
					nameText.setText(blocked);
				}

				String text = item.getSentCli();
				if (text != null && text.length() > 0) {
					text = Call.getLineName(text);
					calleeText.setVisibility(View.VISIBLE);
					calleeText.setText(mPrefFrom + " " + text);
				}
			}


			nameText.setTypeface(faceReg);
			timeText.setTypeface(faceReg);
			durationText.setTypeface(faceReg);

        	return resultView;
		} catch (Exception e) {
    		return resultView;
		}
    }
    
    /**
     * Splits the elapsed milliseconds into whole hours, minutes within the hour and seconds,
     * leaving out zero hours and zero minutes; 3725 seconds gives hours 1, minutes 2, seconds 5.
     * The hour and minute labels are appended with no space and the seconds label with one, so
     * 3605 seconds gives only the hour and seconds parts.
     */
    private String getCallDuration(Call call) {
    	long dur = DateUtils.getDurations(call.getStartCall(), call.getEndCall()) / 1000L;
    	double minutes = (dur / 60L) % 60;
    	double seconds = dur % 60;
    	long hours = dur / 3600L;

    	String txt = duration + " ";

		if (hours > 0) {
			txt += (int) hours + hour + ", ";
		}

		if (minutes > 0) {
			txt += (int) minutes + min + ", ";
		}

		txt += (int) seconds + " " + sec;

    	return txt;
    }
}
