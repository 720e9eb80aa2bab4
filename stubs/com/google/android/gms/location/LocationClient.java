/*
 * Stand-in for the Google Play services location client (it sits on a device's services and is
 * served by no registry). It takes its fixes from the platform LocationManager and sends each
 * through the PendingIntent of the request, with the location under KEY_LOCATION_CHANGED.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

	private final Context context;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<PendingIntent, android.location.LocationListener> requests =
			new HashMap<PendingIntent, android.location.LocationListener>();
	private boolean connecting;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Reports onConnected, or onConnectionFailed where the device has no location service, afterwards. */
	public void connect() {
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				connecting = false;
				// This connects whenever a LocationManager exists, whereas the real client binds
				// to Google Play services.
				connected = manager() != null;
				if (connected) {
					callbacks.onConnected(null);
				} else {
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
				}
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** The newest fix of the platform's providers, or null. */
	public Location getLastLocation() {
		// This answers even before connect; the real client throws IllegalStateException when it
		// is not connected.
		Location best = null;
		for (String provider : manager().getProviders(true)) {
			Location location = manager().getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}

	public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
		removeLocationUpdates(callbackIntent);
		android.location.LocationListener listener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				try {
					callbackIntent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
				} catch (PendingIntent.CanceledException e) {
					removeLocationUpdates(callbackIntent);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// This picks one platform provider by priority, whereas the real client fuses providers.
		// The request's interval is ignored, and its fastest interval becomes the minimum time
		// between updates.
		String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager().requestLocationUpdates(provider, request.getFastestInterval(),
				request.getSmallestDisplacement(), listener, Looper.getMainLooper());
		requests.put(callbackIntent, listener);
	}

	public void removeLocationUpdates(PendingIntent callbackIntent) {
		android.location.LocationListener listener = requests.remove(callbackIntent);
		if (listener != null) {
			manager().removeUpdates(listener);
		}
	}
}
