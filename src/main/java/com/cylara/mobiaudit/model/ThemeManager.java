/*
 * Resolves style resources by name from the default shared preferences, applies them to a
 * Context's theme and reads the main foreground color from a style. Style names are looked up with
 * getIdentifier in the application package, so the stored preference string must equal a style
 * resource name.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class ThemeManager {
	public static void applyCurrentTheme(Context activity) {
		// The color setting, not PREF_THEME, picks the style here and in setCurrentTheme.
		String theme = getThemeColorSetting();

		int themeResourceId = MobiAuditApplication.getAppContext().getResources().getIdentifier(theme, "style", MobiAuditApplication.getAppContext().getPackageName());

		// Passing true for force lets the style's attributes override ones the theme already sets.
		activity.getTheme().applyStyle(themeResourceId, true);		
	}

	public static void setCurrentTheme(Context activity) {
		String theme = getThemeColorSetting();

		int themeResourceId = MobiAuditApplication.getAppContext().getResources().getIdentifier(theme, "style", MobiAuditApplication.getAppContext().getPackageName());

		activity.setTheme(themeResourceId);		
	}

	/**
	 * Reads PREF_THEME, a separate preference from the color setting used by the other methods,
	 * and falls back to the string resource default.
	 */
	public static String getTheme() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
		return p.getString(MobiAuditApplication.PREF_THEME, MobiAuditApplication.getAppContext().getString(R.string.pref_theme_default));
	}

	private static String getThemeColorSetting() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
		return p.getString(MobiAuditApplication.PREF_THEME_COLOR, MobiAuditApplication.getAppContext().getString(R.string.pref_theme_color_default));
	}

	public static int getColor(String setting) {
		int themeResourceId = MobiAuditApplication.getAppContext().getResources().getIdentifier(setting, "style", MobiAuditApplication.getAppContext().getPackageName());
		// Reads just the mainForegroundColor attribute from the named style; getColor falls back
		// to 0 if the style does not define it.
		TypedArray arr = MobiAuditApplication.getAppContext().obtainStyledAttributes(themeResourceId, new int[] { R.attr.mainForegroundColor });
		int ret = arr.getColor(0, 0);
		// The TypedArray is recycled after the single read, and only the int is kept.
		arr.recycle();
		return ret;
	}

	public static int getColor() {
		return getColor(getThemeColorSetting());
	}
}
