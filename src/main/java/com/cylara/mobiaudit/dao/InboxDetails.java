/*
 * Holds the user and settings fields of the inbox, filled by Gson from matching JSON keys.
 */
package com.cylara.mobiaudit.dao;

public class InboxDetails {
	public String fName;
	public String lName;
	public String language;
	public String timeZone;
	public String timeDiff;
	public String speedKeysVer;
	public String lat;
	public String lon;
	public String verliteral;
	public InboxDetails() {
	}

}
