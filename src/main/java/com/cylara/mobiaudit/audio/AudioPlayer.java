package com.cylara.mobiaudit.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.cylara.mobiaudit.survey.SurveyActivity;

/**
 * Plays an audio attachment for the survey page; the activity is told when playback ends.
 */
public class AudioPlayer {

	private static final String TAG = AudioPlayer.class.getName();

	private final SurveyActivity activity;
	private MediaPlayer mPlayer;
	private String source;

	public AudioPlayer(SurveyActivity activity) {
		this.activity = activity;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Errors are only logged: this is called from the page's bridge thread.
	 */
	public void startPlaying() {
		stopPlaying();
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource(source);
			mPlayer.setOnCompletionListener(activity);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
			Log.e(TAG, "playing " + source + " failed", e);
		}
	}

	/**
	 * Does nothing when no player exists, so it may be called in any state.
	 */
	public void stopPlaying() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}
}
