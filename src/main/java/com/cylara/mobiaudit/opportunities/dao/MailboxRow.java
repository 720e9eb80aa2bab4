/*
 * Holds one opportunity row that Gson fills from the JSON keys named in the @SerializedName
 * annotations, with every value kept as raw text. The transient fields are skipped by Gson and are
 * set afterwards by callers. getLatLng turns the Geography text into a LatLng on first use and
 * keeps it for later calls.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailboxRow{

	@SerializedName("ProtoSurveyID")
	String ProtoSurveyID;
	@SerializedName("Geography")
	String geography;
	@SerializedName("Currency")
	String currency;
	@SerializedName("LocationLogo")
	String locationLogo;
	@SerializedName("PayRate")
	String payRate;
	@SerializedName("MystLocationCity")
	String locationCity;
	@SerializedName("DueDateLocal")
	String dueDateLocal;
	@SerializedName("DistanceInMiles")
	String distanceInMiles;
	@SerializedName("MystLocationName")
	String locationName;
	/**
	 * GeoFencingService pairs this id with the profile id to tell whether the closest opportunity
	 * is the one it already notified about.
	 */
	@SerializedName("SurveyInstanceID")
	String surveyInstanceId;
	@SerializedName("Title")
	String title;
	
	/**
	 * transient keeps these four out of Gson; because a no-arg constructor exists, they start with
	 * their initial values, such as applyed false.
	 */
	private transient String applyComment=null;
	private transient Profile profile;
	private transient Boolean applyed=false;
	private transient LatLng latlng;
	
	
	public MailboxRow(){}

	

	
	public String getApplyComment() {
		return applyComment;
	}
	public void setApplyComment(String applyComment) {
		this.applyComment = applyComment;
	}
	public String getLocationCity() {
		return locationCity;
	}
	public void setLocationCity(String locationCity) {
		this.locationCity = locationCity;
	}
	public String getDistanceInMiles() {
		return distanceInMiles;
	}
	public void setDistanceInMiles(String distanceInMiles) {
		this.distanceInMiles = distanceInMiles;
	}
	public String getDueDateLocal() {
		return dueDateLocal;
	}
	public void setDueDateLocal(String dueDateLocal) {
		this.dueDateLocal = dueDateLocal;
	}
	public String getPayRate() {
		return payRate;
	}
	public void setPayRate(String payRate) {
		this.payRate = payRate;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}


	public Profile getProfile() {
		return profile;
	}




	/**
	 * Throws NullPointerException when setProfile has not been called, since profile is
	 * dereferenced directly.
	 */
	public String getProfileId() {
		return profile.getId();
	}
	


	public void setProfile(Profile profile) {
		this.profile = profile;
	}




	public String getSurveyInstanceId() {
		return surveyInstanceId;
	}



	public void setSurveyInstanceId(String surveyInstanceId) {
		this.surveyInstanceId = surveyInstanceId;
	}



	public String getTitle() {
		return title;
	}



	public void setTitle(String title) {
		this.title = title;
	}



	public String getLocationName() {
		return locationName;
	}



	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}




	public String getProtoSurveyID() {
		return ProtoSurveyID;
	}




	public void setProtoSurveyID(String protoSurveyID) {
		ProtoSurveyID = protoSurveyID;
	}




	public String getGeography() {
		return geography;
	}




	public void setGeography(String geography) {
		this.geography = geography;
	}




	public String getLocationLogo() {
		return locationLogo;
	}




	public void setLocationLogo(String locationLogo) {
		this.locationLogo = locationLogo;
	}
	
	
	// Parses "POINT (lon lat)" from the geography field and caches the result
	public LatLng getLatLng() {
		LatLng gpoint=null;
		// Only a successful parse is cached, so a null or non-matching geography is parsed again
		// on every call and returns null.
		if (latlng!=null){gpoint=latlng;}
		else{
		    // Each number allows an optional sign, digits and an optional fraction, with no
		    // exponent and exactly one space between; "POINT (-0.12 51.5)" gives group 1 "-0.12"
		    // and group 2 "51.5".
		    Pattern p = Pattern.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");
	
	    
		    if (this.getGeography()!=null){
		    Matcher m = p.matcher(this.getGeography());
		    if(m.find()) {
		        String g1 = m.group( 1 );
		        String g2 = m.group( 2 );
		        double d1 = Double.parseDouble(g1);
		        double d2 = Double.parseDouble(g2);
		        // LatLng takes latitude first, so the example becomes latitude 51.5, longitude
		        // -0.12.
		        gpoint = new LatLng(d2,d1);
		        this.latlng=gpoint;
		    }}
		}
		return gpoint;	
	}




	public Boolean getApplyed() {
		return applyed;
	}




	public void setApplyed(Boolean applyed) {
		this.applyed = applyed;
	}


}
