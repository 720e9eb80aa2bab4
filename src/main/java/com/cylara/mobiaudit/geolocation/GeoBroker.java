/*
 * Delivers device location to a WebView page and to map listeners, using the Play services
 * LocationClient where it can and the platform providers otherwise. start() connects the client.
 * onConnected then asks for updates that arrive as broadcasts through pendingIntent, which
 * LocatuionBroadcastReceiver passes to onLocationChanged of the broker the application exposes as
 * geo. A failed connect, or an error thrown by connect(), calls startLegacy(), whose GeoListener
 * reports fixes through success(). Both paths store latestLocation and notify changeListener and
 * geoFencingChangeListener. getCurrentLocation() replies to the page and needs setWebView and
 * setActivity first, or it returns without replying.
 */
package com.cylara.mobiaudit.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.survey.SurveyActivity;

import java.util.HashMap;

public class GeoBroker implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener,
		LocationListener

{
	/**
	 * Map key of the single legacy GeoListener; every lookup, creation and removal in this class
	 * uses it, so geoListeners holds at most this one entry.
	 */
	private static final String V_LISTENER = "vListener";
	private static final String TAG=GeoBroker.class.getName();
	
	LocationClient mLocationClient;
	private WebView mWebView;
	private HashMap<String, GeoListener> geoListeners;
	private LocationSource.OnLocationChangedListener geoFencingChangeListener;
	private LocationSource.OnLocationChangedListener changeListener;
	public Context mCtx;
	/**
	 * Last fix from either path: set by success() for non-null fixes and by every
	 * onLocationChanged call.
	 */
	public Location latestLocation;
	LocationRequest mLocationRequest;
	
	public LocationRequest getmLocationRequest() {
		return mLocationRequest;
	}

	/**
	 * Only read by onConnected. A request set while connected takes effect at the next start(),
	 * which calls onConnected again; if none is set, onConnected builds and keeps a default.
	 */
	public void setmLocationRequest(LocationRequest request) {
		Log.d("GEO# ", "LocRequest: interval " + request.getInterval() + "; priority " + request.getPriority());
		mLocationRequest = request;
	}

	private SurveyActivity surveyActivity = null;
	PendingIntent pendingIntent;

	/**
	 * Builds the client but does not connect it. If a VerifyError is thrown, mLocationClient and
	 * pendingIntent can stay null; start() then does nothing, and location reads go to the legacy
	 * listener.
	 */
	public GeoBroker(Context ctx) {
		mCtx = ctx;
		geoListeners = new HashMap<String, GeoListener>();
		try {
			mLocationClient = new LocationClient(MobiAuditApplication.getAppContext(), this, this);
			Intent intent = new Intent(MobiAuditApplication.getAppContext(), 
					LocatuionBroadcastReceiver.class);
			// With FLAG_UPDATE_CURRENT the same request code and intent give back the existing
			// PendingIntent with its extras updated, so removeLocationUpdates in start() and
			// stop() matches the one passed to requestLocationUpdates.
			pendingIntent = PendingIntent.getBroadcast(MobiAuditApplication.getAppContext(),
					3456346, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (VerifyError e) {
			e.printStackTrace();
		}
	}

	/**
	 * JavascriptInterface calls arrive off the UI thread, and WebView.loadUrl must run on it,
	 * hence runOnUiThread. The page gets seven values: latitude, longitude, altitude, accuracy,
	 * bearing, speed and time. For example, a fix at 52.5,13.4 with altitude 34.0, accuracy 12.0,
	 * bearing and speed 0.0 and time T becomes geo.gotCurrentPosition(52.5,13.4,
	 * 34.0,12.0,0.0,0.0,T).
	 */
	@JavascriptInterface
	public void getCurrentLocation() {
		if (mWebView == null
				|| mCtx == null
				|| surveyActivity == null
				) return;
		
		surveyActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Location lastLoc=null;
				if (mLocationClient != null && mLocationClient.isConnected())
				{
					lastLoc= mLocationClient.getLastLocation();
				} else
				{
					// While a connect is in progress, no location is read and the page gets the
					// all-null reply. Otherwise (or with no client) the platform providers are
					// used, and they are started on first use.
					if (mLocationClient == null || !mLocationClient.isConnecting())
					{
						GeoListener mListener = geoListeners.get(V_LISTENER);
						if (mListener==null ) {
							startLegacy();
							mListener=geoListeners.get(V_LISTENER);
						}
						// Non-null here, because startLegacy() always stores a listener under
						// V_LISTENER.
						lastLoc=mListener.getCurrentLocation();
					}
				}
				String response=null;
				if (lastLoc != null && !(lastLoc.getLatitude() == 0 && lastLoc.getLongitude() == 0))
				{
					// A fix with time 0 is stamped with the current time. GeoListener's blank
					// placeholder (0,0) counts as no fix and gets the all-null reply.
					response = lastLoc.getLatitude()+","+lastLoc.getLongitude()+", "+
							lastLoc.getAltitude() + "," + lastLoc.getAccuracy() + "," +
							lastLoc.getBearing() + "," + lastLoc.getSpeed() +"," +
							(lastLoc.getTime()==0?System.currentTimeMillis():lastLoc.getTime());
				} else
				{
					// Even with no fix, the seventh value is the current time.
					long curTime = System.currentTimeMillis();
					response = "null,null,null,null,null," +
							"null"+","+curTime;
				}
				mWebView.loadUrl("javascript:geo.gotCurrentPosition("+response+")");
			}
		});
	}

	/**
	 * Picks its source the same way as getCurrentLocation() but returns synchronously and needs no
	 * WebView or activity. It returns null while the client is connecting, when there is no fix,
	 * and for the (0,0) placeholder from GeoListener.
	 */
	public Location getCurrentLocationN() {
		if (mCtx == null)
			return null;
		
		Location lastLoc = null;
		if (mLocationClient != null && mLocationClient.isConnected()) {
			lastLoc = mLocationClient.getLastLocation();
		} else {
			if (mLocationClient == null || !mLocationClient.isConnecting()) {
				GeoListener mListener = geoListeners.get(V_LISTENER);
				if (mListener == null) {
					startLegacy();
					mListener = geoListeners.get(V_LISTENER);
				}
				lastLoc = mListener.getCurrentLocation();
			}
		}
		if (lastLoc != null) {
			if (lastLoc.getLatitude() == 0 && lastLoc.getLongitude() ==0) // Work around to get rid of null island! 
			{
					lastLoc = null;
			}
		}
		return lastLoc;
	}
	
  /**
   * When already connected, it drops the earlier updates and calls onConnected directly, so the
   * current mLocationRequest is re-requested. Otherwise the connect result arrives later through
   * onConnected or onConnectionFailed. A thrown error switches to the legacy providers at once.
   */
  @JavascriptInterface
  public void start() {
	  Log.e(TAG,"GS: start-l");
	  if (mLocationClient!=null)
	  {
		  if (mLocationClient.isConnected()) 
		  {
			  Log.e(TAG,"GS: onConnected-mycall");
			  mLocationClient.removeLocationUpdates(pendingIntent);
			  onConnected(null);
		  } else try {
			  Log.e(TAG,"GS: connect()");
			  mLocationClient.connect();
		  } catch (ExceptionInInitializerError e1) {
			  e1.printStackTrace();
			  startLegacy();
		} catch (Throwable e1) {
			e1.printStackTrace();
			startLegacy();
		} 
	  }
  }
  
  /**
   * Synchronized with stop(String), so creating and removing the map entry cannot interleave. A
   * second call keeps the existing listener.
   */
  @JavascriptInterface
  public synchronized void startLegacy() {
	  GeoListener mListener = geoListeners.get(V_LISTENER);
	  if (mListener==null) 
	  {
		  mListener = new GeoListener(V_LISTENER, mCtx, MobiAuditApplication.GEO_POSITION_UPDATE_INTERVAL, this);
		  geoListeners.put(V_LISTENER, mListener);
	  }
  }
  
  /**
   * Without braces, the outer if guards only the inner if, so the legacy listener is stopped
   * whether or not a client exists. The client is not disconnected, so the next start() takes the
   * connected branch.
   */
  @JavascriptInterface
  public void stop() {
	  Log.e(TAG,"GS: stop-l");
	  if (mLocationClient!=null)
		  if (mLocationClient!=null && mLocationClient.isConnected()) {
			  mLocationClient.removeLocationUpdates(pendingIntent);
		  }
		  stop(V_LISTENER);
  }
  
  private synchronized void stop(String id) {
	  GeoListener geo = geoListeners.get(id);
	  if (geo!=null) {
		  geo.stop();
		  geoListeners.remove(id);
	  }
  }

	public void setWebView(WebView webView) {
		mWebView = webView;
	}


	/**
	 * Reached from the legacy path through GeoListener. Null fixes are ignored and leave
	 * latestLocation unchanged.
	 */
	public void success(Location location) {
		if (location != null) {
			latestLocation = location;
			if (changeListener != null) {
				changeListener.onLocationChanged(location);
			}
			if (geoFencingChangeListener != null) {
				geoFencingChangeListener.onLocationChanged(location);
			}
		}
	}

	public void fail() {

	}

	public LocationSource.OnLocationChangedListener getChangeListener() {
		return changeListener;
	}

	public void setChangeListener(LocationSource.OnLocationChangedListener changeListener) {
		Log.e(TAG,"GS: setChangeListener-l:"+changeListener);
		this.changeListener = changeListener;
	}
	public void setGeoFencingChangeListener(LocationSource.OnLocationChangedListener changeListener) {
		this.geoFencingChangeListener = changeListener;
	}

	public void setActivity(SurveyActivity surveyActivity) {
		this.surveyActivity = surveyActivity;
	}
	@Override
	public void onLocationChanged(Location location) {
		latestLocation = location;
		if (changeListener != null) {
			changeListener.onLocationChanged(location);
		}
		if (geoFencingChangeListener != null) {
			geoFencingChangeListener.onLocationChanged(location);
		}
		String msg = Double.toString(location.getLatitude())
				+ "," + 
				Double.toString(location.getLongitude())
				+ "," +
				Float.toString(location.getAccuracy());
		Log.i(TAG, "GS: onLocationChanged: "+msg);
	}
	@Override
	public void onConnectionFailed(ConnectionResult cr) {
		Log.e(TAG,"GS: onConnectionFailed:"+cr);
		startLegacy();
	}
	@Override
	public void onConnected(Bundle b) {
		Log.e(TAG,"GS: onConnected: "+b);
		if (mLocationRequest==null)
		{
			LocationRequest request=LocationRequest.create();
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			request.setInterval(MobiAuditApplication.GEO_POSITION_UPDATE_INTERVAL);
			request.setFastestInterval(1*1000);
			request.setSmallestDisplacement(3);
			mLocationRequest=request;
		}
		mLocationClient.requestLocationUpdates(mLocationRequest, pendingIntent);
	}

	@Override
	public void onDisconnected() {
		Log.e(TAG,"GS: onDisconnected");
	}
}
