/*
 * Checks MapHelper.distance between LatLng points: about 35.8 from Washington to Baltimore, 0 for
 * a point with itself, and Double.MAX_VALUE when one point is null. It also checks that distance
 * gives back 30 for a point placed 30 away on a bearing of π/2 radians.
 */
package com.cylara.mobiaudit.util;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class MapHelperTest {

	@Test
	public void distanceInMilesBetweenKnownPlaces() {
		LatLng washington = new LatLng(38.8977, -77.0365);
		LatLng baltimore = new LatLng(39.2904, -76.6122);
		assertEquals(35.8, MapHelper.distance(washington, baltimore), 0.5);
		assertEquals(0, MapHelper.distance(washington, washington), 1e-9);
		assertEquals(Double.MAX_VALUE, MapHelper.distance(washington, null), 0);
	}

	@Test
	public void pointAtDistanceIsThatFarAway() {
		LatLng center = new LatLng(38.8977, -77.0365);
		LatLng east = MapHelper.pointAtDistanceKmAndBerring(center, 30, Math.PI / 2);
		assertEquals(30, MapHelper.distance(center, east), 1e-6);
	}
}
