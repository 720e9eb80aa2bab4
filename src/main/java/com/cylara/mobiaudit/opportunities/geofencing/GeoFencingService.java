/*
 * Runs as a foreground service that turns location fixes into a nearby-opportunity notification.
 * onCreate posts the ongoing notification, and onStartCommand configures the app's location source
 * and starts it with this service as listener. Each fix goes through updateGeoFancing, which
 * throttles checks, cancels a stale alert and either starts an OpportunitiesManager download or
 * checks cached opportunities. After a download, onProfileUpdate runs checkForNearBy, which posts
 * or refreshes an alert for the closest opportunity in range.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.MapHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoFencingService extends Service implements
		LocationSource.OnLocationChangedListener, OpportunitiesManager.OnOpportunitiesListener {

	/**
	 * Static so the delete receiver can set it; checkForNearBy clears it only when a different
	 * opportunity becomes the closest.
	 */
	public static boolean dontUpdate = false;
	private final static String TAG = GeoFencingService.class.getName();

	private OpportunitiesManager om;
	private long lastDownloadAt = 0;
	Location locationLast;
	/**
	 * Set only by startOppsDownload; the first fix always downloads, so it is non-null before the
	 * distance branch in updateGeoFancing reads it.
	 */
	Location locationLastDownload;
	/**
	 * The profile id and survey instance id together identify the opportunity currently shown in
	 * the alert.
	 */
	private String lastNotifiedProfileId;
	private String lastNotifiedSurveyId;
	/**
	 * Zero means no check has run yet, which bypasses the throttle on the first fix.
	 */
	long lastGeoFancingCheck = 0;

	private MailboxRow lastNotified;

	/**
	 * Shows at most two decimals, so 1.234 prints as "1.23" and 2.0 as "2".
	 */
	DecimalFormat df = new DecimalFormat("#.##");

	// Use this as an ID so that we don't have multiple of the same notifications.
	private static final int NOTIFICATION = 12352;
	/**
	 * A separate id from NOTIFICATION, so posting or cancelling the proximity alert leaves the
	 * ongoing one in place.
	 */
	private static final int ONGOING_NOTIFICATION = 5465;

	public GeoFencingService() {
	}

	@Override
	public void onCreate() {
		Log.d("GEO# ", "SERVICE onCreate!");
		om = OpportunitiesManager.getOOInstance();

		// main ongoing notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon_ongoing).setWhen(0)
				.setContentTitle(getString(R.string.title_oppos_service))
				.setContentText(getString(R.string.title_oppos_service_sub));
		Intent notificationIntent = new Intent(this, MobiAudit.class);
		notificationIntent.putExtra(
				MobiAuditApplication.EXTRAKEY_BACK_FROM_GEO_FENCING, true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		mBuilder.setContentIntent(pendingIntent);

		startForeground(ONGOING_NOTIFICATION, mBuilder.build());
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		MobiAuditApplication app = (MobiAuditApplication) getApplication();

		LocationRequest mLocationRequest = LocationRequest.create();
		// Use balanced power accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Set the update interval to 3 min
		mLocationRequest.setInterval(180000);
		// Set the fastest update interval to 30 sec
		mLocationRequest.setFastestInterval(30000);
		// Fixes closer than 10 meters to the previous one are not delivered.
		mLocationRequest.setSmallestDisplacement(10);
		app.geo.setmLocationRequest(mLocationRequest);
		app.geo.setGeoFencingChangeListener(this);
		app.geo.start();
		Log.d("GEO# ", "GF service start command");

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Any exception, including a null Ringtone, is swallowed so a sound failure never stops the
	 * alert from being posted.
	 */
	private void playNotificationRington() {
		try {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
					notification);
			r.play();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		Log.d("GEO# ", "SERVICE onDestroy!");

		MobiAuditApplication app = (MobiAuditApplication) getApplication();
		app.geo.setGeoFencingChangeListener(null);
		app.geo.stop();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void updateGeoFancing(Location location) {
		Log.d("GEO# ", "FENCING updateGeoFancing!"+ location.getLatitude()	+ "/" + location.getLongitude());
		long currentTime = System.currentTimeMillis();
		// The timestamp is updated only when a check runs, so skipped fixes do not extend the
		// wait.
		if (lastGeoFancingCheck > 0
				&& (currentTime - lastGeoFancingCheck < MobiAuditApplication.MIN_GEO_FENCING_CHECK_INTERVAL_MILISECUNDS)) {
			Log.d("GEO# ", "FENCING min intercal check true!");
		} else {
			lastGeoFancingCheck = currentTime;

			Location locationNow = location;

			// cancel the notification once moved away from the last notified opportunity
			if (lastNotified != null) {
				double distanceNotified = MapHelper.distance(new LatLng(
						locationNow.getLatitude(), locationNow.getLongitude()),
						lastNotified.getLatLng());
				if (distanceNotified > MobiAuditApplication.GEO_FENCING_DISTANCE_MI) {
					Log.d("GEO# ",
							"FENCING distanceNotified: " + distanceNotified
									+ " "
									+ locationNow.getLatitude() + "/"
									+ locationNow.getLongitude() + " "
									+ lastNotified.getLatLng());
					// cancel notification
					cancelNotification();
				}

			}

			// The download branches do not check for nearby opportunities themselves; that happens
			// in onProfileUpdate once loading finishes.
			if (locationLast == null) {
				locationLast = locationNow;
				Log.d("GEO# ", "FENCING first start download!");
				// download
				startOppsDownload(locationNow);
			} else if (currentTime - lastDownloadAt > MobiAuditApplication.GEO_FENCING_REFRESH_DOWNLOADS) { // 10 mins
				locationLast = locationNow;
				Log.d("GEO# ", "FENCING too old, download!");
				// download
				startOppsDownload(locationNow);
			}
			else if (MapHelper.distance(locationNow, locationLastDownload) > MobiAuditApplication.OPPORTUNITIES_DISTANCE_RELOAD_MI) { // moved more than 15 miles
				locationLast = locationNow;
				Log.d("GEO# ", "FENCING moved enoght, download!");
				// download
				startOppsDownload(locationNow);

			} else {
				// check if moved enough
				double distance = MapHelper.distance(locationNow, locationLast);
				// locationLast moves only when this threshold is passed, so slow drift adds up
				// against the last checked point until it exceeds the limit.
				if (distance > MobiAuditApplication.GEO_FENCING_UPDATE_MIN_DISTANCE) {
					locationLast = locationNow;
					Log.d("GEO# ", "FENCING moved, check cache! distance "
							+ distance);
					checkForNearBy(locationLast);
				} else {
					Log.d("GEO# ", "FENCING have not moved enoght!");
				}
			}
		}
	}

	private void cancelNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels only the proximity alert; the ongoing foreground notification stays.
		mNotificationManager.cancel(NOTIFICATION);
	}

	private void checkForNearBy(Location location) {
		ArrayList<MailboxRow> allOpps = om.getAll();
		MailboxRow closest = null;
		Log.d("GEO# ", "FENCING checkForNearBy! count " + allOpps.size());
		// search for near by

		double distanceClosest = 13;
		// A row must be both inside GEO_FENCING_DISTANCE_MI and strictly closer than the current
		// best, so on a tie the earlier row from getAll wins.
		for (MailboxRow opp : allOpps) {
			double distance = MapHelper.distance(new LatLng(
					location.getLatitude(), location.getLongitude()),
					opp.getLatLng());
			if (distance < MobiAuditApplication.GEO_FENCING_DISTANCE_MI && distanceClosest > distance) {
				closest = opp;
				distanceClosest = distance;
			}
		}
		if (closest != null && distanceClosest < MobiAuditApplication.GEO_FENCING_DISTANCE_MI) {
			// lastNotifiedProfileId starts null, so the first match always takes the
			// new-opportunity branch; the same pair only refreshes the distance, without sound.
			if (closest.getProfileId().equals(lastNotifiedProfileId)
					&& closest.getSurveyInstanceId().equals(
							lastNotifiedSurveyId)) {
				if (!dontUpdate) {
					lastNotified = closest;
					updateNotification(closest, distanceClosest);
					Log.d("GEO# ",
							"FENCING checkForNearBy! updated OO"
									+ closest.getLatLng());
				} else {
					Log.d("GEO# ",
							"FENCING checkForNearBy! notification was deleted, won't update");
				}
			} else {
				// A new closest opportunity clears dontUpdate so a previous dismissal does not
				// silence it, then plays the sound and posts the alert.
				lastNotifiedProfileId = closest.getProfileId();
				lastNotifiedSurveyId = closest.getSurveyInstanceId();
				lastNotified = closest;
				// notify
				dontUpdate = false;
				playNotificationRington();
				updateNotification(closest, distanceClosest);
				Log.d("GEO# ", "FENCING checkForNearBy! new OO"
						+ closest.getLatLng());
			}

		}
	}

	private void updateNotification(MailboxRow closest,
			double distanceClosest) {

		// Html.fromHtml turns markup in the location name into plain text before the distance,
		// formatted by df, is appended.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(
						getString(R.string.title_oppos_service_notification))
				.setContentText(
						Html.fromHtml(closest.getLocationName()) + " \n"
								+ getString(R.string.oppos_distance) + " "
								+ df.format(distanceClosest) + " "
								+ getString(R.string.miles_short)
								);

		Intent notificationIntent = new Intent(this, MobiAudit.class);
		LatLng position = closest.getLatLng();
		Bundle b = new Bundle();
		b.putDouble(MobiAuditApplication.EXTRAKEY_GEO_LAT, position.latitude);
		b.putDouble(MobiAuditApplication.EXTRAKEY_GEO_LON, position.longitude);
		b.putBoolean(MobiAuditApplication.EXTRAKEY_BACK_FROM_GEO_FENCING, true);
		notificationIntent.putExtras(b);

		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
		// tapping opens the map at the latest opportunity's coordinates.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);

		Intent intent = new Intent(getApplicationContext(),
				GeoFencingNotificationDeletedBroadcastReceiver.class);
		// Dismissing the alert fires GeoFencingNotificationDeletedBroadcastReceiver, which sets
		// dontUpdate.
		PendingIntent deleteIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent, 0);
		// here we set the pendingIntent
		builder.setDeleteIntent(deleteIntent);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION, builder.build());
	}

	private void startOppsDownload(Location location) {
		// Position and time are recorded before loading starts, so the next fixes measure
		// staleness and distance from this download.
		locationLastDownload = location;
		lastDownloadAt = System.currentTimeMillis();
		Log.d("GEO# ", "FENCING download!");
		om.setOnProfileUpdateListener(GeoFencingService.this);
		om.loadInboxs(new LatLng(location.getLatitude(), location
				.getLongitude()));
	}

	@Override
	public void onLocationChanged(Location location) {
		updateGeoFancing(location);
	}

	@Override
	public void onImageDownloaded(String url, Boolean image) {

	}

	@Override
	public void onProfileUpdate(Profile p) {
		Log.d("GEO# ", "FENCING onProfileUpdate!");
		// Callbacks that arrive while om is still loading are ignored; locationLast was set just
		// before the download, so it is non-null here.
		if (!om.isLoading()) {
			Log.d("GEO# ",
					"FENCING onProfileUpdate! profile " + p.getProfileString());
			checkForNearBy(locationLast);
		}
	}

	@Override
	public void onProfileRemoved(String profileId) {

	}
}
