/* Stand-in for Google Play services maps (not served by any registry): a shape drawn on a GoogleMap. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
	private final List<Polygon> shown;

	public Polygon(List<Polygon> shown) {
		this.shown = shown;
		shown.add(this);
	}

	public void remove() {
		shown.remove(this);
	}
}
