/*
 * Records a voice greeting from the microphone into a WAV file in the external storage root, plays
 * it back, and uploads it for the first product of a package. It can also stream the package's
 * currently stored greeting from its saved path. setPack must be called before the view is
 * created, because onCreateView reads the package. Recording, both kinds of playback and the
 * progress runnables share one MediaPlayer field and one Handler, and the runnables poll every 100
 * ms. The upload result arrives through a broadcast receiver that is live between onResume and
 * onPause, and the temp file is deleted in onDestroy.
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alexbbb.uploadservice.UploadServiceBroadcastReceiver;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.tallerex.mobile.App;
import com.tallerex.mobile.R;
import com.tallerex.mobile.data.TallerexLogger;
import com.tallerex.mobile.data.models.userinfo.AAMFeature;
import com.tallerex.mobile.data.models.userinfo.Product;

import java.io.File;
import java.io.IOException;

import omrecorder.AudioRecordConfig;
import omrecorder.OmRecorder;
import omrecorder.PullTransport;
import omrecorder.PullableSource;
import omrecorder.Recorder;

import org.json.JSONObject;

public class RecordAAMFragment extends SecondaryFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * A take is capped at 120000 ms, two minutes. This value is both the record bar's maximum and
     * the total shown in the seconds label.
     */
    public static final int MAX_DURATION_MS = 120 * 1000;
    private com.tallerex.mobile.data.models.userinfo.Package pack;
    private ToggleButton recButton, playRecButton, playOldButton;
    private Recorder corder;
    /**
     * True only between a successful corder.startRecording and stopRecording. The progress
     * runnable, saveRecording and stopRecording's guard all read it.
     */
    private boolean recording = false;
    private MediaPlayer player;
    private ProgressBar recBar, playBar;
    private View playerView;
    private View recorderView;
    private TextView recSec, playSec;
    private ImageButton saveButton;
    /**
     * Set when a stopped take left a file and cleared after a successful upload. While it is true,
     * back navigation asks before leaving.
     */
    private boolean unsaved = false;
    /**
     * Set by saveRecording. When it is true, onCompleted pops the fragment after a successful
     * upload.
     */
    private boolean exitAfterSave = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootElement = inflater.inflate(R.layout.frgm_record_aam, null);
        mRootElement.findViewById(R.id.back_view).setOnClickListener(this);
        playRecButton = (ToggleButton)mRootElement.findViewById(R.id.record_play_button);
        playRecButton.setOnCheckedChangeListener(this);
        // Play and save stay disabled until stopRecording finds a recorded file.
        playRecButton.setEnabled(false);
        recButton = (ToggleButton)mRootElement.findViewById(R.id.record_rec_button);
        recButton.setOnCheckedChangeListener(this);
        saveButton = (ImageButton)mRootElement.findViewById(R.id.record_save_button);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
        playOldButton = (ToggleButton)mRootElement.findViewById(R.id.play_play_button);
        playOldButton.setOnCheckedChangeListener(this);

        recBar = (ProgressBar)mRootElement.findViewById(R.id.record_bar);
        playBar = (ProgressBar)mRootElement.findViewById(R.id.play_bar);
        recSec = (TextView)mRootElement.findViewById(R.id.record_secs);
        playSec = (TextView)mRootElement.findViewById(R.id.play_secs);
        recorderView = mRootElement.findViewById(R.id.record_container);
        playerView = mRootElement.findViewById(R.id.play_container);
        // The stored-greeting player is shown only when the package has a non-empty menu path.
        // onCompleted repeats the same test after an upload.
        playerView.setVisibility(pack.getAamFeature() != null && pack.getAamFeature().getAutoAttendantMenuPath() != null && !pack.getAamFeature().getAutoAttendantMenuPath().isEmpty() ? View.VISIBLE : View.GONE);

        TextView titleView = (TextView)mRootElement.findViewById(R.id.title_tv);
        // The package must have at least one product, since only element 0 is read here and in
        // saveRecording.
        String title = pack.getProduct().get(0).getFreetext();
        if(title == null || title.isEmpty()) {
            try {
                // With no free text, the DID is parsed using the ISO-2 region derived from its
                // ISO-3 location. For example, country code 1 and national number 5551234567 give
                // "(+1) 5551234567".
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(pack.getProduct().get(0).getDID(), App.iso3TOiso2(pack.getProduct().get(0).getDIDLocationISO()));
                PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                StringBuilder didbuilder = new StringBuilder("" + phoneNumber.getNationalNumber());
                title = "(+" + phoneNumber.getCountryCode() + ") " + didbuilder.toString();
            } catch (Exception e) {
                // Any parse failure falls back to the raw DID string.
                title = pack.getProduct().get(0).getDID();
            }
        }
        titleView.setText(title);
        // The label starts as "0/120" followed by the rec_sec string.
        setRecTime(0, MAX_DURATION_MS / 1000);
        return mRootElement;
    }

    private PullableSource mic() {
        // Mono 16-bit PCM at 44100 Hz from the microphone.
        return new PullableSource.Default(
                new AudioRecordConfig.Default(
                        MediaRecorder.AudioSource.MIC, AudioFormat.ENCODING_PCM_16BIT,
                        AudioFormat.CHANNEL_IN_MONO, 44100
                )
        );
    }

    private void initRecorder() {
        // A fresh recorder is built for each take, pulling from the mic source and writing WAV
        // into the temp file.
        corder = OmRecorder.wav(
                new PullTransport.Default(mic()), getRecordFile()
        );
    }

    private String getRecordFilePath() {
        // Names the same Tallerex_temp_greeting.wav as getRecordFile. This path form is used for
        // the existence check, playback, upload and delete.
        return (Environment.getExternalStorageDirectory() + "/Tallerex_temp_greeting.wav");
    }

    private File getRecordFile() {
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Tallerex_temp_greeting.wav");
    }

    private void startRecording() {
        Log.i("RECORDING", "START RECORDING");
        initRecorder();
        try {
            corder.startRecording();
            // The flag and button changes happen only once the recorder has started; on failure
            // the record toggle is reset and the other controls stay as they were.
            recording = true;
            playRecButton.setEnabled(false);
            saveButton.setEnabled(false);
            startRecBar(MAX_DURATION_MS);
        } catch (final Exception e) {
            Log.e(RecordAAMFragment.class.getName(), "Unknown error occurred in prepare()");
            e.printStackTrace();
            // Dropping the recorder keeps onPause from calling stopRecording. Unchecking the
            // toggle re-enters stopRecording through the listener, which returns at once because
            // recording is still false.
            corder = null;
            recButton.setChecked(false);
            getMainActivity().showFailAlert(null);
        }
    }

    long lastPart = 0;
    /**
     * Drives the record bar and seconds label for both a recording, with max 120000, and local
     * playback, with max equal to the duration. It measures wall-clock time since start, not the
     * recorder or player position. For example, 4550 ms in gives progress 4550 and label "4/120".
     */
    private void startRecBar(final int max) {
        recBar.setMax(max);
        recBar.setProgress(0);
        lastPart = 0;
        final long startT = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long diff = now - startT;
                if(diff < max) {

                    recBar.setProgress((int)diff);
                    setRecTime((int)diff / 1000, max / 1000);
                    // Polling continues while recording or playing. Otherwise playback has ended,
                    // so the play toggle is unchecked, and its listener then releases the player.
                    if(recording || player != null && player.isPlaying())
                        handler.postDelayed(this, 100);
                    else
                        playRecButton.setChecked(false);
                }
                else {
                    // Reaching max fills the bar. If recording, this is where the two-minute cap
                    // stops the take.
                    setRecTime(max / 1000, max / 1000);
                    recBar.setProgress(max);
                    if(recording)
                        stopRecording();
                    playRecButton.setChecked(false);
                }
            }
        }, 100);


    }

    /**
     * Works like startRecBar but for the stored-greeting bar, and it updates no seconds label.
     */
    private void startOldBar(final int max) {
        playBar.setMax(max);
        playBar.setProgress(0);
        final long startT = System.currentTimeMillis();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                long diff = now - startT;
                if(diff < max) {
                    playBar.setProgress((int)diff);
                    // Once the stored greeting stops playing, unchecking the toggle calls
                    // stopPlaying through the listener.
                    if(recording || player != null && player.isPlaying())
                        handler.postDelayed(this, 100);
                    else
                        playOldButton.setChecked(false);
                }
                else {
                    playBar.setProgress(max);
                    playOldButton.setChecked(false);
                }
            }
        }, 100);


    }

    private void setRecTime(int time, int total) {
        recSec.setText("" + time + "/" + total + getString(R.string.rec_sec));
    }

    private void stopRecording() {
        // The guard makes repeated calls harmless, including the one that re-enters from
        // recButton.setChecked(false) below.
        if(!recording)
            return;

        Log.i("RECORDING", "STOP RECORDING");
        try {
            // A failed stop is only logged, and the state below is reset regardless.
            corder.stopRecording();
        } catch (IOException e) {
            e.printStackTrace();
        }

        corder = null;
        // The flag is cleared before the toggle is unchecked, so the re-entrant call returns
        // immediately.
        recording = false;
        recButton.setChecked(false);
        File file = new File(getRecordFilePath());
        // Whether the file exists decides if there is anything to play or save. Without one, both
        // stay disabled and a failure alert is shown.
        if(file.exists()) {
            unsaved = true;
            playRecButton.setEnabled(true);
            saveButton.setEnabled(true);
        }
        else {
            unsaved = false;
            playRecButton.setEnabled(false);
            saveButton.setEnabled(false);
            getMainActivity().showFailAlert(null);
        }
    }

    private void playRecording() {
        // Ignored while something is already playing. An idle leftover player is released before a
        // new one is made.
        if(player != null && player.isPlaying())
            return;

        Log.i("RECORDING", "START PLAYING");
        if(player != null)
            player.release();
        player = new MediaPlayer();
        try {
            player.setDataSource(getRecordFilePath());
            player.prepare();
            player.start();
            // Reuses the record bar, with the clip's duration in milliseconds as its maximum.
            startRecBar(player.getDuration());
        } catch (IOException e) {
            e.printStackTrace();
            player.release();
            player = null;
            playRecButton.setChecked(false);
        }
    }

    private void stopPlaying() {
        // Serves both play toggles, since they share the one player. It returns if nothing is
        // loaded.
        Log.i("RECORDING", "START PLAYING");
        if(player == null)
            return;
        player.stop();
        player.release();
        player = null;
    }

    private void saveRecording(boolean prompt) {
        // No upload while a take is in progress. Local playback is stopped first.
        if(recording)
            return;

        if(player != null && player.isPlaying())
            stopPlaying();

        exitAfterSave = prompt;

        // The transparent dialog stays up until uploadReceiver's onCompleted or onError hides it.
        getMainActivity().showTransparrentDialog();
        // Sends the temp file with the package registration ID and the first product's DID. The
        // answer comes back through uploadReceiver, not as a return value.
        getMainActivity().getApiClient().setAAM(getMainActivity(), getRecordFilePath(), pack.getPackageRegistrationID(), pack.getProduct().get(0).getDID());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so upload results are handled only while the
        // fragment is resumed.
        uploadReceiver.register(getMainActivity());
    }

    private void playExisting(String link) {
        if(player != null && player.isPlaying())
            return;

        // A null or empty link starts nothing.
        if(link != null && !link.isEmpty()) {
            Log.i("RECORDING", "START PLAYING");
            player = new MediaPlayer();
            try {
                player.setDataSource(link);
                // The toggle is disabled while the stream prepares asynchronously. It is
                // re-enabled in onPrepared, where playback and the play bar start.
                playOldButton.setEnabled(false);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        playOldButton.setEnabled(true);
                        player.start();
                        startOldBar(player.getDuration());
                    }
                });
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                player = null;
                playOldButton.setChecked(false);
            }
        }
    }

    private void deleteFile() {
        try {
            File fdelete = new File(getRecordFilePath());
            // The delete result is ignored and any exception is swallowed.
            fdelete.delete();
        } catch (Exception e) {
        }

    }

    /**
     * Save starts the upload and leaves the screen once it is saved; Discard leaves without
     * deleting, as the file is removed in onDestroy.
     */
    private void promptExitUnsaved() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        builder.setMessage(getResources().getString(R.string.alert_unsaved_recording));
        builder.setPositiveButton(getResources().getString(R.string.alert_unsaved_recording_save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveRecording(true);
            }
        });

        builder.setNegativeButton(R.string.alert_unsaved_recording_discard, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().popFragments();
            }
        });
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The temp file is removed whenever the fragment is destroyed, whether or not it was
        // uploaded.
        deleteFile();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending progress runnables are dropped so none fire after pause.
        handler.removeCallbacksAndMessages(null);
        // A non-null recorder means a take is running. Stopping it keeps the file and enables play
        // and save.
        if(corder != null)
            stopRecording();
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
        uploadReceiver.unregister(getMainActivity());
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. Every progress runnable runs
     * there.
     */
    private Handler handler = new Handler();
    /* FRAGMENT LISTENERS */

    @Override
    public String getTitle() {
        return getActivity().getResources().getString(R.string.lang);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_view:
                // Leaving with an unsaved take asks first. The dialog's Save path uploads and then
                // exits.
                if(unsaved)
                    promptExitUnsaved();
                else
                    getMainActivity().popFragments();
                break;
            case R.id.record_save_button:
                saveRecording(false);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Checking a toggle starts its action and unchecking stops it. These callbacks also fire
        // when the code itself calls setChecked.
        switch (compoundButton.getId()) {
            case R.id.record_rec_button:
                if(checked)
                    startRecording();
                else
                    stopRecording();
                break;
            case R.id.record_play_button:
                if(checked)
                    playRecording();
                else
                    stopPlaying();
                break;
            case R.id.play_play_button:
                if(checked)
                    playExisting(pack.getAamFeature().getAutoAttendantMenuPath());
                else
                    stopPlaying();
                break;
        }

    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press while a take is unsaved, so the prompt decides whether to leave.
        if(unsaved) {
            promptExitUnsaved();
            return true;
        }
        else
            return super.onBackPressed();
    }

    /**
     * Progress callbacks are ignored. Only the final outcome of the upload matters here.
     */
    final private UploadServiceBroadcastReceiver uploadReceiver = new UploadServiceBroadcastReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {

        }

        @Override
        public void onProgress(String uploadId, long uploadedBytes, long totalBytes) {

        }

        @Override
        public void onError(String uploadId, Exception exception) {
            TallerexLogger.log(null, "Api", "SetAAM Response fail: " + exception.getMessage());
            // On an upload error, the dialog is hidden and a failure alert is shown. unsaved stays
            // true.
            getMainActivity().hideTransparrentDialog();
            getMainActivity().showFailAlert(null);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            getMainActivity().hideTransparrentDialog();
            TallerexLogger.log(null, "Api", "Request: SetPersonalGreeting;  Response success: " + serverResponseMessage);
            try {
                JSONObject response = new JSONObject(serverResponseMessage);
                // A missing "URL" key throws, and the catch below shows a failure alert.
                String newPath = response.getString("URL");
                if(newPath != null && !newPath.isEmpty()) {
                    // A package whose feature never loaded gets one to hold the path.
                    if(pack.getAamFeature() == null)
                        pack.setAamFeature(new AAMFeature());
                    pack.getAamFeature().setAutoAttendantMenuPath(newPath);
                    // The new path is written into the package and persisted, so later screens see
                    // the new greeting.
                    pack.save();
                }
                playerView.setVisibility(pack.getAamFeature() != null && pack.getAamFeature().getAutoAttendantMenuPath() != null && !pack.getAamFeature().getAutoAttendantMenuPath().isEmpty() ? View.VISIBLE : View.GONE);
                // Clearing this lets back navigation leave without prompting.
                unsaved = false;
                if(exitAfterSave)
                    getMainActivity().popFragments();
            } catch (Exception e) {
                getMainActivity().showFailAlert(null);
            }
        }
    };


    /**
     * Must be called before onCreateView, which reads the package's product and feature.
     */
    public void setPack(com.tallerex.mobile.data.models.userinfo.Package p) {
        pack = p;
    }
}
