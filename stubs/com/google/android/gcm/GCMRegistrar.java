/*
 * Stand-in for the GCM client library (push through Google's service, served by no registry).
 * It keeps the registration id in preferences. With no push service here, register gives a local
 * id and unregister clears it, each reported to the app's GCMIntentService as a REGISTRATION intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	/**
	 * Empty here; the library throws UnsupportedOperationException on a device that cannot use
	 * GCM.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Empty here; the library throws IllegalStateException when the manifest lacks the GCM
	 * entries.
	 */
	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String id) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, id).commit();
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		report(context, "registration_id", "local-" + UUID.randomUUID());
	}

	public static void unregister(Context context) {
		report(context, "unregistered", context.getPackageName());
	}

	private static void report(Context context, String key, String value) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService")
				.putExtra(key, value);
		context.startService(intent);
	}
}
