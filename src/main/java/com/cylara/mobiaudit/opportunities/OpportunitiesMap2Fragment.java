/*
 * Shows opportunities on a Google map, loading them through the shared OpportunitiesManager as the
 * camera moves and drawing their markers through OpportunitiesMap2Overlay. onCreate registers the
 * fragment as the manager's listener and builds the overlay. onCreateView and onResume fetch the
 * map from the activity's SupportMapFragment. onResume then restores the camera, rebuilds markers
 * for every active profile and applies the zoom gate. onCameraChange regroups markers when the
 * zoom changes and reloads when the target drifts past the reload distance from the last load
 * center. onPause stores the camera and map type in static fields and preferences, detaches the
 * listener and overlay, and drops the map so the next resume fetches it again.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DialogConfirm;
import com.cylara.mobiaudit.common.HasFragmentOrder;
import com.cylara.mobiaudit.common.HasFragmentTitle;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.util.MapHelper;

import java.util.ArrayList;

public class OpportunitiesMap2Fragment extends SherlockFragment
implements  GoogleMap.OnCameraChangeListener, OpportunitiesManager.OnOpportunitiesListener, HasFragmentOrder, HasFragmentTitle
{
	private static final String TAG = OpportunitiesMap2Fragment.class.getName();

	/**
	 * Holds the markers and marker groups; it gets this fragment through setMap in onResume and is
	 * detached with setMap(null) in onPause.
	 */
	private OpportunitiesMap2Overlay itemizedoverlay;
	/**
	 * Static, so a camera captured in onPause is reused by any later instance in the same process;
	 * preferences are read only while this is still null.
	 */
	private static CameraPosition cameraPosition;
	/**
	 * Also static; -1 means no type has been captured yet, and onResume applies the value only
	 * when it is above -1.
	 */
	private static int mapType = -1;
	/**
	 * Stays null until the options menu is created, so uppdateOpportunitiesBadge returns early
	 * before that.
	 */
	private TextView opportunitiesBadge;

	private Polygon distanceCircle;
	private Polygon distanceCircle2;

	/**
	 * Last zoom seen by onCameraChange; because it starts at 0, the first camera change at a
	 * nonzero zoom counts as a zoom change and regroups markers.
	 */
	private float z = 0;

	private View opportunitiesProgressBar;

	private OpportunitiesManager om = OpportunitiesManager.getInstance();
	/**
	 * Center of the most recent load request and the reference point for the reload-distance
	 * check.
	 */
	private LatLng centerLocation = new LatLng(0, 0);

	/**
	 * True while the zoom is below the minimum load level and loads are suppressed; starting true
	 * lets the first rise above the threshold trigger a load in updateZoomToLoad.
	 */
	private boolean zoomToLoad = true;
	private View zoominText;
	/**
	 * Null until setUpMapIfNeeded succeeds and set back to null in onPause.
	 */
	private GoogleMap map;
	/**
	 * When set before onResume, the map centers on this point instead of the restored camera.
	 */
	private LatLng locationOverride;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Registers before the superclass call; onPause unregisters and onResume registers again.
		om.setOnProfileUpdateListener(this);
		itemizedoverlay = new OpportunitiesMap2Overlay(getActivity());

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;

		// Needed so onCreateOptionsMenu runs, which creates the progress bar and badge views this
		// class updates.
		setHasOptionsMenu(true);
		try
		{
			view = inflater.inflate(R.layout.opportunities, null);

		}
		catch (NoClassDefFoundError e)
		{
			e.printStackTrace();
			return null;
		}

		zoominText = view.findViewById(R.id.zoomin);
		if (MobiAuditApplication.getTour()) {
			view.findViewById(R.id.oo_tour_mode_message).setVisibility(View.VISIBLE);
		}

		// The map is looked up after inflation; without it, the method returns a null view instead
		// of the inflated one.
		setUpMapIfNeeded();

		if (map != null)
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
		{
			public boolean onMarkerClick(Marker marker)
			{
				// The clicked marker is mapped to its group, and all markers in that group become
				// the list data before the activity switches to the list screen.
				MarkerGroup mg = itemizedoverlay.getMarkerGroupFromMarker(marker);
				om.setListData(mg.markers);
				((MobiAudit)OpportunitiesMap2Fragment.this.getActivity()).goOpportunitiesList();
				// Returning false keeps the map's default marker-click behavior as well.
				return false;
			}
		});
		else
			view = null;
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Called again because onPause sets map to null.
		setUpMapIfNeeded();

		if (map != null)
		{
			map.setOnCameraChangeListener(this);

			if (mapType>-1)
				map.setMapType(mapType);


			// loadCameraPosition also sets the map type from preferences as a side effect; any
			// failure is only printed.
			if (cameraPosition==null)
			{
				try {
					cameraPosition = loadCameraPosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Jumps to the map's minimum level, then animates to the geofencing zoom, so the
			// animation is a short zoom-in on the override point. No direct load happens on this
			// path; camera changes drive loading.
			if (this.getLocationOverride() != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(getLocationOverride(), MobiAuditApplication.OPPORTUNITIES_MAP_MIN_LEVEL));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(getLocationOverride(), MobiAuditApplication.GEO_FENCING_CENTER_ZOOM));
			} else {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

				// Loads explicitly around the restored target; loadOpportunities skips this in
				// tour mode.
				loadOpportunities();
			}

			// The overlay is reattached, emptied and refilled with one update per active profile,
			// so markers match the profiles current at resume time.
			itemizedoverlay.setMap(this);
			
			itemizedoverlay.clearAllMarkers();
			
			ProfileManager pm = ProfileManager.getInstance();
			ArrayList<Profile> profiles = pm.getActiveProfiles();
			for (Profile p : profiles)
				itemizedoverlay.updateProfile(p.getId());
			
			om.setOnProfileUpdateListener(this);
			
			uppdateOpportunitiesBadge();
	
			// If the current zoom is at or above the load level, the gate flips from true to false
			// and updateZoomToLoad starts a load itself.
			updateZoomToLoad(map.getCameraPosition().zoom);
			updateOpposLoading();
	
	
			// A second check one second later picks up loads started during this resume; the
			// Handler posts to the looper of the thread running onResume.
			new Handler().postDelayed(new Runnable()
			{
	
				public void run()
				{
					updateOpposLoading();
				}
			}, 1000);

			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String geofencing = sharedPreferences.getString(MobiAuditApplication.PREF_OO_GEOFENCING, getString(R.string.pref_oo_geofencing_default));
			// Offered at most once per process, because the static flag is set before the dialog
			// is shown; the listener stores "on" and commits synchronously.
			if (!"on".equals(geofencing) && !MobiAuditApplication.hasSuggestedOOGeofencing) {
				MobiAuditApplication.hasSuggestedOOGeofencing = true;
				DialogConfirm.setDialogId("ENABLE_GEOFENCING_DIALOG");
				DialogConfirm dialog = DialogConfirm.newInstance();
				dialog.setTitle(getString(R.string.title_enable_geofencing));
				dialog.setMessage(getString(R.string.message_enable_geofencing));
				dialog.setOkButton(getString(R.string.button_yes));
				dialog.setCancelButton(getString(R.string.button_no));
				DialogConfirm.setOnClickListener(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						SharedPreferences.Editor e = sharedPreferences.edit();
						e.putString(MobiAuditApplication.PREF_OO_GEOFENCING, "on");
						e.commit();
					}
				});
				dialog.show(getActivity().getSupportFragmentManager(), "geofencingDialog");
			}
		}
		else
		{
			((MobiAudit)getActivity()).goBack();
		}
	}

	@Override
	public void onPause()
	{
		if (map == null)
		{
			super.onPause();
		}
		else
		{
			// Steps run while map is still non-null, since saveCameraPosition reads the map type
			// from it; map is cleared only at the end.
			itemizedoverlay.clearAllMarkers();



			cameraPosition = map.getCameraPosition();

			mapType = map.getMapType();
	
			om.setOnProfileUpdateListener(null);
			
			itemizedoverlay.setMap(null);



			try {
				saveCameraPosition(cameraPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			hideOpposLoading();
			map = null;
			super.onPause();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.oppos_fragment, menu);

		// The action view is null-checked by updateOpposLoading and refreshed here so it matches
		// the manager's current loading state.
		opportunitiesProgressBar = menu.findItem(R.id.menu_oppos_loading).getActionView();
		updateOpposLoading();

		View v = menu.findItem(R.id.menu_oppos_list).getActionView();

		ImageButton listButton = (ImageButton)v.findViewById(R.id.buttonList);

		listButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MobiAudit)getActivity()).buttonOpportunitiesList(null);
			}
		});

		opportunitiesBadge = (TextView)v.findViewById(R.id.opportunitiesBadge);
		uppdateOpportunitiesBadge();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_toggle_satellite)
		{
			// This local hides the static field; the toggle changes only the live map, and the
			// static copy is updated in onPause.
			int mapType = map.getMapType();
			// Normal switches to hybrid, and any other type goes back to normal.
			if (GoogleMap.MAP_TYPE_NORMAL == mapType)
			{
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			}
			else
			{
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCameraChange(CameraPosition camera)
	{
		if(map!=null)
		{
			if(z!=camera.zoom)
			{
				// Any zoom change regroups the overlay's markers and re-evaluates the load gate,
				// which may itself start a load.
				z = camera.zoom;
				itemizedoverlay.updateGroups();
				Log.w(TAG, "ZOOM: "+z);
				updateZoomToLoad(z);
			}

			double dist = MapHelper.distance(camera.target, centerLocation);
			// Reloads only when the camera target is more than the reload distance away from the
			// last load center.
			if(dist>MobiAuditApplication.OPPORTUNITIES_DISTANCE_RELOAD_MI)
			{
				loadOpportunities();
			}
		}
	}

	@Override
	public void onProfileUpdate(Profile p)
	{
		// Redraws that profile's markers and refreshes the spinner and badge from the manager and
		// overlay state.
		itemizedoverlay.updateProfile(p.getId());

		updateOpposLoading();

		uppdateOpportunitiesBadge();

		if(p.opposRefreshOnLoad)
		{
			// The flag is cleared before loading, so later updates for the same profile do not
			// reload it again; the load is centered on the last load center, not the current
			// camera target.
			p.opposRefreshOnLoad = false;
			om.loadInbox(p, centerLocation);
		}
	}

	@Override
	public void onImageDownloaded(String image, Boolean isNew)
	{
		// Only newly downloaded images are passed to the overlay.
		if(isNew)
			itemizedoverlay.imageDownloaded(image);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView()
	{
		// Removes the map fragment from the activity's fragment manager before the view is
		// destroyed; any exception is only printed.
		removeMapFragment();

		super.onDestroyView();
	}

	// == PRIVATE ==================================================================================

	private void loadOpportunities()
	{
		if(!MobiAuditApplication.getTour())
		{
			// The center moves even when the zoom gate then blocks the load, so the distance check
			// in onCameraChange is measured from here.
			centerLocation = map.getCameraPosition().target;
			loadOpportunities(centerLocation);
		}
	}

	private void loadOpportunities(LatLng center)
	{
		addDistanceCircle();
		// For example, with the map zoomed out, panning updates centerLocation without loading;
		// zooming in past the threshold then loads through updateZoomToLoad.
		if(!zoomToLoad)
		{
			om.loadInboxs(center);
			updateOpposLoading();
		}
	}

	private void setUpMapIfNeeded() {
		if (map == null)
		{

			map = ((SupportMapFragment) getActivity()
					.getSupportFragmentManager().findFragmentById(R.id.map))
						.getMap();
			// Check if we were successful in obtaining the map.
			if (map != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		// Enables the my-location layer and button and indoor maps, and initializes the Maps
		// library so camera update factories can be used; an initialization failure is only
		// printed.
		map.setOnCameraChangeListener(this);
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.setIndoorEnabled(true);
		try {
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
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the map state such as location and zoom.
	 * @param position The map camera position to save.
	 */
	private void saveCameraPosition(CameraPosition position) {

		// Get the map state shared preferences file
		SharedPreferences settings = getActivity().getSharedPreferences(MobiAuditApplication.GEO_LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);
		// Coordinates are narrowed from double to float; loadCameraPosition reads the same keys
		// from the same preferences file.
		SharedPreferences.Editor editor = settings.edit();

		// Save the camera parameters:
		String HAS_SAVED_GEOLOCATIONS_KEY = "HAS_SAVED_GEO_LOCATIONS";
		editor.putBoolean(HAS_SAVED_GEOLOCATIONS_KEY, true);
		String LAT_KEY = "LAT";
		editor.putFloat(LAT_KEY, (float) position.target.latitude);
		String LNG_KEY = "LNG";
		editor.putFloat(LNG_KEY, (float) position.target.longitude);
		String ZOOM_KEY = "ZOOM";
		editor.putFloat(ZOOM_KEY, position.zoom);

		// Save the map type parameter:
		String MAPTYPE_KEY = "MAPTYPE";
		int mapType = map.getMapType();
		editor.putInt(MAPTYPE_KEY, mapType);

		editor.commit();
	}

	/**
	 * Load the view state previously saved, if available.
	 */
	private CameraPosition loadCameraPosition() {

		// Get the shared preferences file.
		// This is the same file that saveCameraPosition writes.
		SharedPreferences settings = getActivity().getSharedPreferences(MobiAuditApplication.GEO_LOCATION_PREFERENCES_FILE, Context.MODE_PRIVATE);
		String MAPTYPE_KEY = "MAPTYPE";
		// The saved map type is applied right away, and normal is used when none was saved.
		int mapType = settings.getInt(MAPTYPE_KEY, GoogleMap.MAP_TYPE_NORMAL);

		map.setMapType(mapType);

		float Lat = 0;
		float Lng = 0;
		float Zoom = MobiAuditApplication.OPPORTUNITIES_MAP_DEFAULT_ZOOM;

		String LAT_KEY = "LAT";
		Lat = settings.getFloat(LAT_KEY,Lat);
		String LNG_KEY = "LNG";
		Lng = settings.getFloat(LNG_KEY, Lng);
		String ZOOM_KEY = "ZOOM";
		Zoom = settings.getFloat(ZOOM_KEY, Zoom);

		// A saved point of exactly (0, 0) counts as no saved position; the app's latest fix is
		// used, or the default coordinates if there is none.
		if (Lat == 0 && Lng == 0) {
			MobiAuditApplication app = (MobiAuditApplication)getActivity().getApplication();
			Location loc = app.geo.latestLocation;
			if (loc != null) {
				Lat = (float)loc.getLatitude();
				Lng = (float)loc.getLongitude();
			} else {
				Lat = MobiAuditApplication.OPPORTUNITIES_MAP_DEFAULT_LAT;
				Lng = MobiAuditApplication.OPPORTUNITIES_MAP_DEFAULT_LON;
			}
		}

		LatLng Loc = new LatLng(Lat, Lng);

		return CameraPosition.fromLatLngZoom(Loc, Zoom);
	}

	private void updateZoomToLoad(float zoom)
	{
		boolean old = zoomToLoad;
		
		// The threshold is inclusive; with a threshold of 12, zoom 11.5 shows the zoom-in hint and
		// blocks loads, while 12 hides it and, if loads were blocked before, starts one.
		if(zoom>=MobiAuditApplication.OPPORTUNITIES_MIN_ZOOM_LEVEL_LOAD)
		{
			zoomToLoad = false;
			zoominText.setVisibility(View.GONE);
		}
		else
		{
			zoomToLoad = true;
			zoominText.setVisibility(View.VISIBLE);
		}

		if(old && !zoomToLoad)
		{
			loadOpportunities();
		}
	}

	private void updateOpposLoading()
	{
		if(opportunitiesProgressBar==null)
			return;

		// Visibility follows the manager's loading flag at the moment of the call.
		if(OpportunitiesManager.getInstance().isLoading())
		{
			Log.i(TAG, "updateOpposLoading show");
			opportunitiesProgressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			Log.i(TAG, "updateOpposLoading hide");
			opportunitiesProgressBar.setVisibility(View.GONE);
		}
	}

	private void uppdateOpportunitiesBadge()
	{
		if(opportunitiesBadge==null)
			return;

		// The badge shows how many opportunities the overlay holds across all profiles.
		opportunitiesBadge.setText(Integer.toString(itemizedoverlay.allOpportunities.size()));
	}

	private void hideOpposLoading()
	{
		if(opportunitiesProgressBar!=null)
		{
			opportunitiesProgressBar.setVisibility(View.GONE);
		}
	}

	private void addDistanceCircle()
	{
	}

	private void addDistanceCircle1()
	{
		// Any previous outline is removed first, so each field refers to at most one polygon.
		if(distanceCircle!=null)
			distanceCircle.remove();

		PolygonOptions po = new PolygonOptions();

		// Bearings step down from 2π by 0.1 radians while above zero, which gives 63 vertices.
		for(double a=Math.PI*2; a>0; a-=0.1)
		{
			// The radius is the load distance here and the reload distance in addDistanceCircle2.
			LatLng p = MapHelper.pointAtDistanceKmAndBerring(centerLocation, MobiAuditApplication.OPPORTUNITIES_DISTANCE_MI, a);

			if(a!=Math.PI*2)
				po.add(p);
			else
				po.add(p);
		}

		// ARGB colors: a mostly opaque stroke with a nearly transparent fill of the same hue.
		po.strokeColor(0xCC004783);
		po.strokeWidth(2.0f);
		po.fillColor(0x08004783);

		distanceCircle = map.addPolygon(po);


		addDistanceCircle2();
	}
	private void addDistanceCircle2()
	{
		if(distanceCircle2!=null)
			distanceCircle2.remove();

		PolygonOptions po = new PolygonOptions();

		for(double a=Math.PI*2; a>0; a-=0.1)
		{
			LatLng p = MapHelper.pointAtDistanceKmAndBerring(centerLocation, MobiAuditApplication.OPPORTUNITIES_DISTANCE_RELOAD_MI, a);

			if(a!=Math.PI*2)
				po.add(p);
			else
				po.add(p);
		}

		po.strokeColor(0xCC004783);
		po.strokeWidth(2.0f);
		po.fillColor(0x08004783);

		distanceCircle2 = map.addPolygon(po);
	}

	// =============================================================================================

	protected Projection getProjection()
	{
		// These delegates require a live map, so they work only between a successful
		// setUpMapIfNeeded and onPause.
		return map.getProjection();
	}

	protected Marker addMarker(MarkerOptions m)
	{
		return map.addMarker(m);
	}

	protected void clear()
	{
		// Clears every marker and shape on the map, including any distance outlines.
		map.clear();

		addDistanceCircle();
	}

	@Override
	public int getFragmentOrder()
	{
		return MobiAuditApplication.FRAGMENT_ORDER_OPPORTUNITIES_MAP;
	}

	@Override
	public String getFragmentTitle()
	{
		return MobiAuditApplication.getAppContext().getString(
				R.string.title_open_opportunities);
	}

	@Override
	public void onProfileRemoved(String profileId)
	{
		// Passes the removed profile's id to the overlay.
		itemizedoverlay.profileRemoved(profileId);
	}


    public LatLng getLocationOverride() {
        return locationOverride;
    }

    public void setLocationOverride(LatLng locationOverride) {
        // Read only in onResume, so a change takes effect on the next resume.
        this.locationOverride = locationOverride;
    }
}
