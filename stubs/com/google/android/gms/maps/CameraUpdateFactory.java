/* Stand-in for Google Play services maps (not served by any registry). */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(new CameraPosition(target, zoom));
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null) {
			throw new NullPointerException("position");
		}
		return new CameraUpdate(position);
	}
}
