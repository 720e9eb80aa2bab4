/*
 * Drives the main screen through the app driver from WithApp against the survey server, whose data
 * gives the user "auditor" two surveys. Each screen is identified by the fragment order shown in
 * the container. The settings screen is either answered through its result intent or built as an
 * activity of its own. Background syncs are waited out before any check that depends on them.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.ImageView;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.settings.SettingsActivity;
import com.cylara.mobiaudit.sync.SyncAsync;
import com.ixravan.IRCount.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MobiAuditTest extends WithApp {

	@Test
	public void addProfileRefusesEmptyFieldsThenSyncsIntoTheInbox() throws Exception {
		// With no profiles, the app opens on the add screen.
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_PROFILE_ADD, app.screen());
		app.type(R.id.profileAddUsername, "auditor");
		// Only the username is filled in, so the save is refused: nothing is stored, and a dialog
		// fragment tagged "dialog" is shown.
		app.menu(R.id.menu_save);
		assertEquals(0, ProfileManager.getInstance().count());
		assertTrue(app.activity.getSupportFragmentManager().findFragmentByTag("dialog").isAdded());

		app.signIn("auditor", "secret");
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_INBOX, app.screen());
		// The sync brings two surveys into the filtered inbox.
		assertEquals(2, SurveyManager.getInstance().countFiltered());
	}

	@Test
	public void aPlainHttpShorthandAddressIsCompletedAfterTheWarning() throws Exception {
		// the completed host is not this machine's: the sync that follows waits
		SyncAsync.getInstance().syncing = true;
		app.addProfile("auditor", "secret", "http://surveys...");
		// After the warning is confirmed, the trailing "..." is completed with the domain.
		assertEquals("http://surveys.cylara.com", app.profile("auditor").getUrl());
		// Cleared so that a later waitForSync, such as the one in close(), can end.
		SyncAsync.getInstance().syncing = false;
	}

	/** Settings, then its Profiles row, as the settings screen answers it. */
	private void openProfileList() {
		app.menu(R.id.menu_settings);
		Intent settings = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// The same answer SettingsActivity gives for its Profiles row, fed back without running
		// that screen.
		Intent result = new Intent().putExtra(MobiAuditApplication.EXTRAKEY_CURRENT_FRAGMEN_ORGER_ID,
				MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST);
		shadowOf(app.activity).receiveResult(settings, Activity.RESULT_OK, result);
		app.idle();
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST, app.screen());
	}

	@Test
	public void editThenDeleteAProfile() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		openProfileList();
		// Row 0 is the only profile.
		app.clickRow(0);
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_PROFILE_EDIT, app.screen());
		app.type(R.id.profileEditPassword, "changed");
		app.type(R.id.profileEditURL, "https://example.com");
		app.menu(R.id.menu_save);
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST, app.screen());
		assertEquals("changed", ProfileManager.getInstance().getProfile(p.getId()).getPassword());
		assertEquals("https://example.com", ProfileManager.getInstance().getProfile(p.getId()).getUrl());

		app.clickRow(0);
		app.menu(R.id.menu_delete);
		// Recreated while the delete confirmation is up, so the dialog must survive and its
		// positive button must still delete.
		app.recreate();
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, ProfileManager.getInstance().count());
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST, app.screen());
	}

	@Test
	public void eachScreenOpensAndBackReturnsToItsParent() throws Exception {
		app.signIn("auditor", "secret");
		// Each pair is a menu id and the fragment order it should show.
		int[][] screens = {
				{ R.id.menu_inbox_map, MobiAuditApplication.FRAGMENT_ORDER_INBOX_MAP },
				{ R.id.menu_opportunities, MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_MAP },
				{ R.id.menu_filters, MobiAuditApplication.FRAGMENT_ORDER_FILTERS } };
		for (int[] screen : screens) {
			app.menu(screen[0]);
			assertEquals(screen[1], app.screen());
			app.activity.onBackPressed();
			app.idle();
			assertEquals(MobiAuditApplication.FRAGMENT_ORDER_INBOX, app.screen());
		}
		openProfileList();
		// Back on the profile list reopens settings rather than the inbox; cancelling settings
		// then lands on the inbox.
		app.activity.onBackPressed();
		Intent settings = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		shadowOf(app.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		app.idle();
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_INBOX, app.screen());
		app.activity.onBackPressed();
		// Back on the inbox ends the activity.
		assertTrue(app.activity.isFinishing());
	}

	@Test
	public void filterTheInboxBySurvey() throws Exception {
		app.signIn("auditor", "secret");
		app.menu(R.id.menu_filters);
		// rows: city Washington; locations Main Street store, Union Market; surveys Shelf check, Store audit
		app.clickRow(3);
		app.menu(R.id.menu_apply);
		assertEquals(MobiAuditApplication.FRAGMENT_ORDER_INBOX, app.screen());
		assertEquals(1, SurveyManager.getInstance().countFiltered());
		assertEquals("Shelf check", SurveyManager.getInstance().getFiltered(0).getName());

		app.menu(R.id.menu_filters);
		app.menu(R.id.menu_clear);
		// Clearing the filter brings back both surveys.
		assertEquals(2, SurveyManager.getInstance().countFiltered());
	}

	@Test
	public void anotherThemeColourShowsWhenBackFromSettings() throws Exception {
		app.menu(R.id.menu_settings);
		Intent toSettings = shadowOf(app.activity).getNextStartedActivity();
		// Built from the intent the main screen sent, so its extras match a real launch.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().get();
		@SuppressWarnings("deprecation")
		ListPreference colour = (ListPreference) settings.findPreference(MobiAuditApplication.PREF_THEME_COLOR);
		// Setting the value writes the preference, which fires the listener: settings finishes and
		// starts a copy of itself.
		colour.setValue("ThemeGreen");
		assertTrue(settings.isFinishing());
		Intent again = shadowOf(settings).getNextStartedActivity();
		SettingsActivity shown = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
		// Back on the copy leaves its RESULT_THEME_CHANGED, which onCreate set from the extra.
		shown.onBackPressed();
		// the main screen gets the result of the screen it started, or of the one that screen forwarded it to
		SettingsActivity answering = (again.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 ? shown : settings;
		app.activity.onActivityResult(MobiAudit.REQUIEST_CODE_SETTINGS, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
		// The main screen finishes in order to come back in the new theme; its next started
		// activity is that restart.
		assertTrue(app.activity.isFinishing());
		MobiAudit restarted = Robolectric.buildActivity(MobiAudit.class, shadowOf(app.activity).getNextStartedActivity()).setup().get();
		TypedValue colourShown = new TypedValue();
		// Reads the restarted screen's theme attribute to confirm that the new colour took.
		restarted.getTheme().resolveAttribute(R.attr.mainForegroundColor, colourShown, true);
		assertEquals(0xFF27AE60, colourShown.data);
	}

	@Test
	public void savingAfterACancelledDeleteKeepsTheProfile() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		openProfileList();
		app.clickRow(0);
		app.menu(R.id.menu_delete);
		// After a cancelled delete, the edit screen must still save.
		app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		app.type(R.id.profileEditPassword, "changed");
		app.menu(R.id.menu_save);
		// Confirms the dialog that the save raises.
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("changed", ProfileManager.getInstance().getProfile(p.getId()).getPassword());
	}

	@Test
	public void theStatusImageTurnsAProfileOffAndOn() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		openProfileList();
		app.clickRow(0);
		ImageView status = (ImageView) app.activity.findViewById(R.id.imageProfileEditStatus);
		// The tap turns the profile off and starts a sync, which empties the inbox and turns the
		// image red.
		status.performClick();
		app.waitForSync();
		assertFalse(ProfileManager.getInstance().getProfile(p.getId()).getActive());
		assertEquals(0, SurveyManager.getInstance().countFiltered());
		assertEquals(R.drawable.profile_red, shadowOf(status.getDrawable()).getCreatedFromResId());

		// assigned while off: the sync on turning it on brings it
		app.server.instance("1003").assignedTo = "auditor";
		status.performClick();
		app.waitForSync();
		// The two earlier surveys plus 1003.
		assertEquals(3, SurveyManager.getInstance().countFiltered());
		assertEquals(R.drawable.profile_green, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tourReplacesTheProfilesUntilItEnds() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		// Starting the tour turns the user's profile off and leaves only a tour profile active.
		app.menu(R.id.menu_tour);
		assertTrue(MobiAuditApplication.getTour());
		assertFalse(ProfileManager.getInstance().getProfile(p.getId()).getActive());
		assertEquals(1, ProfileManager.getInstance().getActiveProfiles().size());
		assertTrue(ProfileManager.getInstance().getActiveProfiles().get(0).getIsTour());

		// Ending the tour removes the tour profile, turns the user's profile back on and leaves no
		// dialog.
		app.menu(R.id.menu_tour);
		assertFalse(MobiAuditApplication.getTour());
		assertEquals(1, ProfileManager.getInstance().count());
		assertTrue(ProfileManager.getInstance().getProfile(p.getId()).getActive());
		assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("dialog"));
	}
}
