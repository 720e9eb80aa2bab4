/*
 * Haversine distance between two points, given as LatLng or Location, and its inverse: the
 * destination reached from a start, a distance and a bearing. Both work on a sphere of radius
 * EARTH_RADIUS_MI, so distances are in miles.
 */
package com.cylara.mobiaudit.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAuditApplication;

/**
 * Distances on the earth's surface, in statute miles.
 */
public final class MapHelper {

	private MapHelper() {
	}

	/**
	 * Great-circle distance in miles; a missing point is infinitely far.
	 */
	public static double distance(LatLng a, LatLng b) {
		if (a == null || b == null) {
			return Double.MAX_VALUE;
		}
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// h is the squared sine of half the central angle, and min(1, …) keeps rounding from
		// pushing asin past 1 into NaN. For one degree of longitude on the equator, h ≈ 7.6e-5,
		// giving about 0.01745 × the radius.
		return 2 * MobiAuditApplication.EARTH_RADIUS_MI * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	public static double distance(Location a, Location b) {
		if (a == null || b == null) {
			return Double.MAX_VALUE;
		}
		return distance(new LatLng(a.getLatitude(), a.getLongitude()),
				new LatLng(b.getLatitude(), b.getLongitude()));
	}

	/**
	 * The point at the given distance (miles, as distance() gives) and bearing (radians) from
	 * center.
	 */
	public static LatLng pointAtDistanceKmAndBerring(LatLng center, double distance, double bearing) {
		// The angular distance in radians. A bearing of 0 points north and π/2 points east.
		double d = distance / MobiAuditApplication.EARTH_RADIUS_MI;
		double lat1 = Math.toRadians(center.latitude);
		double lon1 = Math.toRadians(center.longitude);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
		double lon2 = lon1 + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
				Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}
}
