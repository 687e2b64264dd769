/*
 * Records, replays and uploads a personal voicemail greeting for one package, and switches whether
 * that greeting is used. setPack must run before the view is built, because onCreateView reads the
 * package for the title and the starting state. A take is written as a WAV file at a fixed
 * external-storage path. Replaying that take and playing the stored greeting share one MediaPlayer
 * field, and one Handler drives both progress bars. Saving passes the file path to the API
 * client's upload, and the upload receiver stores the returned URL, clears the unsaved flag and
 * can leave the screen.
 */
package com.tallerex.mobile.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.onix.httpclient.AsyncHttpResponseHandler;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;

import java.io.File;
import java.io.IOException;

import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

import org.json.JSONObject;

public class RecordFragment extends SecondaryFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * playRecButton replays the fresh take; recButton starts and stops capture through
	 * onCheckedChanged.
	 */
	private ToggleButton playRecButton;
	private ToggleButton recButton;

	/**
	 * Plays the greeting already stored at the package's greeting path.
	 */
	private ToggleButton playOldButton;

	private CheckBox enableBox;

	/**
	 * A new recorder is built for each take and set to null after it stops, so onPause treats
	 * non-null as a take in progress.
	 */
	private Recorder corder;

	/**
	 * One player is shared by both playback buttons, so each start path refuses to begin while it
	 * is playing.
	 */
	private MediaPlayer player;

	private ImageButton saveButton;

	/**
	 * Set when a finished take exists on disk but has not been uploaded; the back paths check it
	 * before leaving.
	 */
	private boolean unsaved = false;

	/**
	 * Runs the 100 ms progress ticks; onPause removes every pending callback.
	 */
	private Handler handler = new Handler();

	private ProgressBar recBar;
	private ProgressBar playBar;
	private TextView recSec;
	private TextView playSec;

	private View recorderView;
	private View playerView;

	private com.tallerex.mobile.data.models.userinfo.Package pack;

	public static final int MAX_DURATION_MS = 30000;

	/**
	 * True only between a successful start and stopRecording; it blocks saving and checkbox
	 * changes.
	 */
	private boolean recording = false;

	/**
	 * Read when the upload completes, so a save chosen from the exit prompt leaves only after the
	 * server answers.
	 */
	private boolean exitAfterSave = false;

	/**
	 * Receives the greeting upload results, but only between onResume and onPause, where it is
	 * registered and unregistered.
	 */
	private final UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver(){
		@Override
		public void onProgress(String uploadId, int progress) { }

		@Override
		public void onProgress(String uploadId, long uploadedBytes, long totalBytes) { }

		@Override
		public void onError(String uploadId, Exception exception) {
			// unsaved stays true here, so the user can retry the save.
			TallerexLogger.log(null, "Api", "SetPersonalGreeting Response fail: "+exception.getMessage());
			getMainActivity().hideTransparrentDialog();
			getMainActivity().showFailAlert(null);

		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {

			getMainActivity().hideTransparrentDialog();
			TallerexLogger.log(null, "Api", "Request: SetPersonalGreeting;  Response success: "+serverResponseMessage);

			try{
				// A body that is not JSON or has no URL key throws into the catch, which alerts
				// and leaves unsaved set.
				JSONObject jo = new JSONObject(serverResponseMessage);
				String url = jo.getString("URL");
				// An empty URL leaves the stored path unchanged, but the take still counts as
				// saved.
				if(url != null && !url.isEmpty()){
					pack.getVoiceMailFeature().setPersonalGreetingPath(url);
					pack.save();
					enablePersonalGreeting();
				}

				unsaved = false;

				if(exitAfterSave){
					getMainActivity().popFragments();
				}
			}catch(Exception e){
				getMainActivity().showFailAlert(null);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootElement = inflater.inflate(R.layout.frgm_record, null);

		mRootElement.findViewById(R.id.back_view).setOnClickListener(this);

		playRecButton = (ToggleButton)mRootElement.findViewById(R.id.record_play_button);
		playRecButton.setOnCheckedChangeListener(this);
		// Replay and save stay disabled until a take exists.
		playRecButton.setEnabled(false);
		recButton = (ToggleButton)mRootElement.findViewById(R.id.record_rec_button);
		recButton.setOnCheckedChangeListener(this);

		saveButton = (ImageButton)mRootElement.findViewById(R.id.record_save_button);
		saveButton.setOnClickListener(this);
		saveButton.setEnabled(false);

		playOldButton = (ToggleButton)mRootElement.findViewById(R.id.play_play_button);
		playOldButton.setOnCheckedChangeListener(this);

		enableBox = (CheckBox)mRootElement.findViewById(R.id.use_personal_box);
		enableBox.setOnCheckedChangeListener(this);

		recBar = (ProgressBar)mRootElement.findViewById(R.id.record_bar);
		playBar = (ProgressBar)mRootElement.findViewById(R.id.play_bar);
		recSec = (TextView)mRootElement.findViewById(R.id.record_secs);
		playSec = (TextView)mRootElement.findViewById(R.id.play_secs);


		recorderView = mRootElement.findViewById(R.id.record_container);
		playerView = mRootElement.findViewById(R.id.play_container);

		TextView titleTv = (TextView)mRootElement.findViewById(R.id.title_tv);

		// The first product is used, so at least one must exist. If it has no free text, its DID
		// is parsed using the ISO-2 region converted from its location code. For example, country
		// code 44 and national number 2071234567 give "(+44) 2071234567". Any parse error falls
		// back to the raw DID.
		String titleStr = pack.getProduct().get(0).getFreetext();
		if(titleStr == null || titleStr.isEmpty()){
			try{
				Phonenumber.PhoneNumber numberProto = PhoneNumberUtil.getInstance().parse(pack.getProduct().get(0).getDID(), App.iso3TOiso2(pack.getProduct().get(0).getDIDLocationISO()));
				PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);

				StringBuilder sb = new StringBuilder(numberProto.getNationalNumber()+"");
				titleStr = "(+"+numberProto.getCountryCode()+") "+sb.toString();
			}catch(Exception e){
				titleStr = pack.getProduct().get(0).getDID();
			}
		}

		titleTv.setText(titleStr);


		// The starting label, "0/30", matches the 30-second recording bar.
		setRecTime(0, 30);

		// The checkbox listener is already attached, but its case ignores changes before the
		// fragment is resumed, so this setChecked sends no API call.
		if(pack.getVoiceMailFeature().getPersonalGreetingEnabled()){
			enableBox.setChecked(true);
			enablePersonalGreeting();
		}else{
			recorderView.setVisibility(View.GONE);
			playerView.setVisibility(View.GONE);
			enableBox.setChecked(false);
		}

		return mRootElement;
	}

	private PullableSource mic() {
		// Mono 16-bit PCM at 44100 Hz is 88,200 bytes per second, so a full 30 s take holds about
		// 2.6 MB of samples.
		return new PullableSource.Default(new AudioRecordConfig.Default(MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT, AudioFormat.CHANNEL_IN_MONO, 44100));
	}

	private void initRecorder() {
		// Each call writes to the same file, replacing the previous take.
		corder = OmRecorder.wav(new PullTransport.Default(mic()), getRecordFile());

	}

	/**
	 * Both helpers resolve the same file: the path string is used by the player, the upload and
	 * the delete, and the File by the recorder.
	 */
	private String getRecordFilePath() {
		return Environment.getExternalStorageDirectory() + "/"
		+ "Tallerex_temp_greeting.wav";
	}

	private File getRecordFile() {
		return new File(Environment.getExternalStorageDirectory()
		.getAbsolutePath(), "Tallerex_temp_greeting.wav");
	}

	private void enablePersonalGreeting(){
		Animation slideIn = AnimationUtils.loadAnimation(getMainActivity(),R.anim.slide_in_right);
		slideIn.setInterpolator(new DecelerateInterpolator());

		// The recorder panel slides in only when it is hidden. The player panel is shown and
		// animated whenever a stored greeting path exists.
		if(recorderView.getVisibility() != View.VISIBLE){
			recorderView.setVisibility(View.VISIBLE);
			recorderView.startAnimation(slideIn);
		}

		if(pack.getVoiceMailFeature().getPersonalGreetingPath() != null && !pack.getVoiceMailFeature().getPersonalGreetingPath().isEmpty()){
			playerView.setVisibility(View.VISIBLE);
			playerView.startAnimation(slideIn);
		}

	}

	/**
	 * The local model and the panels change only after the server accepts the switch.
	 */
	private void setGreetingEnabledA(final boolean enable){

		getMainActivity().showTransparrentDialog();
		getMainActivity().getApiClient().setVmgEnabled(enable, pack.getPackageRegistrationID(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String responseBody) {
				super.onSuccess(statusCode, responseBody);
				pack.getVoiceMailFeature().setPersonalGreetingEnabled(enable);
				pack.save();
				getMainActivity().hideTransparrentDialog();

				if(enable){
					enablePersonalGreeting();
				}else{
					disablePersonalGreeting();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

				getMainActivity().hideTransparrentDialog();
				getMainActivity().showFailAlert(null);

				// The listener is detached while the checkbox is reverted, so the rollback does
				// not trigger another API call.
				enableBox.setOnCheckedChangeListener(null);
				enableBox.setChecked(pack.getVoiceMailFeature().getPersonalGreetingEnabled());
				enableBox.setOnCheckedChangeListener(RecordFragment.this);
			}

		});
	}

	private void disablePersonalGreeting(){

		if(player != null && player.isPlaying()){
			stopPlaying();
		}

		Animation slideOut = AnimationUtils.loadAnimation(getMainActivity(),R.anim.slide_out_right);
		slideOut.setInterpolator(new AccelerateInterpolator());

		recorderView.setVisibility(View.GONE);
		playerView.setVisibility(View.GONE);

		recorderView.startAnimation(slideOut);

		if(pack.getVoiceMailFeature().getPersonalGreetingPath() != null && !pack.getVoiceMailFeature().getPersonalGreetingPath().isEmpty()){
			playerView.startAnimation(slideOut);
		}

		// Turning the greeting off discards any take not yet sent and resets save and replay.
		deleteFile();
		unsaved = false;
		saveButton.setEnabled(false);
		playRecButton.setEnabled(false);
	}

	private void startRecording(){

		Log.i("RECORDING", "START RECORDING");
		
		initRecorder();

		try {
			corder.startRecording();
			// The flags change only after the start succeeds. On failure, unchecking recButton
			// re-enters stopRecording, which returns at once because recording is still false.
			recording = true;
			playRecButton.setEnabled(false);
			saveButton.setEnabled(false);

			// The bar runs for 30000 ms, and the tick that reaches the end stops the take. The
			// checkbox is locked for the length of the take.
			startRecBar(30000);
			
			enableBox.setEnabled(false);

		} catch (Exception e) {
			Log.e(RecordFragment.class.getName(),
			"Unknown error occurred in prepare()");
			e.printStackTrace();
			recButton.setChecked(false);
			getMainActivity().showFailAlert(null);
		}
	}

	long lastPart = 0;

	/**
	 * Polls every 100 ms using wall-clock time since the call, not the player position. With max
	 * 30000, a tick at 12,345 ms sets progress 12345 and the label "12/30". Replay reuses it with
	 * the player's duration in milliseconds. When nothing is recording or playing, it unchecks the
	 * replay button, whose listener releases the finished player.
	 */
	private void startRecBar(final int max){

		recBar.setMax(max);
		recBar.setProgress(0);

		lastPart = 0;

		final long startT = System.currentTimeMillis();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				long thisPart = System.currentTimeMillis() - startT;
				
				if(thisPart < max){
					
					
					recBar.setProgress((int) thisPart);
					setRecTime((int)(thisPart / 1000), max/1000);

					if(recording || player != null && player.isPlaying()){
						handler.postDelayed(this, 100);
					}else{
						playRecButton.setChecked(false);
					}
				}else{
					// Past the end, the bar is filled; stopRecording is skipped when only
					// replaying.
					setRecTime(max/1000, max/1000);
					recBar.setProgress(max);

					if(recording){
						stopRecording();
					}

					playRecButton.setChecked(false);
				}
			}
		}, 100);

	}

	/**
	 * The same polling loop for the stored-greeting bar, without a seconds label.
	 */
	private void startOldBar(final int max){

		playBar.setMax(max);
		playBar.setProgress(0);

		final long startT = System.currentTimeMillis();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				long thisPart = System.currentTimeMillis() - startT;
				
				if(thisPart < max){
					
					playBar.setProgress((int) thisPart);

					if(recording || player != null && player.isPlaying()){
						handler.postDelayed(this, 100);
					}else{
						playOldButton.setChecked(false);
					}
				}else{
					playBar.setProgress(max);
					playOldButton.setChecked(false);
				}
			}
		}, 100);

	}

	private void setRecTime(int time, int total){
		recSec.setText(time+"/"+total+getString(R.string.rec_sec));
	}

	private void stopRecording() {

		// This guard lets the listener re-enter safely when recButton is unchecked below.
		if(!recording)
		return;

		Log.i("RECORDING", "STOP RECORDING");

		try {
			// A failed stop is only logged; whether the file exists decides the outcome.
			corder.stopRecording();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Set to null so onPause does not try to stop this take again.
		corder = null;

		recording = false;

		enableBox.setEnabled(true);

		recButton.setChecked(false);

		// Whether the file exists decides if the take can be replayed and saved.
		File recordFile = new File(getRecordFilePath());

		if(recordFile.exists()){
			unsaved = true;

			playRecButton.setEnabled(true);
			saveButton.setEnabled(true);
		}else{
			unsaved = false;

			playRecButton.setEnabled(false);
			saveButton.setEnabled(false);

			getMainActivity().showFailAlert(null);
		}
	}

	private void playRecording() {

		if(player != null && player.isPlaying())
		return;

		Log.i("RECORDING", "START PLAYING");

		player = new MediaPlayer();

		try {

			player.setDataSource(getRecordFilePath());
			player.prepare();
			player.start();

			// getDuration is in milliseconds, so replay drives the recording bar and label.
			startRecBar(player.getDuration());

		} catch (IOException e) {
			// Unchecking the button calls stopPlaying, which returns at once because player is
			// already null.
			e.printStackTrace();
			player.release();
			player = null;
			playRecButton.setChecked(false);
		}
	}

	private void stopPlaying() {

		Log.i("RECORDING", "START PLAYING");

		if(player == null)
		return;

		try{
			// A player that has already finished is released here as well.
			if(player.isPlaying()){
				player.stop();
			}
			player.release();
			player = null;

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void saveRecording(boolean fromExit) {
		// The upload is asynchronous; its result reaches uploadReceiver, not this method.
		if(recording){
			return;
		}

		if(player != null && player.isPlaying()){
			stopPlaying();
		}

		exitAfterSave = fromExit;
		
		getMainActivity().showTransparrentDialog();
		// The server identifies the greeting by the package registration ID and the first
		// product's DID.
		getMainActivity().getApiClient().setPersonalGreeting(getMainActivity(), getRecordFilePath(), pack.getPackageRegistrationID(), pack.getProduct().get(0).getDID());
	}


	@Override
	public void onResume() {
		super.onResume();
		uploadReceiver.register(getMainActivity());
	}

	private void playExisting(String existingPath){

		if(player != null && player.isPlaying()){
			return;
		}

		if(existingPath == null || existingPath.isEmpty()){
			return;
		}

		Log.i("RECORDING", "START PLAYING");

		player = new MediaPlayer();

		try {

			player.setDataSource(existingPath);

			// The button is locked during the asynchronous prepare; onPrepared unlocks it, starts
			// playback and starts the bar.
			playOldButton.setEnabled(false);

			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {

					playOldButton.setEnabled(true);

					player.start();
					startOldBar(player.getDuration());

				}

			});
			// The stored path is the URL saved from an upload response, so preparing is done off
			// the calling thread.
			player.prepareAsync();

		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
			playOldButton.setChecked(false);
		}
	}


	private void deleteFile(){
		try{
			// A failed or missing delete is ignored.
			new File(getRecordFilePath()).delete();
		}catch(Exception e){}

	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.record_save_button:
			saveRecording(false);
			break;
		case R.id.back_view:

			// Same rule as onBackPressed: an unsaved take needs a choice before leaving.
			if(unsaved){
				promptExitUnsaved();
			}else{
				getMainActivity().popFragments();
			}

		}
	}


	private void promptExitUnsaved(){
		AlertDialog.Builder alBuilder = new AlertDialog.Builder(getMainActivity());

		alBuilder.setMessage(getResources().getString(R.string.alert_unsaved_recording));
		// Save uploads and leaves only when the upload completes. Discard leaves at once, and
		// onDestroy removes the file.
		alBuilder.setPositiveButton(getResources().getString(R.string.alert_unsaved_recording_save),  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRecording(true);
			}
		});

		alBuilder.setNegativeButton(R.string.alert_unsaved_recording_discard, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getMainActivity().popFragments();
			}
		});

		alBuilder.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The temporary take is deleted whether or not it was uploaded.
		deleteFile();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pending ticks are removed first, so none runs against the player released below.
		handler.removeCallbacksAndMessages(null);

		// stopRecording marks the interrupted take unsaved if its file exists.
		if(corder != null){
			stopRecording();
		}

		if(player != null){
			player.stop();
			player.release();
			player = null;
		}

		uploadReceiver.unregister(getMainActivity());
	}

	@Override
	public String getTitle() {
		return getActivity().getResources().getString(R.string.lang);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Both playback buttons share one case and pick their source by id; unchecking either
		// releases the shared player.
		switch(buttonView.getId()){
			case R.id.record_rec_button:

				if(isChecked){
					startRecording();
				}else{
					stopRecording();
				}

				break;
			case R.id.record_play_button:

			case R.id.play_play_button:

				if(buttonView.getId() == R.id.record_play_button){
					if(isChecked){
						playRecording();
					}else{
						stopPlaying();
					}
				}else{
					if(isChecked){
						playExisting(pack.getVoiceMailFeature().getPersonalGreetingPath());
					}else{
						stopPlaying();
					}
				}

				break;
			case R.id.use_personal_box:
				// Skipped before resume, which covers the setChecked in onCreateView, and during a
				// take.
				if(!isResumed() || recording) break;
				setGreetingEnabledA(isChecked);
				break;
		}
	}

	@Override
	public boolean onBackPressed() {

		// Returning true consumes the back press while the prompt is shown.
		if(unsaved){
			promptExitUnsaved();
			return true;
		}

		return super.onBackPressed();
	}

	/**
	 * Must run before onCreateView, which reads the package right away.
	 */
	public void setPack(com.tallerex.mobile.data.models.userinfo.Package packg) {
		pack = packg;
	}
}
