/*
 * Sets the static GeoFencingService.dontUpdate flag when this broadcast arrives; the service uses
 * it as its proximity notification's delete intent, so a dismissed alert is not re-posted for the
 * same opportunity.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeoFencingNotificationDeletedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("GEO# ", "FENCING nofitication deleted");
			GeoFencingService.dontUpdate=true;

		}
	}
