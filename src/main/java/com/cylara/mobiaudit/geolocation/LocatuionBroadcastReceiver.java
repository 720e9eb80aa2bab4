/*
 * Handles the broadcasts GeoBroker's pending intent fires when Play services delivers an update.
 * It reads the Location stored under the extra key below and passes it to onLocationChanged of the
 * application's geo broker. A broadcast without that extra is ignored.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;

public class LocatuionBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = LocatuionBroadcastReceiver.class.getName();
	
	public LocatuionBroadcastReceiver() { }
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		Parcelable locInt = extras.getParcelable("com.google.android.location.LOCATION");
		
		if (locInt != null) {
			Location l = (Location)locInt;
			Log.i(TAG, "GS: " + l);
			MobiAuditApplication.getThat().geo.onLocationChanged(l);
		}
	}
}
