/*
 * Runs as a started, unbound foreground service whose only job is to keep an ongoing notification
 * up while a survey is being completed. onCreate builds the notification and calls
 * startForeground. Tapping the notification opens SurveyActivity with
 * EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT set to true. The service keeps no state and does no work for
 * a start command.
 */
package com.cylara.mobiaudit.survey;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class HeartBeatService extends Service {
	private static final String TAG = HeartBeatService.class.getName();
	/**
	 * startForeground needs a non-zero id, and posting another notification under this id would
	 * replace the ongoing one.
	 */
	private static final int ONGOING_NOTIFICATION = 8465;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means no client can bind; the service can only be started.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.i(TAG,"SERVICE onCreate!");
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.icon_ongoing)
		        .setWhen(0)
		        .setContentTitle(getString(R.string.title_survey_completing_service))
		        .setContentText(getString(R.string.title_survey_completing_service_sub));
		// Creates an Intent for the Activity
		Intent notifyIntent =
		        new Intent(this, SurveyActivity.class);
		notifyIntent.putExtra(MobiAuditApplication.EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT, true);
		// Creates the PendingIntent
		PendingIntent notifyPendingIntent =
		        PendingIntent.getActivity(
		        this,
		        0,
		        notifyIntent,
		        PendingIntent.FLAG_UPDATE_CURRENT
		);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later build replaces the extras of any
		// matching PendingIntent that already exists.
		mBuilder.setContentIntent(notifyPendingIntent);
		/*
		 * Pass the notification object to the system.
		 * Using startForeground makes the notification visible to the user.
		 */
		startForeground(ONGOING_NOTIFICATION, mBuilder.build());
		
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps Service's default return value, so the restart behaviour after the process is
		// killed is the platform default.
		return super.onStartCommand(intent,flags,startId);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"SERVICE onDestroy!");
		super.onDestroy();
	}
}
