/*
 * Signs in, opens the inbox map and waits for one marker per survey with a place, two here. It
 * then checks each marker's drawn logo and the satellite menu item. The overlay and its marker map
 * are private, so they are read by reflection through AppDriver.field.
 */
package com.cylara.mobiaudit.inbox.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;

import com.cylara.mobiaudit.AppDriver;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.util.WrappedString;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ixravan.IRCount.R;

import java.util.Map;

import org.junit.Test;

public class InboxMapTest extends WithApp {

	@Test
	public void surveysWithPlacesShowAsMarkersAndSatelliteToggles() throws Exception {
		app.signIn("auditor", "secret");
		app.menu(R.id.menu_inbox_map);
		GoogleMap map = ((SupportMapFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		app.waitFor(() -> map.getMarkers().size() == 2);
		// Union Market's logo is smaller than the thumbnail: it keeps its size inside it, as the large one is fitted there
		InboxMapOverlay overlay = AppDriver.field(app.activity.getSupportFragmentManager().findFragmentById(R.id.container), "itemizedoverlay");
		Map<Marker, SurveyMarkerGroup> groups = AppDriver.field(overlay, "markers");
		// Layer 1 of each group drawable is the logo. Its bounds must be non-empty and lie wholly
		// inside this rectangle, which holds for both the smaller and the larger logo.
		Rect thumb = new Rect(8, 3, 50, 46);
		for (SurveyMarkerGroup group : groups.values()) {
			Rect logo = ((LayerDrawable) overlay.getGroupDrawable(group, new WrappedString())).getDrawable(1).getBounds();
			assertTrue(logo + " in " + thumb, !logo.isEmpty() && thumb.contains(logo));
		}
		// Two presses check that the item flips hybrid and normal both ways, not just once.
		app.menu(R.id.menu_toggle_satellite);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		app.menu(R.id.menu_toggle_satellite);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}
}
