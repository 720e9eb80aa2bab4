/*
 * Subscribes to the network provider at construction, using the owner's interval and no minimum
 * distance. stop() unsubscribes, and incoming fixes are passed to the owning GeoListener only
 * while GPS has none.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class NetworkListener implements LocationListener {
	private Context mCtx;
	private LocationManager mLocMan;
	private Location cLoc;
	GeoListener owner;
	
	public NetworkListener(Context ctx, int interval, GeoListener geoListener) {
		owner=geoListener;
		mCtx=ctx;
		mLocMan=(LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, this);
		cLoc=mLocMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	@Override
	public void onProviderDisabled(String arg0) {
	}
	@Override
	public void onProviderEnabled(String arg0) {
	}
	@Override
	public void onStatusChanged(String arg0, int status, Bundle arg2) {
		
	}
	/**
	 * Re-reads the provider's last known location on every call, overwriting cLoc, so the result
	 * can be null even after callbacks have arrived.
	 */
	public Location getLocation() {
		cLoc=mLocMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return(cLoc);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Network fixes are reported only when the owner has no GPS listener or its hasLocation()
		// is false. cLoc is updated in both cases.
		if (owner.mGps == null || !owner.mGps.hasLocation()) 
			owner.success(location);
		cLoc=location;
	}
	public void stop() {
		mLocMan.removeUpdates(this);
		
	}
	
}
