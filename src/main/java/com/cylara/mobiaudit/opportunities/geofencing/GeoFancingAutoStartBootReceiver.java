/*
 * On any broadcast it receives, reads the geofencing setting from the default shared preferences,
 * falling back to the resource default, and starts GeoFencingService only when the value is
 * exactly "on".
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;

public class GeoFancingAutoStartBootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String geofencing = sharedPreferences.getString(MobiAuditApplication.PREF_OO_GEOFENCING, context.getString(R.string.pref_oo_geofencing_default));
        
        // Calling equals on the literal keeps a null stored value from throwing.
        if ("on".equals(geofencing)) {
            Intent i = new Intent(context, GeoFencingService.class);
            context.startService(i);
        }
    }
}
