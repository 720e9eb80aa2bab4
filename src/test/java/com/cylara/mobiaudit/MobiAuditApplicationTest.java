/*
 * Checks the application's start-up work. The test sets up preferences or files, reruns onCreate
 * on the application the runner already created, and reads the effects from shared preferences,
 * the app folder and the services started.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.util.FileHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobiAuditApplicationTest {

	@Test
	public void startMigratesNavigationCopiesScriptsAndLeavesGeofencingOff() {
		MobiAuditApplication app = (MobiAuditApplication) RuntimeEnvironment.getApplication();
		// The runner has already run onCreate once, so geo and the files checked below exist when
		// the test begins.
		assertNotNull(app.geo);
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + MobiAuditApplication.SKIP_SCRIPT_FILENAME));
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + MobiAuditApplication.SKIP_SCRIPT_MANIFEST_FILENAME));
		// With geofencing off by default, no service has been started.
		assertNull(shadowOf(app).getNextStartedService());

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		p.edit().putString(MobiAuditApplication.PREF_SURVEY_NAVIGATION, "buttons").commit();
		// The old navigation value "buttons" becomes swipes off, and the old key is removed.
		app.onCreate();
		assertFalse(p.getBoolean(MobiAuditApplication.PREF_SWIPES, true));
		assertFalse(p.contains(MobiAuditApplication.PREF_SURVEY_NAVIGATION));
	}

	@Test
	public void theFirstStartMovesTheOldDataFolder() throws Exception {
		MobiAuditApplication app = (MobiAuditApplication) RuntimeEnvironment.getApplication();
		File old = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mobiAudit/");
		FileHelper.write("Android/data/com.mobiAudit/multipleProfiles.txt", "{}", false);
		// Clearing the preferences makes this start count as the first one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		app.onCreate();
		assertFalse(old.exists());
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + "multipleProfiles.txt"));
	}

	@Test
	public void geofencingOnStartsItsServiceAtStartAndOnChange() {
		MobiAuditApplication app = (MobiAuditApplication) RuntimeEnvironment.getApplication();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		p.edit().putString(MobiAuditApplication.PREF_OO_GEOFENCING, "on").commit();
		// The preference change alone starts the service, before any new onCreate.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GeoFencingService.class.getName(), started.getComponent().getClassName());

		// Cleared so the next check sees only what a fresh start launches.
		shadowOf(app).clearStartedServices();
		app.onCreate();
		assertEquals(GeoFencingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
