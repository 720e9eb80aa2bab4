package com.cylara.mobiaudit.inbox.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InboxItemAdapter;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.opportunities.TextDrawable;
import com.cylara.mobiaudit.util.WrappedString;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Clusters surveys that appear close together on screen into single map markers. Groups are
 * rebuilt whenever the zoom or the survey data changes.
 */
public class InboxMapOverlay {

    private InboxMapFragment                 map  = null;

    SurveyManager                            sm   = SurveyManager.getInstance();

    private HashMap<Marker, SurveyMarkerGroup>   markers;

    // Used to keep track of which created markers are still in the process of being downloaded
    private HashMap<String, ArrayList<Marker>> markersDownloading;

    private Context                          ctx;

    private Drawable                         drawable;

    static Rect                              thumbBounds;

    public InboxMapOverlay(Context context) {
        markers = new HashMap<Marker, SurveyMarkerGroup>();
        markersDownloading = new HashMap<String, ArrayList<Marker>>();
        ctx = context;
    }

    /**
     * Requires setMap with a non-null fragment whose map is set up; otherwise nothing happens.
     */
    public void updateGroups() {
        if (map != null) {
            ArrayList<SurveyMarkerGroup> markerGroups = new ArrayList<SurveyMarkerGroup>();

            Projection projection = map.getProjection();

            Point point;

            // now, group markers which are physicaly close together
            SurveyMarkerGroup group;
            // Grouping is greedy and depends on survey order. Each survey joins the first group
            // within range, so a different order can produce different groups.
            ArrayList<Survey> allItems = sm.getSurveysFilteredCopy();
            for (Survey row : allItems) {
                boolean ingroup = false;

                // filter out items not worth showing
                LatLng p = row.getLatLng();
                // Surveys without a position are never shown.
                if (p != null) {
                    point = projection.toScreenLocation(p);

                    for (SurveyMarkerGroup g : markerGroups) {
                        // The threshold is 70 screen pixels, so the same surveys merge more at low
                        // zoom and split apart when zoomed in.
                        if (distance(g.screenPoint, point) < 70) {
                            // then we are in a group
                            ingroup = true;
                            // The current size is passed before the survey is added, so the count
                            // excludes the new point. The screen point is then recomputed, so
                            // later surveys are compared against the moved centre.
                            g.geoPoint = averagePoint(g.geoPoint, row.getLatLng(), g.markers.size());
                            g.screenPoint = projection.toScreenLocation(g.geoPoint);
                            g.markers.add(row);
                            break;
                        }
                    }

                    if (!ingroup) {
                        group = new SurveyMarkerGroup();
                        group.geoPoint = row.getLatLng();
                        group.screenPoint = projection.toScreenLocation(group.geoPoint);
                        group.markers.add(row);
                        markerGroups.add(group);
                    }
                }
            }

            // delete any groups we already have
            clearAllMarkers();

            // now finalize it
            for (SurveyMarkerGroup g : markerGroups) {
                addMarker(g);
            }
        }
    }

    void clearAllMarkers() {
        for (Marker m : markers.keySet())
            m.remove();

        markers.clear();

        // This calls back into the fragment, so it must run while setMap holds a fragment with a
        // live map.
        map.clear();

        markersDownloading.clear();
    }

    private void addMarker(SurveyMarkerGroup group) {
        WrappedString key = new WrappedString();
        Drawable d = getGroupDrawable(group, key);

        // render the drawable into a bitmap to use as the marker icon
        Bitmap b = drawableToBitmap(d, getBgDrawable().getBounds());
        BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(b);

        Marker m = map.addMarker(new MarkerOptions().position(group.geoPoint).icon(bd));

        markers.put(m, group);
    }

    /**
     * Adds a second point to a mean average of another point. essentially ( (oldpoint * count) + newpoint ) / total count
     */
    private LatLng averagePoint(LatLng mean, LatLng newpoint, int count) {
        double newLat = addToAverage(mean.latitude, newpoint.latitude, count);
        double newLon = addToAverage(mean.longitude, newpoint.longitude, count);
        return new LatLng(newLat, newLon);
    }

    private double addToAverage(double mean, double newpoint, int count) {
        return ((mean * count) + newpoint) / (count + 1);
    }

    private int distance(Point p1, Point p2) {
        return (int) Math.sqrt(Math.pow(p1.x - p2.x, 2d) + Math.pow(p1.y - p2.y, 2d));
    }

