package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixravan.IRCount.R;

public class GeoFancingAutoStartBootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferencess = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the resource default when the preference was never stored.
        String geofencing = sharedPreferencess.getString("pref_oo_geofencing", context.getString(R.string.pref_oo_geofencing_default));
        
        // Only the exact value "on" starts the service. Any other value leaves it off, and the
        // literal-first equals tolerates null.
        if ("on".equals(geofencing)) {
            Intent i = new Intent(context, GeoFencingService.class);
            context.startService(i);
        }
    }
}
