/*
 * Serves GeoBroker's fallback path with the platform GPS and network providers. The constructor
 * starts a listener for each provider the device has. getCurrentLocation prefers GPS, then
 * network, then a blank Location. success and fail forward to the broker, and stop releases both
 * listeners.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GeoListener {
	int interval;//milli-seconds
	String id;
	String successCallback;
	String failCallback;
	Context mCtx;
	GpsListener mGps;
	NetworkListener mNetwork;
	LocationManager mLocMan;
	 GeoBroker mBroker;
	
	 GeoListener(String id, Context ctx, int interval, GeoBroker geoBroker) {
		mBroker = geoBroker;
		this.id = id; 
		this.interval=interval;
	    this.mCtx=ctx;
		mGps=null;
		mNetwork=null;
	    mLocMan = (LocationManager)mCtx.getSystemService(Context.LOCATION_SERVICE);
	    // getProvider returns null when the device lacks that provider, so its field stays null
	    // and is skipped later.
	    if (mLocMan.getProvider(LocationManager.GPS_PROVIDER)!=null) mGps=new GpsListener(mCtx, this.interval, this);
	    if (mLocMan.getProvider(LocationManager.NETWORK_PROVIDER)!=null) mNetwork=new NetworkListener(mCtx, this.interval, this);
	}
	
	void stop() {
		if (mGps!=null) {
			mGps.stop();
			mGps=null;
		}
		if (mNetwork!=null) {
			mNetwork.stop();
			mNetwork=null;
		}
	}

	public Location getCurrentLocation() {
		Location ret=null;
		if (mGps!=null) ret=mGps.getLocation();
		if (ret==null && mNetwork!=null) ret=mNetwork.getLocation();
		// The blank Location has latitude and longitude 0, which GeoBroker treats as no fix.
		if (ret==null) ret=new Location(LocationManager.NETWORK_PROVIDER);
		return ret;
	}

	public void fail() {
		mBroker.fail();
	}

	public void success(Location location) {
		mBroker.success(location);
	}

}
