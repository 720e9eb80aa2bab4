/*
 * Records a microphone clip to a file, lets the user play it back, and returns the clip's length
 * to the calling activity. Taps on three buttons drive a small state machine held in state (clean,
 * recording, stopped, playing). onClick picks an action from the button and the current state, and
 * the start and stop helpers create and release the MediaRecorder and MediaPlayer kept in
 * mRecorder and mPlayer. The output path lives in the static mFileName; the constructor gives it a
 * default, and each new recording replaces it from the "fileURI" extra or a GetAudio path. Done
 * sets RESULT_OK with the chronometer text under "length", or RESULT_CANCELED if nothing was
 * recorded.
 */
package com.cylara.mobiaudit.audio;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.model.ThemeManager;
import com.cylara.mobiaudit.survey.GetAudio;

import java.io.IOException;

public class AudioHandler extends SherlockActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = "AudioRecord";

	/**
	 * Static, so it is shared by every instance, and each new AudioHandler resets it to the
	 * default path.
	 */
	private static String mFileName = null;

	private MediaRecorder mRecorder = null;

	private MediaPlayer mPlayer = null;

	private static final int TOAST_DURATION = Toast.LENGTH_SHORT;

	private static final int AUDIO_RECORDER_STATE_CLEAN = 1;
	private static final int AUDIO_RECORDER_STATE_RECORDING = 2;
	private static final int AUDIO_RECORDER_STATE_STOPPED = 3;
	private static final int AUDIO_RECORDER_STATE_PLAYING = 4;
	/**
	 * Holds one of the four state constants above; onCreate starts it at CLEAN, and onClick and
	 * onCompletion move it between states.
	 */
	private int state;

	private ImageButton record = null;
	private ImageButton preview = null;
	private ImageButton done = null;

	private Chronometer chrono;

	/**
	 * Builds a new player for each preview; the completion listener sends the end of the clip to
	 * onCompletion, which resets the preview button and the state.
	 */
	private void startPlaying() {
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(mFileName);
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}
	}

	private void stopPlaying() {
		if(mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * The setters run in the order MediaRecorder requires: source before output format, and format
	 * before output file and encoder. It returns false if prepare or start fails, after releasing
	 * the recorder and nulling mRecorder so the later stopRecording calls skip it.
	 */
	private boolean startRecording() {
		boolean b = true;
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(mFileName);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
			mRecorder.release();
			mRecorder = null;
			return false;
		}

		try {
			mRecorder.start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), R.string.audio_handler_already_used, TOAST_DURATION).show();
			mRecorder.release();
			mRecorder = null;
			b = false;
		}
			
		return b;
	}

	/**
	 * The null check lets onDestroy, onBackPressed and the done button call this when nothing is
	 * recording; release runs even if stop throws.
	 */
	private void stopRecording() {
		if(mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stopped before any audio was written: the clip is empty
				Log.e(TAG, "stop() failed");
			}
			mRecorder.release();
			mRecorder = null;
		}
		
	}

	public AudioHandler() {
		// Default path under external storage; onClick replaces it before every recording.
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/audiorecordtest.3gp";
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ThemeManager.applyCurrentTheme(this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(R.layout.audio_recorder);

		record = ((ImageButton) findViewById(R.id.audioStart));
		record.setOnClickListener(this);

		done = ((ImageButton) findViewById(R.id.audioDone));
		done.setOnClickListener(this);

		preview = ((ImageButton) findViewById(R.id.audioPreview));
		preview.setOnClickListener(this);

		state = AUDIO_RECORDER_STATE_CLEAN;
		
		chrono = (Chronometer) findViewById(R.id.audioChrono);

		Log.i(TAG, "Initialization Finished");
	}

	@Override
	public void onPause() {
		super.onPause();
		
		Log.i(TAG, "onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		// left without back or done: the player and the microphone are released
		stopPlaying();
		stopRecording();
		super.onDestroy();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audioStart:
			Log.i(TAG, "User tapped start button");
			switch (state) {
			case AUDIO_RECORDER_STATE_PLAYING:
				preview.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
				stopPlaying();
				// falls through to start a new recording
			case AUDIO_RECORDER_STATE_CLEAN:
			case AUDIO_RECORDER_STATE_STOPPED:
				
				// Check if filepath already sent in via Intent,
	    		// if not set file path to default path for audio
	    		String filePath = getIntent().getStringExtra("fileURI");
	    		if(filePath != null)
	    			mFileName = filePath.replace("file://", "");
	    		else
	    			mFileName = GetAudio.getOutputMediaFileUri(9).toString().replace("file://", "");

				// The state, timer and button icon change only if recording really started; on
				// failure the state stays as it was.
				if(startRecording()) {
					state = AUDIO_RECORDER_STATE_RECORDING;
					// Resetting the base to now makes the chronometer count from 00:00 for this
					// take.
					chrono.setBase(SystemClock.elapsedRealtime());
					chrono.start();
					record.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
				}
				
				Log.i(TAG, mFileName);
				break;
			case AUDIO_RECORDER_STATE_RECORDING:
				record.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
				state = AUDIO_RECORDER_STATE_STOPPED;
				
				chrono.stop();
				
				// The timer is stopped first, so its text keeps the recorded length for the done
				// button and for previews.
				stopRecording();
	
				break;
			}
			break;
		case R.id.audioPreview:
			switch (state) {
			case AUDIO_RECORDER_STATE_CLEAN:
				Toast.makeText(getApplicationContext(), R.string.audio_handler_record_first, TOAST_DURATION).show();
				
				break;
			case AUDIO_RECORDER_STATE_STOPPED:
				preview.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
				startPlaying();
				state = AUDIO_RECORDER_STATE_PLAYING;
				break;
			case AUDIO_RECORDER_STATE_PLAYING:
				preview.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
				stopPlaying();
				state = AUDIO_RECORDER_STATE_STOPPED;
				break;
			case AUDIO_RECORDER_STATE_RECORDING:
				Toast.makeText(getApplicationContext(), R.string.audio_handler_already_recording, TOAST_DURATION).show();
				break;
			}
			break;
		case R.id.audioDone:
			Log.i(TAG, "User tapped done button");
			
			// Stopping here freezes the chronometer text that becomes the "length" extra.
			chrono.stop();
			
			Intent resultIntent = new Intent();
			
			switch (state) {
			case AUDIO_RECORDER_STATE_CLEAN:
				// Nothing was recorded, so the caller gets a cancel with an empty intent.
				setResult(RESULT_CANCELED, resultIntent);
				finish();
				
				break;
			case AUDIO_RECORDER_STATE_PLAYING:
				stopPlaying();
				// Playback never touches the chronometer, so its text is still the length of the
				// recording.
				resultIntent.putExtra("length", chrono.getText());
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			// Falls through to STOPPED after releasing the recorder, so tapping done while
			// recording also returns RESULT_OK with the length.
			case AUDIO_RECORDER_STATE_RECORDING:
				stopRecording();
			case AUDIO_RECORDER_STATE_STOPPED:
				// Back to parent activity with audio file recorded

				resultIntent.putExtra("length", chrono.getText());
				setResult(RESULT_OK, resultIntent);
				finish();
				break;
			}
			break;
		}
	}

	// Handle back button press.
	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity; the player and recorder are then released,
		// and the onDestroy calls find them already null.
		super.onBackPressed();

		stopPlaying();
		stopRecording();

	}

	/**
	 * Called by MediaPlayer when the clip ends; it returns to STOPPED so the clip can be previewed
	 * again or recorded over.
	 */
	public void onCompletion(MediaPlayer mp) {
		preview.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
		stopPlaying();
		state = AUDIO_RECORDER_STATE_STOPPED;
	}
}
