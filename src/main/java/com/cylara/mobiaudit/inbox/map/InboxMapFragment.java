/*
 * Shows the filtered surveys as grouped markers on a Google map, and keeps the camera and map type
 * across pauses. The map comes from the activity's SupportMapFragment with id map. onResume gets
 * the map and restores the camera, from a static field, then from shared preferences, then from
 * the latest device location or a fixed point. It then attaches the InboxMapOverlay, which draws
 * through getProjection, addMarker and clear. Zoom changes and survey data changes both make the
 * overlay regroup, and onPause saves state, detaches the overlay and drops the map reference.
 */
package com.cylara.mobiaudit.inbox.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.model.SurveyManager;

public class InboxMapFragment extends SherlockFragment implements GoogleMap.OnCameraChangeListener, HasFragmentOrder, HasFragmentTitle, SurveyManager.SurveyManagerObserver {

    private static final String        TAG   = InboxMapFragment.class.getName();

    private GoogleMap                  map;

    /**
     * Owns the markers drawn on the map; it is built in onCreate and attached to this fragment
     * only between onResume and onPause.
     */
    private InboxMapOverlay            itemizedoverlay;

    /**
     * Last zoom seen by onCameraChange; starting at 0 means the first camera event at any other
     * zoom regroups.
     */
    private float                      currentZoom         = 0;

    // previously saved map type
    private static int                 mapType             = -1;

    // The current map's position
    private static CameraPosition      cameraPosition;

    /**
     * When set, onResume flies to this point instead of the restored position; nothing here clears
     * it, so it applies on every resume.
     */
    private LatLng                     locationOverride;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        itemizedoverlay = new InboxMapOverlay(getActivity());
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.inbox_mapview, null);

        setUpMapIfNeeded();

        // Calling this assumes setUpMapIfNeeded found a map.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning false lets the map apply its default marker click behaviour.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause sets map to null, so each resume fetches the map again and registers this
        // fragment as camera listener.
        setUpMapIfNeeded();
        map.setOnCameraChangeListener(this);

        // mapType stays -1 until the first onPause stores the live type.
        if (mapType > -1)
            map.setMapType(mapType);

        // cameraPosition is static, so a position captured by an earlier instance is reused;
        // preferences are read only when none is held yet.
        if (cameraPosition == null) {
            try {
                cameraPosition = loadCameraPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (getLocationOverride() != null) {
            // Jumps to zoom 11 on the override point, then animates in to zoom 14.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(getLocationOverride(), 11));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(getLocationOverride(), 14));
        } else
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The overlay needs this fragment set before clearing and regrouping, because it reads the
        // projection and adds markers through it.
        itemizedoverlay.setMap(this);
        itemizedoverlay.clearAllMarkers();
        itemizedoverlay.updateGroups();
    }

    @Override
    public void onPause() {
        itemizedoverlay.clearAllMarkers();

        // State is captured before map is nulled below; static fields let a new instance start
        // from it.
        cameraPosition = map.getCameraPosition();
        mapType = map.getMapType();

        // Once detached, the overlay's updateGroups does nothing, for example when survey data
        // changes while paused.
        itemizedoverlay.setMap(null);
        try {
            saveCameraPosition(cameraPosition);
        } catch (Exception e) {

            e.printStackTrace();
        }
        map = null;
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.inbox_mapview_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_toggle_satellite) {
            // This local shadows the static field; the saved type is read from the map later, in
            // onPause.
            int mapType = map.getMapType();
            // Normal switches to hybrid; any other type switches back to normal.
            if (GoogleMap.MAP_TYPE_NORMAL == mapType)
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Only zoom changes regroup, because grouping uses screen distances that change with zoom;
        // panning keeps the current groups.
        if (map != null && currentZoom != position.zoom) {
            currentZoom = position.zoom;

            itemizedoverlay.updateGroups();
            Log.w(TAG, "ZOOM: " + currentZoom);
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the map fragment from the activity's manager so a recreated view does not find
        // the old one; errors are swallowed.
        removeMapFragment();

        super.onDestroyView();
    }

    /**
     * Runs setUpMap only when a map is obtained after map was null.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            map = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            // Check if we were successful in obtaining the map.
            if (map != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        map.setOnCameraChangeListener(this);

        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setIndoorEnabled(true);

        try {
            // Lets map factory classes such as BitmapDescriptorFactory be used; missing Play
            // services is only logged.
            MapsInitializer.initialize(getActivity());
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    private void removeMapFragment() {
        try {
            Fragment mapFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        } catch (Exception e) {
        }
    }

    private void saveCameraPosition(CameraPosition cameraPosition) {
        SharedPreferences prefs = getActivity().getSharedPreferences(MobiAuditApplication.GEO_LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("HAS_SAVED_GEO_LOCATIONS", true);
        // Floats reduce the coordinates to single precision; commit below writes synchronously on
        // the calling thread.
        ed.putFloat("LAT", (float) cameraPosition.target.latitude);
        ed.putFloat("LNG", (float) cameraPosition.target.longitude);
        ed.putFloat("ZOOM", cameraPosition.zoom);

        ed.putInt("MAPTYPE", map.getMapType());

        ed.commit();
    }

    /**
     * Reads the keys saveCameraPosition writes, and also applies the saved map type to the live
     * map as a side effect, so map must be set.
     */
    private CameraPosition loadCameraPosition() {
        // Restore preferences
        SharedPreferences prefs = getActivity().getSharedPreferences(MobiAuditApplication.GEO_LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);

        int mapType = prefs.getInt("MAPTYPE", GoogleMap.MAP_TYPE_NORMAL);
        map.setMapType(mapType);

        float lat = prefs.getFloat("LAT", 0f);
        float lon = prefs.getFloat("LNG", 0f);
        // Defaults when nothing was saved: latitude and longitude 0, zoom 11.4.
        float zoom = prefs.getFloat("ZOOM", 11.4f);

        // An exact 0,0 counts as unsaved. For example, a fresh install uses the app's latest
        // device location if it has one, else the fixed fallback, at zoom 11.4.
        if (lat == 0 && lon == 0) {
            MobiAuditApplication app = (MobiAuditApplication) getActivity().getApplication();

            // default to user's location
            Location loc = app.geo.latestLocation;

            if (loc != null) {
                lat = (float) loc.getLatitude();
                lon = (float) loc.getLongitude();

            } else {
                // fixed fallback location
                lat = 38.88972f;
                lon = -77.00889f;
            }
        }
        return CameraPosition.fromLatLngZoom(new LatLng(lat, lon), zoom);
    }

    /**
     * Used by InboxMapOverlay to draw; like addMarker and clear it dereferences map, so it only
     * works between onResume and onPause.
     */
    protected Projection getProjection() {
        return map.getProjection();
    }

    protected Marker addMarker(MarkerOptions icon) {
        return map.addMarker(icon);
    }

    protected void clear() {
        map.clear();
    }

    @Override
    public int getFragmentOrder() {
        return MobiAuditApplication.FRAGMENT_ORDER_INBOX_MAP;
    }

    @Override
    public String getFragmentTitle() {
        return MobiAuditApplication.getAppContext().getString(R.string.title_inbox_map);
    }

    public LatLng getLocationOverride() {
        return locationOverride;
    }

    public void setLocationOverride(LatLng ll) {
        locationOverride = ll;
    }

    @Override
    public void surveyManagerDataChanged() {
        // Called by SurveyManager when survey data changes, so markers are regrouped at once.
        if (itemizedoverlay != null)
            itemizedoverlay.updateGroups();
    }
}
