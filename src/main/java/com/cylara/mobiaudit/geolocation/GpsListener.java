/*
 * Keeps the newest GPS fix for polling and passes each new one to its GeoListener. Construction
 * starts the updates at once, and they run until stop().
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GpsListener implements LocationListener {
	private Context mCtx;
	private LocationManager mLocMan;
	private Location cLoc;
	GeoListener owner;
	
	public GpsListener(Context ctx, int interval, GeoListener geoListener) {
		owner=geoListener;
		mCtx=ctx;
		mLocMan=(LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		// A minimum distance of 0 leaves the interval, in milliseconds, as the only limit on
		// updates.
		mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this);
		// Seeds the cache so hasLocation() can be true before the first callback; it stays null
		// when the provider has no fix yet.
		cLoc=mLocMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
	@Override
	public void onProviderDisabled(String arg0) {
		cLoc=null;
	}
	@Override
	public void onProviderEnabled(String arg0) {
	}
	@Override
	public void onStatusChanged(String arg0, int status, Bundle arg2) {
		
	}
	public boolean hasLocation() {
		return cLoc != null;
	}
	public Location getLocation() {
		return(cLoc);
	}

	/**
	 * GPS fixes always reach the broker.
	 */
	@Override
	public void onLocationChanged(Location location) {
		cLoc=location;
		owner.success(location);
	}
	public void stop() {
		mLocMan.removeUpdates(this);
		
	}
	
}
