/*
 * Groups opportunity rows into map markers by how close they fall on screen, and draws one icon
 * for each group. updateProfile swaps one profile's rows in the per-profile map and the flat list,
 * then calls updateGroups. updateGroups projects each row to pixels, merges it into a nearby group
 * and rebuilds every marker. A group with one row shows its logo from the cache, or "..." while a
 * load is requested; imageDownloaded later redraws the markers waiting on that key. Nothing is
 * drawn until setMap has supplied a map.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.dao.MarkerGroup;
import com.cylara.mobiaudit.util.WrappedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OpportunitiesMap2Overlay {
	private static final String TAG = OpportunitiesMap2Overlay.class.getName();
	/**
	 * Rows keyed by profile id, so that updateProfile can remove exactly the rows a profile
	 * contributed before it adds the new ones.
	 */
	Map<String, ArrayList<MailboxRow>> opportunities = new HashMap<String, ArrayList<MailboxRow>>();

	/**
	 * Union of every profile's rows and the only input that updateGroups clusters; its order
	 * decides which group a row joins.
	 */
	ArrayList<MailboxRow> allOpportunities = new ArrayList<MailboxRow>();
	private Context ctx;
	private OpportunitiesMap2Fragment map = null;
	private Drawable drawable;
	OpportunitiesManager om = OpportunitiesManager.getInstance();

	/**
	 * Each live marker mapped to the group it was drawn for; clearAllMarkers empties it on every
	 * regroup.
	 */
	private HashMap<Marker, MarkerGroup> markers = new HashMap<Marker, MarkerGroup>();
	/**
	 * Image cache key mapped to the markers drawn with the "..." placeholder, so that
	 * imageDownloaded can redraw exactly those markers.
	 */
	private HashMap<String, ArrayList<Marker>> markersDownloading = new HashMap<String, ArrayList<Marker>>();

	public OpportunitiesMap2Overlay(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Greedy single pass: each row joins the first group whose screen point is under 70 pixels
	 * away, otherwise it starts a new group. Example: a group at (100,100) and a row at (130,140)
	 * are 50 apart, so the row joins.
	 */
	public void updateGroups() {
		if (map != null) {
			Projection projection = map.getProjection();
			ArrayList<MarkerGroup> groups = new ArrayList<MarkerGroup>();
			for (MailboxRow row : allOpportunities) {
				boolean ingroup = false;
				LatLng latLng = row.getLatLng();
				// Rows without coordinates are logged and skipped, so they never get a marker.
				if (latLng == null)
				{
					Log.e(TAG, "NP: "+row.getGeography());
					continue;
				}
				Point point = projection.toScreenLocation(latLng);
				for (MarkerGroup group : groups) {
					if (distance(group.screenPoint, point) < 70) {
						ingroup = true;
						// The centre is a running mean, and group.markers.size() must still be the
						// count before this row is added. With 2 rows at latitude 10.0 and a new
						// one at 13.0, the result is (2*10.0+13.0)/3 = 11.0.
						group.geoPoint = averagePoint(group.geoPoint, row
								.getLatLng(), group.markers.size());
						// Re-projected from the moved centre, so later rows are measured against
						// where the group now is.
						group.screenPoint = projection
								.toScreenLocation(group.geoPoint);
						group.markers.add(row);
						break;
					}
				}
				if (!ingroup) {
					MarkerGroup group = new MarkerGroup();
					group.geoPoint = row.getLatLng();
					group.screenPoint = point;
					group.markers.add(row);
					groups.add(group);
				}
			}
			// Markers are rebuilt from scratch; waiting-for-image entries are dropped too, because
			// their markers no longer exist.
			clearAllMarkers();
			for (MarkerGroup group : groups) {
				addMarker(group);
			}
		}
	}

	/**
	 * Needs a non-null map; updateGroups checks for one before it calls this.
	 */
	void clearAllMarkers() {
		for (Marker m : markers.keySet()) {
			m.remove();
		}

		markers.clear();
		map.clear();
		markersDownloading.clear();
	}

	/**
	 * The bitmap takes the size of the background marker. key.string is filled only when the logo
	 * was not in the cache, and then this marker is recorded under that key.
	 */
	private void addMarker(MarkerGroup group) {
		WrappedString key = new WrappedString();
		Drawable d = getGroupDrawable(group, key);
		Bitmap b = drawableToBitmap(d, getBgDrawable().getBounds());
		BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(b);
		Marker marker = map.addMarker(new MarkerOptions().position(
				group.geoPoint).icon(bd));
		markers.put(marker, group);
		if (key.string != null) {
			putMarkersDownloading(key.string, marker);
		}
	}

	private void putMarkersDownloading(String key, Marker marker) {
		ArrayList<Marker> arr = markersDownloading.get(key);
		if (arr == null) {
			ArrayList<Marker> m = new ArrayList<Marker>();
			m.add(marker);
			markersDownloading.put(key, m);
		} else {
			arr.add(marker);
		}
	}

	private LatLng averagePoint(LatLng geoPoint, LatLng point2, int oldCount) {
		double X = addToAverage(geoPoint.latitude, point2.latitude, oldCount);
		double Y = addToAverage(geoPoint.longitude, point2.longitude, oldCount);
		return new LatLng(X, Y);
	}

	/**
	 * Mean of totalCount values extended by one: (count*old + new)/(count+1); with a count of 0 it
	 * returns the new value.
	 */
	private double addToAverage(double longitude, double longitude2,
			int totalCount) {
		return ((totalCount * longitude) + longitude2) / (totalCount + 1);
	}

	/**
	 * Pixel distance truncated to int, so 69.9 counts as 69 and is still within the 70 limit.
	 */
	private int distance(Point p1, Point p2) {
		return (int) (Math.sqrt(Math.pow(p1.x - p2.x, 2.0d)
				+ Math.pow(p1.y - p2.y, 2.0d)));
	}

	/**
	 * Opportunities arrived for a profile
	 */
	public void updateProfile(String p) {
		// The old rows are taken out of the flat list before the fresh ones are added, so a
		// profile's rows are never counted twice.
		ArrayList<MailboxRow> oldOpps = opportunities.get(p);
		if (oldOpps != null) {
			allOpportunities.removeAll(oldOpps);
		}
		OpportunitiesManager om = OpportunitiesManager.getInstance();
		ArrayList<MailboxRow> opps = om.getForProfile(p);
		// A null list means the profile has no rows left; its entry is dropped, and this is the
		// path profileRemoved relies on.
		if (opps != null) {
			opportunities.put(p, opps);
			allOpportunities.addAll(opps);
		} else {
			opportunities.remove(p);
		}
		updateGroups();
	}

	public void setMap(OpportunitiesMap2Fragment opportunitiesMap2Fragment) {
		this.map = opportunitiesMap2Fragment;
	}

	/**
	 * Puts one of four layers over the marker background: the count for groups of more than one, a
	 * no-image picture when the logo is null or empty, the cached logo, or "..." while it loads.
	 */
	public Drawable getGroupDrawable(MarkerGroup group, WrappedString key) {
		String text = Integer.toString(group.markers.size());
		Drawable innerDrawable;
		Drawable drawable = getBgDrawable();
		Rect bounds = drawable.getBounds();
		if (group.markers.size() > 1) {
			innerDrawable = new TextDrawable(ctx, text, bounds);
		} else {
			MailboxRow m0 = group.markers.get(0);

			if ((m0.getLocationLogo() == null)
					|| (m0.getLocationLogo().equals(""))) {
				innerDrawable = MobiAuditApplication.getAppContext()
						.getResources().getDrawable(R.drawable.noimage);
				innerDrawable.setBounds(getThumbBounds());
			} else {
				// The cache key joins profile id and logo, so the same logo under two profiles is
				// looked up separately.
				group.key = m0.getProfileId() + m0.getLocationLogo();
				// attempt load from cache
				Drawable thumb = om.checkCache(group.key);
				// On a cache miss a load is started and the group is flagged; the caller finds
				// this marker again through key.string.
				if (thumb == null) {
					innerDrawable = new TextDrawable(ctx, "...", bounds);
					om.loadDrawable(m0);
					key.string = group.key;
					group.waitingForImage = true;
				} else {
					innerDrawable = thumb;
					innerDrawable.setBounds(getThumbBounds(innerDrawable));
				}
			}
		}

		return new LayerDrawable(new Drawable[] { drawable, innerDrawable });
	}

	/**
	 * Static, so computed once from the first background drawable and shared by all instances.
	 */
	static Rect thumbBounds = null;

	/**
	 * Logos larger than the box are scaled down by the smaller ratio, keeping their aspect, and
	 * centred by splitting the spare space. Example: an 84x43 logo in a 42x43 box gives f 0.5 and
	 * a 42x21 image; the height pad of 22 becomes 11 on each side.
	 */
	private Rect getThumbBounds(Drawable innerDrawable) {
		Rect thumbBounds = getThumbBounds();
		Rect drawableBounds = innerDrawable.getBounds();
		Rect ret = drawableBounds;
		float reqWidth = thumbBounds.width();
		float reqHeight = thumbBounds.height();
		float width = innerDrawable.getMinimumWidth();
		float height = innerDrawable.getMinimumHeight();
		if ((reqWidth < width) || (reqHeight < height)) {
			float fx = reqWidth / width;
			float fy = reqHeight / height;
			float f = Math.min(fx, fy);
			int newWidth = (int) (width * f);
			int newHeight = (int) (height * f);
			int widthPad = thumbBounds.width() - newWidth;
			int heightPad = thumbBounds.height() - newHeight;
			if (widthPad > 1)
				widthPad /= 2;
			if (heightPad > 1)
				heightPad /= 2;
			ret = new Rect(thumbBounds.left + widthPad, thumbBounds.top
					+ heightPad, thumbBounds.right - widthPad,
					thumbBounds.bottom - heightPad);
		} else {
			// smaller logos keep their size, centred in the thumb box
			int left = thumbBounds.centerX() - (int) width / 2;
			int top = thumbBounds.centerY() - (int) height / 2;
			ret = new Rect(left, top, left + (int) width, top + (int) height);
		}
		return ret;
	}

	private Drawable getBgDrawable() {
		if (drawable == null) {
			drawable = MobiAuditApplication.getAppContext().getResources()
					.getDrawable(R.drawable.opportunity_marker);
		}
		// Bounds are reset to the intrinsic size on every call, so every caller reading them sees
		// a box starting at (0,0).
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight());
		return drawable;
	}

	/**
	 * Lays out the box on a 55-unit-wide grid of the background: scale = width/55. A 110 px
	 * background gives left 16, top 6 and an 84x86 box.
	 */
	private Rect getThumbBounds() {
		if (thumbBounds == null) {
			Rect bounds = getBgDrawable().getBounds();
			double ratio = 55.0d;
			double scale = bounds.width() / ratio;
			int left = bounds.left + (int) (8 * scale);
			int top = bounds.top + (int) (3 * scale);
			int right = left + (int) (42 * scale);
			int bottom = top + (int) (43 * scale);
			thumbBounds = new Rect(left, top, right, bottom);
		}
		return thumbBounds;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap. Anything else, including the LayerDrawable from
	 * getGroupDrawable, is drawn into a new ARGB_8888 bitmap of rect's size, and drawing outside
	 * rect is cut off.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, Rect rect) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(rect.width(), rect.height(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public MarkerGroup getMarkerGroupFromMarker(Marker marker) {
		return markers.get(marker);
	}

	/**
	 * Each waiting marker is removed and added again from its group, so getGroupDrawable checks
	 * the cache once more for that key.
	 */
	public void imageDownloaded(String key) {
		ArrayList<Marker> markerDl = markersDownloading.get(key);
		if (markerDl != null) {
			for (Marker m : markerDl) {
				if (m != null) {
					MarkerGroup markerGroup = markers.get(m);
					m.remove();
					markersDownloading.remove(key);
					addMarker(markerGroup);
				}
			}
		}
	}

	/**
	 * Re-reads the profile from the manager; if it returns no list, updateProfile drops the
	 * profile's rows and regroups.
	 */
	public void profileRemoved(String profile) {
		updateProfile(profile);
	}
}
