/* Stand-in for Google Play services maps (not served by any registry): a marker shown on a GoogleMap. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> shown;
	private final MarkerOptions options;

	public Marker(List<Marker> shown, MarkerOptions options) {
		this.shown = shown;
		this.options = options;
		shown.add(this);
	}

	public LatLng getPosition() {
		return options.position;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	/** Takes the marker off its map; a second call does nothing. */
	public void remove() {
		shown.remove(this);
	}
}
