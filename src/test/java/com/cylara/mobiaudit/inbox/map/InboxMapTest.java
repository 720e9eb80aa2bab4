package com.cylara.mobiaudit.inbox.map;

import static org.junit.Assert.assertEquals;

import com.cylara.mobiaudit.WithApp;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.ixravan.IRCount.R;

import org.junit.Test;

public class InboxMapTest extends WithApp {

	@Test
	public void surveysWithPlacesShowAsMarkersAndSatelliteToggles() throws Exception {
		app.signIn("auditor", "secret");
		app.menu(R.id.menu_inbox_map);
		GoogleMap map = ((SupportMapFragment) app.activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		app.waitFor(() -> map.getMarkers().size() == 2);
		app.menu(R.id.menu_toggle_satellite);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		app.menu(R.id.menu_toggle_satellite);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}
}
