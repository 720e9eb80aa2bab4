/*
 * Wraps one MobiAudit activity and a SurveyServer for tests. The constructor clears the app's
 * static state by reflection, starts the server on a free port and brings the activity up to
 * resumed. Each helper acts as a user would, then runs the main looper so queued work is done
 * before the test checks anything. The sync helpers poll until both the sync and the inbox reload
 * are over, and close() waits for that before stopping the server.
 */
package com.cylara.mobiaudit;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.opportunities.OpportunitiesManager;
import com.cylara.mobiaudit.sync.SyncAsync;
import com.ixravan.IRCount.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.SurveyServer;

/**
 * Drives the app as a user would, against the survey server replacement on a free port.
 */
public class AppDriver {

	public final SurveyServer server;
	public final ActivityController<MobiAudit> controller;
	/**
	 * Not final, because recreate() replaces it; a reference kept from before points at the
	 * destroyed screen.
	 */
	public MobiAudit activity;

	/** A fresh process: no profiles, no inboxes, a new server; MobiAudit started. */
	public AppDriver() throws Exception {
		// Runs before the activity is built, so the activity starts from empty managers.
		resetProcess();
		// Port 0 lets the system pick a free port. The data file is read relative to the working
		// directory.
		server = new SurveyServer(0, new File("stubs/server/data.json")).start();
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MobiAudit.class).setup();
		activity = controller.get();
	}

	/** The app's singletons as a new process has them; its files stay. */
	public static void resetProcess() throws Exception {
		// The ProfileManager instance is kept and its fields are emptied, while SurveyManager's
		// instance and the tour are cleared at class level.
		reset(ProfileManager.getInstance(), "inited", false);
		reset(ProfileManager.getInstance(), "profiles", new ArrayList<Object>());
		reset(ProfileManager.getInstance(), "profilesMap", new HashMap<Object, Object>());
		reset(SurveyManager.class, "INSTANCE", null);
		reset(MobiAuditApplication.class, "tour", null);
		MobiAuditApplication.hasSuggestedOOGeofencing = false;
		MobiAuditApplication.submitAllAfterSync = false;
		InboxManager.clearInstance();
		SyncAsync.getInstance();
		SyncAsync.clearInstance();
		OpportunitiesManager.clearInstance();
	}

	/** A private field of the app's, read as the screens hold it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass throws NoSuchFieldException.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	private static void reset(Object owner, String field, Object value) throws Exception {
		// A Class owner means a static field, set with a null instance, as in
		// reset(SurveyManager.class, "INSTANCE", null). Any other owner is an instance whose own
		// class declares the field.
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	/** Types a profile into the add screen and saves it, confirming the plain http warning. */
	public void addProfile(String username, String password, String url) {
		type(R.id.profileAddUsername, username);
		type(R.id.profileAddPassword, password);
		type(R.id.profileAddURL, url);
		shadowOf(activity).clickMenuItem(R.id.menu_save);
		// Runs the save first, so its dialog, if there is one, exists before the click.
		idle();
		// Only plain http raises the warning; with https there is no dialog to answer.
		if (url.startsWith("http://")) {
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
	}

	/** A button of the dialog in front. */
	public void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// The latest dialog must be an AlertDialog, and the idle lets the click's handler finish.
		idle();
	}

	/** The profile the app holds for a username. */
	public Profile profile(String username) {
		for (Profile p : ProfileManager.getInstance().getProfiles()) {
			if (p.getUsername().equals(username)) {
				return p;
			}
		}
		// Null when no profile has the username; otherwise the first match.
		return null;
	}

	/** The app's copy of a survey of the first profile. */
	public Survey survey(String id) {
		// Throws IndexOutOfBoundsException when there are no profiles, and returns null when that
		// profile has no inbox.
		Inbox inbox = InboxManager.getInstance().getInboxByProfile(ProfileManager.getInstance().getProfiles().get(0).getId());
		return inbox == null ? null : inbox.getSurveyById(id);
	}

	/** Adds the profile and waits for the sync that follows. */
	public Profile signIn(String username, String password) throws Exception {
		// The profile points at this driver's server, so the sync reaches it.
		addProfile(username, password, server.url());
		waitForSync();
		return profile(username);
	}

	/** The sync button of the inbox, then the sync's end. */
	public void clickSync() throws Exception {
		activity.findViewById(R.id.buttonSync).performClick();
		waitForSync();
	}

	/** The screen recreated by the system, as after a rotation or the process's return. */
	public void recreate() {
		controller.recreate();
		activity = controller.get();
		idle();
	}

	/** The order number of the screen shown. */
	public int screen() {
		// The fragment in the container must implement HasFragmentOrder; when there is none, this
		// throws NullPointerException.
		return ((HasFragmentOrder) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getFragmentOrder();
	}

	public void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** A tap on a row of the screen's list. */
	public void clickRow(int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(list).performItemClick(position);
		idle();
	}

	/**
	 * Only setText; no key events are sent.
	 */
	public void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the sync is over, and the inbox list that it reloads. */
	public void waitForSync() throws Exception {
		// Read by reflection on every poll, since the field is private.
		final Field loading = MobiAudit.class.getDeclaredField("inboxLoading");
		loading.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Both must be false, because the sync can be over while the inbox list it started
				// is still loading.
				return !SyncAsync.getInstance().syncing && !loading.getBoolean(activity);
			}
		});
	}

	/** Runs the main thread until the background work the test waits for is done. */
	public void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 600 polls 50 ms apart, about 30 seconds. The looper runs before each check so
		// posted results land, and once more after success for the callbacks the last step queued.
		for (int i = 0; i < 600; i++) {
			idle();
			if (done.call()) {
				idle();
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The inbox row of a survey. */
	public int rowOf(String surveyId) {
		SurveyManager sm = SurveyManager.getInstance();
		for (int i = 0; i < sm.countFiltered(); i++) {
			// Rows follow the filtered order, so the index is the list position.
			if (sm.getFiltered(i).getId().equals(surveyId)) {
				return i;
			}
		}
		throw new AssertionError(surveyId + " is not in the inbox");
	}

	/** A view of a row of the screen's list. */
	public View rowView(int position, int id) {
		// a frame, so that a new list has its rows laid out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Child views exist only for visible rows, so the position is offset by the first visible
		// one; a row off screen gives null.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// An id of 0 asks for the row view itself.
		return id == 0 ? row : row.findViewById(id);
	}

	public void close() throws Exception {
		// Waits first, so no request from a running sync reaches a stopped server.
		waitForSync();
		server.stop();
	}
}
