/*
 * Holds the surveys merged under one map marker, their averaged geographic position, and that
 * position's screen point under the current projection.
 */
package com.cylara.mobiaudit.inbox.map;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/**
 * Surveys shown together under one map marker
 */
public class SurveyMarkerGroup {
    public LatLng    geoPoint;
    public Point     screenPoint   = new Point();
    public ArrayList<Survey> markers       = new ArrayList<Survey>();
    public boolean   waitingForImage = false;
    public String    key             = "";
}
