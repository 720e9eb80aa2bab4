/*
 * Stand-in for the Google Play services map (a renderer on Google's services, served by no registry).
 * It draws nothing; it keeps the camera, the map type and the markers and polygons the app adds, so
 * the app's own map logic runs as it would on a device.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;

	GoogleMap(View view) {
		this.view = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/** The camera moves at once; the listener is told afterwards, from the main thread. */
	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
		final CameraPosition moved = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(markers, options);
	}

	public Polygon addPolygon(PolygonOptions options) {
		return new Polygon(polygons);
	}

	public void clear() {
		markers.clear();
		polygons.clear();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public boolean setIndoorEnabled(boolean enabled) {
		return false;
	}

	/** The markers shown now. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** What a tap on a shown marker does. */
	public boolean clickMarker(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
