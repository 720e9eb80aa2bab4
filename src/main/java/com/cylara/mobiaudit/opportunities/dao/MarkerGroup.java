/*
 * A plain record with public fields and no logic. A new group has an empty member list, a screen
 * point of (0, 0), an empty key and no pending image.
 */
package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Opportunities shown together under one map marker
 */
public class MarkerGroup {
    /**
     * geoPoint is the running mean of all member positions; screenPoint is its projection.
     */
    public LatLng    geoPoint;
    public Point     screenPoint   = new Point();
    public ArrayList<MailboxRow> markers       = new ArrayList<MailboxRow>();
    public boolean   waitingForImage = false;
    public String    key             = "";
}
