/*
 * A preference screen that answers its caller through result codes: RESULT_THEME_CHANGED once the
 * colour has changed, RESULT_OK with a screen order for the Profiles row, and RESULT_CANCELED
 * otherwise. It listens to the default shared preferences from onCreate to onDestroy. A colour
 * change restarts the screen, and flipping the notices switch registers or unregisters them,
 * telling each profile's server off the main thread.
 */
package com.cylara.mobiaudit.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.google.android.gcm.GCMRegistrar;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ThemeManager;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.util.ArrayList;

/**
 * The settings screen (order 30). Its "Profiles" row goes back to the main screen's profile list.
 * A new theme colour is shown at once; turning push notices off unregisters them.
 */
public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Above RESULT_FIRST_USER, so it can't collide with the platform's own result codes.
	 */
	public static final int RESULT_THEME_CHANGED = RESULT_FIRST_USER + 1;
	private static final String KEY_PROFILES = "profiles";

	private boolean themeChanged;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any preference view is built.
		ThemeManager.setCurrentTheme(this);
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.title_settings);
		addPreferencesFromResource(R.xml.settings);
		// True only when this instance was started by the restart below, so a theme change
		// outlives that restart.
		themeChanged = getIntent().getBooleanExtra(MobiAuditApplication.PREF_THEME_COLOR, false);
		// Set at once so that a plain Back still reports the theme change.
		setResult(themeChanged ? RESULT_THEME_CHANGED : RESULT_CANCELED);
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (KEY_PROFILES.equals(preference.getKey())) {
			Intent result = new Intent();
			result.putExtra(MobiAuditApplication.EXTRAKEY_CURRENT_FRAGMEN_ORGER_ID, MobiAuditApplication.FRAGMENT_ORDER_PROFILES_LIST);
			// A theme change outranks RESULT_OK, so the caller still restyles; the screen-order
			// extra is attached either way.
			setResult(themeChanged ? RESULT_THEME_CHANGED : RESULT_OK, result);
			finish();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (MobiAuditApplication.PREF_THEME_COLOR.equals(key)) {
			// this screen again in the new colours, answering the main screen, which takes them on when it is back
			Intent again = new Intent(getIntent()).putExtra(MobiAuditApplication.PREF_THEME_COLOR, true)
					.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			// finish() follows, so only the restarted copy stays on the stack.
			startActivity(again);
			finish();
		} else if (MobiAuditApplication.PREF_INBOX_NOTIFICATIONS.equals(key)) {
			// The default applies when the key has been removed.
			if (prefs.getBoolean(key, MobiAuditApplication.PREF_INBOX_NOTIFICATIONS_DEFAULT)) {
				// Without GCM, turning notices on registers nothing.
				if (MobiAuditApplication.HasGCM) {
					GCMRegistrar.register(this, MobiAuditApplication.GCM_PROJECT_ID);
				}
			} else {
				GCMRegistrar.unregister(this);
				// The list is copied on the main thread, so the background loop is unaffected by
				// later changes to the manager's list.
				unregisterAtServers(new ArrayList<Profile>(ProfileManager.getInstance().getProfiles()));
			}
		}
	}

	/**
	 * Static, so the anonymous task holds no reference to the activity and can run after it is
	 * gone.
	 */
	private static void unregisterAtServers(final ArrayList<Profile> profiles) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (Profile p : profiles) {
					HttpHelper http = new HttpHelper();
					// Each profile's own server URL fills the format, the username and password
					// are form-escaped into the body, and the reply is not read.
					http.setUrl(String.format(MobiAuditApplication.UNREGISTER_FOR_GCM_URL, p.getUrl()));
					http.setPostBody(String.format(MobiAuditApplication.UNREGISTER_FOR_GCM_POST_BODY,
							StringHelper.UrlEscape(p.getUsername()), StringHelper.UrlEscape(p.getPassword())));
					http.post();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
