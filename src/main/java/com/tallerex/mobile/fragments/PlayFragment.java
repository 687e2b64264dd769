/*
 * Shows the details of one Call record and plays its recording. A ToggleButton starts and stops
 * playback, and a Handler-driven progress bar follows it. setCall must run before the view is
 * created, because fill reads the call immediately. The recording location comes from setSource.
 * Checking the button prepares a MediaPlayer asynchronously and starts the bar once it is ready.
 * Unchecking the button, whether by the user or by the bar reaching its end, releases the player,
 * and onPause releases it too.
 */
package com.tallerex.mobile.fragments;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.Call;
import com.tallerex.mobile.utils.DateUtils;
import com.tallerex.mobile.utils.PhoneUtils;

import java.io.IOException;

public class PlayFragment extends SecondaryFragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

    /**
     * Must be set through setCall before onCreateView, since fill dereferences it.
     */
    private Call call;
    private static final String TAG = "PlayFragment";
    /**
     * Passed to MediaPlayer.setDataSource. When null or empty, checking the play button plays
     * nothing.
     */
    private String source;
    private ToggleButton playOldButton;
    private ProgressBar playBar;
    /**
     * Posts the progress-bar ticks. onPause removes all of its callbacks.
     */
    private Handler handler = new Handler();
    private TextView playSec;
    /**
     * Null whenever nothing is loaded. stopPlaying and onPause both release it and set it back to
     * null.
     */
    private MediaPlayer player;
    private TextView mTxvFromName;
    private TextView mTxvToName;
    private TextView mTxvFromNumber;
    private TextView mTxvToNumber;
    private TextView mTxvUsingNumber;
    private TextView mTxvDate;
    private TextView mTxvTime;
    private TextView mTxvDuration;
    private TextView mTxvCallType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			     Bundle savedInstanceState) {
	mRootElement = inflater.inflate(R.layout.frgm_play, null);
	mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
	playOldButton = (ToggleButton) mRootElement
			.findViewById(R.id.play_play_button);
	playOldButton.setOnCheckedChangeListener(this);
	playBar = (ProgressBar) mRootElement.findViewById(R.id.play_bar);
	playSec = (TextView) mRootElement.findViewById(R.id.play_secs);

	TextView mTitle = (TextView) mRootElement.findViewById(R.id.title_tv);
	mTxvFromName = (TextView) mRootElement.findViewById(R.id.txtv_name_from);
	mTxvToName = (TextView) mRootElement.findViewById(R.id.txtv_name_to);

	mTxvFromNumber = (TextView) mRootElement.findViewById(R.id.txtv_phone_from);
	mTxvToNumber = (TextView) mRootElement.findViewById(R.id.txtv_phone_to);
	mTxvUsingNumber = (TextView) mRootElement.findViewById(R.id.txtv_using_number);

	mTxvDate = (TextView) mRootElement.findViewById(R.id.txtv_date);
	mTxvDuration = (TextView) mRootElement.findViewById(R.id.txtv_duration);
	mTxvTime = (TextView) mRootElement.findViewById(R.id.txtv_hours);
	mTxvCallType = (TextView) mRootElement.findViewById(R.id.txtv_call_type);
	// fill info
	fill(call);

	return mRootElement;
    }


    /**
     * Fills the detail rows from the call's start and end times, direction, numbers and line.
     * Numbers with a contact name found by PhoneUtils get a name row plus a separate "+number"
     * row. Numbers without a name show only "+number" in the name row.
     */
    private void fill(Call call) {
	mTxvTime.setText(DateUtils.getTimeOnlyFormat(call.getStartCall()));
	mTxvDate.setText(DateUtils.getDateOnlyFormat(call.getStartCall()));
	mTxvDuration.setText(getCallDuration(call));
	mTxvFromNumber.setVisibility(View.GONE);
	mTxvToNumber.setVisibility(View.GONE);
	// fill one holder or another
	if (call.isIncoming()) {
	    if (call.isVoiceMail()) {
		mTxvCallType.setText(getMainActivity().getString(R.string.call_voicemail));
	    } else {
		mTxvCallType.setText(getMainActivity().getString(R.string.call_type_incoming));
	    }
	    // set to
	    String fromName = call.getSource();
	    // An empty or null source is shown as blocked.
	    if (fromName != null && !fromName.equals("")) {

		String fromNamePhone = PhoneUtils.getNameByPhone(getMainActivity(),fromName);
		if (fromNamePhone == null) {
		    mTxvToName.setText(getMainActivity().getString(R.string.pref_from) + " +"+fromName);
		} else {
		    mTxvToNumber.setText("+"+fromName);
		    mTxvToName.setText(getMainActivity().getString(R.string.pref_from) + " " + fromNamePhone);
		    mTxvToNumber.setVisibility(View.VISIBLE);
		}
	    } else {
		mTxvFromName.setText(getMainActivity().getString(R.string.blocked));
	    }
	    // The DID is the line the call arrived on. Call.getLineName turns it into the text shown
	    // after the on-line label.
	    String plLine = call.getDID();
	    if (plLine != null && plLine.length() > 0) {
		String phoneLineName = Call.getLineName(plLine);
		mTxvUsingNumber.setVisibility(View.VISIBLE);
		mTxvUsingNumber.setText(getResources().getString(R.string.on_line) + " " + phoneLineName);
	    }
	} else {
	    mTxvCallType.setText(getMainActivity().getString(R.string.call_type_outcoming));
	    // set from
	    String plLine = call.getDID();
	    if (plLine != null && plLine.length() > 0) {
		String phoneLineName = Call.getLineName(plLine);
		mTxvFromName.setText(getMainActivity().getString(R.string.pref_from) + " " + phoneLineName);
			// The raw number row is shown only when getLineName returned something other than "+"
			// plus the DID itself.
			if(!phoneLineName.equals("+"+plLine)){
		mTxvFromNumber.setText("+"+plLine);
		mTxvFromNumber.setVisibility(View.VISIBLE);
		}
	    }
	    // set to
	    String toPhone = call.getDestination();
	    if (toPhone != null && !toPhone.equals("")) {
		final String phoneName = PhoneUtils.getNameByPhone(getMainActivity(),toPhone);
		if (phoneName == null) {
		    mTxvToName.setText("+"+toPhone);
		} else {
		    mTxvToNumber.setText("+"+toPhone);
		    mTxvToName.setText(getMainActivity().getString(R.string.pref_to) + " " + phoneName);
		    mTxvToNumber.setVisibility(View.VISIBLE);
		}
	    } else {
		mTxvToName.setText(getMainActivity().getString(R.string.blocked));
	    }

	    // The sent CLI is the caller ID used for the outgoing call, shown by its line name.
	    String usingCLI = call.getSentCli();
	    if (usingCLI != null && usingCLI.length() > 0) {
		String cliName = Call.getLineName(usingCLI);
		mTxvUsingNumber.setVisibility(View.VISIBLE);
		mTxvUsingNumber.setText(getMainActivity().getString(R.string.using_cli) + " " + cliName);
	    }

	}
    }



    /**
     * Builds the text from the start-to-end milliseconds. For example, 3725000 ms gives sec 3725,
     * hrs 1, min (3725/60)%60 = 2 and hour 3725%60 = 5, so the result is "1<hours>, 2<min>, 5
     * <sec>". Zero hours or minutes are left out, but seconds are always appended, so 0 ms yields
     * "0 <sec>".
     */
    private String getCallDuration(Call call) {
	long milis = DateUtils.getDurations(call.getStartCall(),call.getEndCall() );
	long sec = milis / 1000;
	double min = (sec / 60) % 60;
	double hour = sec % 60;
	long hrs = sec / 3600;
	String durationStr = "";
	if( hrs > 0){
		durationStr += (int)hrs + getMainActivity().getString(R.string.hours) +", ";
	}
	if (min > 0) {
	    durationStr += (int)min + getMainActivity().getString(R.string.min) +", ";
	}

	durationStr += (int)hour + " " + getMainActivity().getString(R.string.sec);
	return durationStr;
    }

    /**
     * Takes max as the track length in ms and sets progress to wall-clock time elapsed since the
     * start, polling every 100 ms. Polling stops when the player is no longer playing or elapsed
     * time reaches max. Either way the button is unchecked, which calls stopPlaying through
     * onCheckedChanged. With max 5000, progress climbs in ~100 ms steps and is pinned to 5000 at
     * the end.
     */
    private void startOldBar(final int max) {
	playBar.setMax(max);
	playBar.setProgress(0);
	final long startT = System.currentTimeMillis();
	handler.postDelayed(new Runnable() {
	    @Override
	    public void run() {
		long x = System.currentTimeMillis() - startT;
		if (x < max) {
		    playBar.setProgress((int) x);
		    if (player != null && player.isPlaying()) {
			handler.postDelayed(this, 100);
		    } else {
			playOldButton.setChecked(false);
		    }
		} else {
		    playBar.setProgress(max);
		    playOldButton.setChecked(false);
		}
	    }
	}, 100);
    }

    /**
     * Safe to call when nothing is loaded: a null player returns at once.
     */
    private void stopPlaying() {
	Log.i("RECORDING", "START PLAYING");
	if (player == null) {
	    return;
	}
	player.stop();
	player.release();
	player = null;
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    /**
     * Returns without action if a player is already playing or the source is empty.
     */
    private void playExisting(final String sourcePlay) {
	if (player != null && player.isPlaying()) {
	    return;
	}
	if (sourcePlay == null || sourcePlay.isEmpty()) {
	    return;
	}

	player = new MediaPlayer();
	try {
	    player.setDataSource(sourcePlay);
	    // we disable the play button till finish preparing
	    playOldButton.setEnabled(false);
	    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
		    // we can enable the play button
		    playOldButton.setEnabled(true);
		    // fire and forget the player, it will stop automatically
		    player.start();
		    // start a progress bar
		    startOldBar(player.getDuration());
		}
	    });
	    // Prepares off the calling thread. onPrepared then re-enables the button, starts playback
	    // and starts the bar with the track length.
	    player.prepareAsync();
	} catch (IOException e) {
	    e.printStackTrace();
	    // The player is nulled before unchecking the button. The stopPlaying call this triggers
	    // therefore finds no player and returns.
	    player.release();
	    player = null;
	    playOldButton.setChecked(false);
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
    }

    /**
     * Stops the bar's polling and releases any player, so nothing keeps playing while the fragment
     * is paused. Failures are only logged.
     */
    @Override
    public void onPause() {
	super.onPause();
	try {
	    handler.removeCallbacksAndMessages(null);
	    if (player != null) {
		player.stop();
		player.release();
		player = null;
	    }
	} catch (Exception e) {
	    TallerexLogger.log(TAG, TAG, "failed onPause: " + e.getMessage());
	}
    }

    @Override
    public String getTitle() {
	return getActivity().getResources().getString(R.string.lang);
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	    case R.id.back_view:
		getMainActivity().popFragments();
		break;
	    default:
		break;
	}
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	switch (buttonView.getId()) {
	    case R.id.play_play_button:
		// Checking starts playback of source, and unchecking releases the player. startOldBar and
		// the error path in playExisting both uncheck the button to stop it.
		if (isChecked) {
		    playExisting(source);
		} else {
		    stopPlaying();
		}
		break;
	}
    }

    @Override
    public boolean onBackPressed() {
	return super.onBackPressed();
    }

    public String getSource() {
	return source;
    }

    public void setSource(String source) {
	this.source = source;
    }

    public void setCall(Call call) {
	this.call = call;
    }
}
