/*
 * Checks the nearby-opportunity service. fixAt signs in, starts GeoFencingService, feeds the
 * location manager one network fix and waits until the opportunities list has entries and is no
 * longer loading. The tests then look for the notification under id NEARBY, follow its intents, or
 * check that the boot receiver starts the service.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.ixravan.IRCount.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GeofencingTest extends WithApp {

	private static final int NEARBY = 12352;

	private NotificationManager notices() {
		return (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The service started, then a fix of the device at a place. */
	private void fixAt(double lat, double lng) throws Exception {
		app.signIn("auditor", "secret");
		// startCommand is called with flags 0 and start id 1, after create.
		Robolectric.buildService(GeoFencingService.class).create().startCommand(0, 1);
		app.idle();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time, not left at zero.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		app.idle();
		app.waitFor(() -> OpportunitiesManager.getOOInstance().getAll().size() > 0 && !OpportunitiesManager.getOOInstance().isLoading());
	}

	@Test
	public void nearestOpportunityIsNotifiedAndOpensTheMapThere() throws Exception {
		fixAt(38.8990, -77.0290);
		Notification nearby = shadowOf(notices()).getNotification(NEARBY);
		assertNotNull(nearby);
		// The notice's content intent carries the fix latitude. Opening MobiAudit with it puts the
		// map camera there at GEO_FENCING_CENTER_ZOOM, checked with zero tolerance.
		Intent open = shadowOf(nearby.contentIntent).getSavedIntent();
		assertEquals(38.8990, open.getDoubleExtra(MobiAuditApplication.EXTRAKEY_GEO_LAT, 0), 1e-6);

		MobiAudit shown = Robolectric.buildActivity(MobiAudit.class, open).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SupportMapFragment map = (SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.map);
		assertEquals(38.8990, map.getMap().getCameraPosition().target.latitude, 1e-6);
		assertEquals(MobiAuditApplication.GEO_FENCING_CENTER_ZOOM, map.getMap().getCameraPosition().zoom, 0);

		// swiped away: remembered
		nearby.deleteIntent.send();
		app.idle();
		assertTrue(GeoFencingService.dontUpdate);
	}

	@Test
	public void noNoticeWithNoOpportunityInRange() throws Exception {
		// This fix has no opportunity in range, so no notification is posted under NEARBY.
		fixAt(38.9784, -76.4922);
		assertNull(shadowOf(notices()).getNotification(NEARBY));
	}

	@Test
	public void bootStartsTheServiceWhenTheSettingIsOn() {
		PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString(MobiAuditApplication.PREF_OO_GEOFENCING, "on").commit();
		// Services started earlier are cleared, so getNextStartedService returns the one the
		// receiver starts and not one from sign-in or setup.
		shadowOf(app.activity.getApplication()).clearStartedServices();
		new GeoFancingAutoStartBootReceiver().onReceive(app.activity, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(GeoFencingService.class.getName(), shadowOf(app.activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}
}
