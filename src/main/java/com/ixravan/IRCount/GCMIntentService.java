/*
 * Handles push messages. Each message first checks the inbox-notification preference and, if it is
 * off, unregisters the device from GCM. Otherwise it looks up the profile named in the message.
 * For an inactive profile it posts an unregister request to that profile's server on a background
 * thread. For an active profile it plays the notification sound, at most once per minimum gap, and
 * posts or replaces a single notification that opens MobiAudit.
 */
package com.ixravan.IRCount;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String MYTAG = GCMIntentService.class.getName();
	/**
	 * Uptime of the last sound played, shared by every message in the process; null until the
	 * first sound.
	 */
	private static Long lastSound = null;
	/**
	 * A fixed id, so each new message replaces the previous notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION = 5321;
	private static final String EXTRAKEY_PROFILE_ID = "profile_id";
	private static final String EXTRAKEY_TITLE = "survey_title";
	private static final String EXTRAKEY_LOCATION = "survey_location";

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID"); // Project ID
    }

    @Override
    protected void onError(Context context, String errorId) {       	
    }

    @SuppressLint("NewApi")
	@Override
    protected void onMessage(Context context, final Intent intent) {
    	Log.w("GCMBaseIntentService", "GCM: onMessage - " + intent);
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	// Falls back to PREF_INBOX_NOTIFICATIONS_DEFAULT when the user has never set the
    	// preference.
    	boolean notificationsAllowed = prefs.getBoolean(MobiAuditApplication.PREF_INBOX_NOTIFICATIONS, MobiAuditApplication.PREF_INBOX_NOTIFICATIONS_DEFAULT);
    	
    	if (!notificationsAllowed) {
    		GCMRegistrar.unregister(this);
    		return;
    	}
    	
    	final String extraProfile = intent.getStringExtra(EXTRAKEY_PROFILE_ID);
    	    	
    	Bundle e = intent.getExtras();
    	Log.w("GCMBaseIntentService", "GCM: onMessage e- " + e);
    	
    	final ProfileManager pm = ProfileManager.getInstance();
    	// The manager is initialised before lookup, since this service can run without the app's
    	// UI having started.
    	pm.init();
    	final Profile p = pm.getProfile(extraProfile);
    	
    	Log.w("GCMBaseIntentService", "GCM: onMessage p - " + p);
    	
    	// A missing or unknown profile id means the message is ignored.
    	if (p == null) {
    		return;
    	}
    	
    	// For an inactive profile, the server is asked to stop sending. The username and password
    	// are URL-escaped into the form body, and the reply is only logged.
    	if (!p.getActive()) {
    		AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {					
					HttpHelper http = new HttpHelper();
					http.setUrl(String.format(MobiAuditApplication.UNREGISTER_FOR_GCM_URL, p.getUrl()));							
					http.setPostBody(String.format(MobiAuditApplication.UNREGISTER_FOR_GCM_POST_BODY,         				
							StringHelper.UrlEscape(p.getUsername()), 
	        				StringHelper.UrlEscape(p.getPassword())));							
					String result = http.post();
					Log.w("GCMBaseIntentService", "GCM: unregister result- " + result);					
					return null;
				}    			
	    	};
	    	
	    	// From Honeycomb on, execute() runs tasks one by one on a shared serial executor, so
	    	// the thread pool is chosen there to avoid waiting behind other tasks.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	}
	    	else {
	    		at.execute();
	    	}
	    	
	    	return;	    	
    	}
    	
    	String title = intent.getStringExtra(EXTRAKEY_TITLE);
    	String location = intent.getStringExtra(EXTRAKEY_LOCATION);   	
    	
    	// Missing extras become empty, so the subtitle reads " - Paris" rather than "null -
    	// Paris".
    	if (title == null) {
    		title = "";
    	}
    	
    	if (location == null) {
    		location = "";
    	}
    	
    	playNotificationRingtone();
    	updateNotification(getString(R.string.message_gcm_new_surveys), title + " - " + location);    	
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Log.w(MYTAG, "GCM: onRegistered - " + registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }
    
    private void playNotificationRingtone() {
    	// uptimeMillis ignores deep sleep. lastSound changes only when a sound plays, so the gap
    	// is measured from the last sound actually played, not the last message.
    	long nowSound = SystemClock.uptimeMillis();
    	// play at most once per minute
    	if (lastSound == null || nowSound - lastSound >= MobiAuditApplication.NOTIFICATION_DONT_PLAY_RINGTONE_FOR) {	    	
	    	lastSound = nowSound;
	    	// Any exception, including a null ringtone when no default sound exists, is ignored so
	    	// the notification is still posted.
	    	try {  
	            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
	            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);  
	            r.play();  
	        } catch (Exception e) {  
	        } 
    	}    	
    }
    
	private void updateNotification(String title, String subtitle) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.icon_ongoing)
			.setContentTitle(title)
			.setContentText(subtitle);
		
		// Creates an Intent for the Activity
		Intent notifyIntent = new Intent(this, MobiAudit.class);
		Bundle b = new Bundle();
		// This extra tells MobiAudit it was opened from the notification.
		b.putBoolean(MobiAuditApplication.EXTRAKEY_BACK_FROM_NOTIFICATION, true);
		notifyIntent.putExtras(b);
		
		// Creates the PendingIntent
		PendingIntent notifyPendingIntent =
		    PendingIntent.getActivity(
		    this,
		    0,
		    notifyIntent,
		    PendingIntent.FLAG_UPDATE_CURRENT
		);
		
		mBuilder.setContentIntent(notifyPendingIntent);
				
		NotificationManager mNotificationManager =
			    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.notify(NOTIFICATION, mBuilder.build());
	}

}
