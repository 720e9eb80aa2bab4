/*
 * Pairs one inbox with lists of location fixes grouped under string keys, so both can be carried
 * as a single object.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxFile {
	Inbox inboxJSONLocal;
	HashMap<String, ArrayList<GeoLocation>> geoLocations;
	public Inbox getInboxJSONLocal() {
		return inboxJSONLocal;
	}
	/**
	 * Returns this, so the setter can be chained straight after construction.
	 */
	public InboxFile setInboxJSONLocal(Inbox inboxJSONLocal) {
		this.inboxJSONLocal = inboxJSONLocal;
		return this;
	}
	public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
		return geoLocations;
	}
	public void setGeoLocations(HashMap<String, ArrayList<GeoLocation>> geoLocations) {
		this.geoLocations = geoLocations;
	}
	
}