    public void setMap(InboxMapFragment map) {
        this.map = map;
    }

    public Drawable getGroupDrawable(SurveyMarkerGroup group, WrappedString key) {
        String text = Integer.toString(group.markers.size());

        Drawable background = getBgDrawable();
        Rect bounds = background.getBounds();

        Drawable top = null;
        // A group always holds at least one survey, because groups are created with their first
        // survey.
        if (group.markers.size() > 1) {
            // show the number of surveys in the bubble
            top = new TextDrawable(ctx, text, bounds);
        } else {
            Survey item = group.markers.get(0);

            if (item.getLocationLogoUnescaped() != null && !item.getLocationLogoUnescaped().equals("")) {
                Bitmap bitmap = InboxItemAdapter.loadLocationLogoBitmap(item.getProfile(), item.getLocationLogoUnescaped());

                if (bitmap != null) {
                    // create the drawable from the bitmap, set the bounds to somehting sane and return it
                    top = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
                    top.setBounds(getThumbBounds(top));
                } else {

                    top = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage);
                    top.setBounds(getThumbBounds());

                }
            } else {
                top = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.noimage);
                top.setBounds(getThumbBounds());
            }
        }

        // The background is drawn first and the count or thumbnail on top of it.
        return new LayerDrawable(new Drawable[] { background, top });
    }

    /**
     * Images are only scaled down, keeping their aspect ratio, and are centred in the thumbnail
     * area. Smaller images keep their size, centred there. Example: a thumbnail area of 84x86 and an
     * image of 168x86 give a scale of 0.5 and a size of 84x43. The 43-pixel height difference
     * halves to 21, so 21 pixels are inset at the top and the bottom. A difference of exactly 1 is
     * not halved and is inset on both sides.
     */
    private Rect getThumbBounds(Drawable bmp) {
        thumbBounds = getThumbBounds();

        Rect bounds = bmp.getBounds();

        float maxWidth = thumbBounds.width();
        float maxHeight = thumbBounds.height();
        float width = bmp.getMinimumWidth();
        float height = bmp.getMinimumHeight();

        if (maxWidth < width || maxHeight < height) {
            float widthRatio = maxWidth / width;
            float heightRatio = maxHeight / height;
            float scaleRatio = Math.min(widthRatio, heightRatio);

            int scaledWidth = (int) (width * scaleRatio);
            int scaledHeight = (int) (height * scaleRatio);
            int diffWidth = thumbBounds.width() - scaledWidth;
            int diffHeight = thumbBounds.height() - scaledHeight;
            if (diffWidth > 1)
                diffWidth /= 2;
            if (diffHeight > 1)
                diffHeight /= 2;

            // left, top, right, bottom
            bounds = new Rect(thumbBounds.left + diffWidth, thumbBounds.top + diffHeight, thumbBounds.right - diffWidth, thumbBounds.bottom - diffHeight);
        } else {
            int left = thumbBounds.centerX() - (int) width / 2;
            int top = thumbBounds.centerY() - (int) height / 2;
            bounds = new Rect(left, top, left + (int) width, top + (int) height);
        }
        return bounds;
    }

    private Drawable getBgDrawable() {
        if (drawable == null)
            drawable = MobiAuditApplication.getAppContext().getResources().getDrawable(R.drawable.opportunity_marker);

        // The drawable is shared between calls, so its bounds are reset to the intrinsic size each
        // time.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    private Rect getThumbBounds() {
        // The value is cached statically for all overlays and is computed from the background size
        // at the first call. Example: a background width of 110 gives a scale of 2, so the area is
        // left 16, top 6, right 100, bottom 92.
        if (thumbBounds == null) {
            Rect bounds = getBgDrawable().getBounds();

            double scale = bounds.width() / 55d;
            int left = bounds.left + (int) (8d * scale);
            int top = bounds.top + (int) (3d * scale);
            int right = left + (int) (42d * scale);
            int bottom = top + (int) (43d * scale);

            // left, top, right, bottom
            thumbBounds = new Rect(left, top, right, bottom);
        }
        return thumbBounds;
    }

    private static Bitmap drawableToBitmap(Drawable drawable, Rect bounds) {
        Bitmap bmp = null;
        if (drawable instanceof BitmapDrawable)
            bmp = ((BitmapDrawable) drawable).getBitmap();
        else {
            bmp = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            drawable.draw(canvas);
        }
        return bmp;
    }

}
