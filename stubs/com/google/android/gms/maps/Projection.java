/*
 * Stand-in for Google Play services maps (not served by any registry): screen pixels of a point,
 * in Web Mercator at the camera's zoom, with the camera's target at the middle of the view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.worldSize = 256 * density * Math.pow(2, camera.zoom);
	}

	private double x(LatLng point) {
		return (point.longitude + 180) / 360 * worldSize;
	}

	private double y(LatLng point) {
		double sin = Math.sin(Math.toRadians(point.latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(x(point) - x(camera.target) + width / 2.0),
				(int) Math.round(y(point) - y(camera.target) + height / 2.0));
	}
}
