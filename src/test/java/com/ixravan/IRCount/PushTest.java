/*
 * Robolectric tests of push notices through the GCM stubs. register turns the inbox-notifications
 * preference on, starts MobiAudit, runs the REGISTRATION intent the app started through
 * GCMIntentService, and syncs; after that the server must list the profile among the user's
 * registrations. message builds a RECEIVE intent for a profile, runs it through the same service
 * and waits on a condition. The tests check that a notice appears and opens the inbox with a sync,
 * and that an inactive profile, notices turned off in settings, or a message arriving with notices
 * off each lead to an unregister.
 */
package com.ixravan.IRCount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.SettingsActivity;
import com.google.android.gcm.GCMRegistrar;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends WithApp {

	/**
	 * The notice is looked up under this notification id, so the app must post it with the same
	 * id.
	 */
	private static final int NEW_SURVEYS = 5321;

	/** A new start of the app with notices on: it registers, and the push service answers. */
	private void register() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putBoolean(MobiAuditApplication.PREF_INBOX_NOTIFICATIONS, true).commit();
		Robolectric.buildActivity(MobiAudit.class).setup();
		// The new MobiAudit start registers with GCMRegistrar, which here queues a REGISTRATION
		// service intent; Robolectric only records started services, so it is taken from the queue
		// and run by hand.
		Intent registration = shadowOf(app.activity.getApplication()).getNextStartedService();
		// startCommand hands the intent to the IntentService's worker thread, so the registration
		// is awaited below rather than assumed.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		app.waitFor(() -> GCMRegistrar.isRegistered(app.activity));
		app.clickSync();
	}

	/** A push message of new surveys, handled on the service's own thread. */
	private void message(Profile p, Callable<Boolean> handled) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app.activity, GCMIntentService.class)
				.putExtra("profile_id", p.getId()).putExtra("survey_title", "Store audit").putExtra("survey_location", "Main Street");
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		app.waitFor(handled);
	}

	private Notification notice() {
		return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NEW_SURVEYS);
	}

	@Test
	public void registeredAtTheServerAndANoticeOpensTheInboxAndSyncs() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		register();
		assertEquals(p.getId(), app.server.user("auditor").registrations.get(0).get("profile"));

		message(p, () -> notice() != null);
		// the new survey that the notice tells of
		app.server.instance("2001").assignedTo = "auditor";
		// The notice's content intent is replayed as a fresh MobiAudit start; survey 2001 was
		// assigned on the server just before, so finding it locally shows that this start synced.
		Robolectric.buildActivity(MobiAudit.class, shadowOf(notice().contentIntent).getSavedIntent()).setup();
		app.waitForSync();
		assertNotNull(app.survey("2001"));
	}

	@Test
	public void inactiveProfileIsUnregisteredAtTheServer() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		register();
		ProfileManager.getInstance().toggleActive(p.getId());
		// The wait ends once the server's registrations for auditor are empty, which the app must
		// cause in reply to the message.
		message(p, () -> app.server.user("auditor").registrations.isEmpty());
		assertNull(notice());
	}

	@Test
	public void turningNoticesOffInSettingsUnregistersAtTheServer() throws Exception {
		app.signIn("auditor", "secret");
		register();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		@SuppressWarnings("deprecation")
		CheckBoxPreference notices = (CheckBoxPreference) settings.findPreference(MobiAuditApplication.PREF_INBOX_NOTIFICATIONS);
		notices.setChecked(false);
		app.waitFor(() -> app.server.user("auditor").registrations.isEmpty());
		// In the stub, unregistering queues a REGISTRATION intent with the unregistered extra, so
		// finding that extra shows that unregister was called.
		assertNotNull(shadowOf(app.activity.getApplication()).getNextStartedService().getStringExtra("unregistered"));
	}

	@Test
	public void messageWithNoticesOffUnregisters() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		// register is not called here, so notices were never turned on; the message must make the
		// app start the unregister intent and post no notice.
		message(p, () -> shadowOf(app.activity.getApplication()).peekNextStartedService() != null);
		assertNotNull(shadowOf(app.activity.getApplication()).getNextStartedService().getStringExtra("unregistered"));
		assertNull(notice());
	}
}
