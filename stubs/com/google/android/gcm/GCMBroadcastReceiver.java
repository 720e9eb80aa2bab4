/*
 * Stand-in for the GCM client library (push through Google's service, served by no registry):
 * hands a push intent on to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// No wake lock is taken, unlike the library.
		context.startService(intent);
	}
}
