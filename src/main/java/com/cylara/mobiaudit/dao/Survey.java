/*
 * Holds one survey assignment read from the inbox JSON by Gson, and exposes most fields to page
 * scripts through @JavascriptInterface getters and setters. Beside the data it runs two timers,
 * active and total, each kept as a stored millisecond sum plus a transient start stamp. Starting a
 * timer that is already running first stops it, so each interval counts once. Display helpers
 * unescape the name, location, city and logo text on first use and cache the result. The geography
 * string is parsed into a LatLng once. UpdateWithRemoteOnSync copies server-owned fields onto the
 * local copy and clears the text caches.
 */
package com.cylara.mobiaudit.dao;

import android.webkit.JavascriptInterface;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.util.StringHelper;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class Survey {

	/**
	 * Gson reads this from the lowercase key "imagecount".
	 */
	@SerializedName("imagecount")
	public int imageCount;

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	/**
	 * This field is transient, so it is never written to or read from JSON and is null after
	 * parsing. It must be set before getKey, which dereferences it.
	 */
	private transient Profile profile;

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	@SerializedName("HEAD_TIME")
	public String headTime;

	@SerializedName("HEAD_DATE")
	public String headDate;

	@SerializedName("HEAD_TIMEOUT")
	public String headTimeOut;

	@SerializedName("NumberOfRequiredAttachments")
	public String numberOfRequiredAttachments;

	public Long activeTime;

	@JavascriptInterface
	public Long getActiveTime() {
		// Returns 0 when no interval has been recorded yet, so callers get a number instead of
		// null.
		return (activeTime == null) ? 0L : activeTime;
	}

	@JavascriptInterface
	public void setActiveTime(Long activeTime) {
		this.activeTime = activeTime;
	}

	public Long totalTime;

	@JavascriptInterface
	public Long getTotalTime() {
		return (totalTime == null) ? 0L : totalTime;
	}

	@JavascriptInterface
	public void setTotalTime(Long totalTime) {
		this.totalTime = totalTime;
	}

	/**
	 * These start stamps are transient, so an interval still open is not stored. Only the sums in
	 * activeTime and totalTime persist.
	 */
	public transient Long totalTimeStart;
	public transient Long activeTimeStart;

	/**
	 * Joins the profile id and the survey id with nothing between them. For example, profile "7"
	 * and survey "42" give "742".
	 */
	public String getKey() {
		return getProfile().getId() + "" + getId();
	}

	@JavascriptInterface
	public void activeTimeStart() {
		if (activeTimeStart != null) {
			// close a still running interval before starting a new one
			activeTimeStop();
		}
		activeTimeStart = new Date().getTime();
	}

	@JavascriptInterface
	public void activeTimeStop() {
		if (activeTimeStart != null) {
			if (activeTime == null) {
				activeTime = 0L;
			}
			long now = new Date().getTime();
			activeTime += (now - activeTimeStart);
			activeTimeStart = null;
		}
	}

	@JavascriptInterface
	public void totalTimeStart() {
		if (totalTimeStart != null) {
			// close a still running interval before starting a new one
			totalTimeStop();
		}
		totalTimeStart = new Date().getTime();
	}

	@JavascriptInterface
	public void totalTimeStop() {
		if (totalTimeStart != null) {
			if (totalTime == null) {
				totalTime = 0L;
			}
			long now = new Date().getTime();
			totalTime += (now - totalTimeStart);
			totalTimeStart = null;
		}
	}

	/**
	 * Holds a string that scripts store and read back through the two accessors below. Nothing
	 * else in this class reads or changes it.
	 */
	public String parsedXML;

	@JavascriptInterface
	public String getParsedXML() {
		return parsedXML;
	}

	@JavascriptInterface
	public void setParsedXML(String parsedXML) {
		this.parsedXML = parsedXML;
	}

	@JavascriptInterface
	public String getHeadTimeOut() {
		return headTimeOut;
	}

	@JavascriptInterface
	public boolean getIsNotDecline() {
		return "1".equals(isNotDecline);
	}

	@JavascriptInterface
	public void setHeadTimeOut(String headTimeOut) {
		this.headTimeOut = headTimeOut;
	}

	@JavascriptInterface
	public String getHeadDate() {
		return headDate;
	}

	@JavascriptInterface
	public void setHeadDate(String headDate) {
		this.headDate = headDate;
	}

	@JavascriptInterface
	public String getHeadTime() {
		return headTime;
	}

	@JavascriptInterface
	public void setHeadTime(String headTime) {
		this.headTime = headTime;
	}

	/**
	 * A plain flag with no accessor. It starts false.
	 */
	public boolean submitting = false;
	@SerializedName("SKIPPED")
	public String skipped;
	@JavascriptInterface
	public String getSkipped() {
		return skipped;
	}

	@JavascriptInterface
	public void setSkipped(String skipped) {
		this.skipped = skipped;
	}

	public boolean allowAttachments = false;

	@JavascriptInterface
	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	@JavascriptInterface
	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}

	public boolean hasAttachments = false;

	@JavascriptInterface
	public boolean isHasAttachments() {
		return hasAttachments;
	}

	@JavascriptInterface
	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	@SerializedName("Geography")
	String geography; // "POINT (lon lat)"

	/**
	 * Caches the point parsed from geography. It is transient, so it is rebuilt after loading.
	 */
	private transient LatLng latlng;

	public String icon;

	public String dueInMinutes;

	public String id;

	public String dueUtc;

	public String dueLocal;

	@SerializedName("protoid")
	public String protoId;

	@SerializedName("CountyFIPSCD")
	public String countyFIPSCD;

	@SerializedName("StateFIPSCD")
	public String stateFIPSCD;

	public String locid;

	public String city;

	/**
	 * Caches the result of getUnescapedCity. Like the other text caches, it is reset in
	 * UpdateWithRemoteOnSync.
	 */
	private String unescapedCity;

	public String state;

	public String zip;

	public String work;

	public String progress;

	public boolean sync;

	public String isReturnedToShopper;

	public String lastSaved;

	public String name;

	/**
	 * Starts null so the first getEscapedName call computes the value.
	 */
	private transient String unescapedName = null;

	public String location;

	private transient String unescapedLocation = null;

	@SerializedName("LocationLogo")
	private String locationLogo;

	private transient String unescapedLocationLogo = null;

	@SerializedName("IsNotDecline")
	public String isNotDecline;

	@SerializedName("AllowSendIncomplete")
	public String allowSendIncomplete;

	@SerializedName("CertificationRequired")
	public String certificationRequired;

	@JavascriptInterface
	public boolean isCertificationRequired() {
		return certificationRequired != null
				&& certificationRequired.equals("1");
	}

	@SerializedName("AcceptanceRequired")
	public String acceptanceRequired;

	@JavascriptInterface
	public boolean isAcceptanceRequired() {
		return acceptanceRequired != null && acceptanceRequired.equals("1");
	}

	/**
	 * A boxed value that stays null until set, so getWarnings can return null.
	 */
	private Integer warnings;

	public String declineReason;

	public boolean decline = false;

	@JavascriptInterface
	public String getId() {
		return id;
	}

	@JavascriptInterface
	public void setId(String id) {
		this.id = id;
	}

	@JavascriptInterface
	public String getDueUtc() {
		return dueUtc;
	}

	@JavascriptInterface
	public void setDueUtc(String dueUtc) {
		this.dueUtc = dueUtc;
	}

	@JavascriptInterface
	public String getDueLocal() {
		return dueLocal;
	}

	@JavascriptInterface
	public void setDueLocal(String dueLocal) {
		this.dueLocal = dueLocal;
	}

	@JavascriptInterface
	public String getDueInMinutes() {
		return dueInMinutes;
	}

	@JavascriptInterface
	public void setDueInMinutes(String dueInMinutes) {
		this.dueInMinutes = dueInMinutes;
	}

	public String versionid;

	public String stat;

	public String spellerr;

	public boolean saved;

	@JavascriptInterface
	public String getVersionid() {
		return versionid;
	}

	@JavascriptInterface
	public void setVersionid(String versionid) {
		this.versionid = versionid;
	}

	@JavascriptInterface
	public String getStat() {
		return stat;
	}

	@JavascriptInterface
	public void setStat(String stat) {
		this.stat = stat;
	}

	@JavascriptInterface
	public String getSpellerr() {
		return spellerr;
	}

	@JavascriptInterface
	public void setSpellerr(String spellerr) {
		this.spellerr = spellerr;
	}

	@JavascriptInterface
	public boolean getSaved() {
		return saved;
	}

	@JavascriptInterface
	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	@JavascriptInterface
	public String getFiltered() {
		return filtered;
	}

	@JavascriptInterface
	public void setFiltered(String filtered) {
		this.filtered = filtered;
	}

	@JavascriptInterface
	public String getIcon() {
		return icon;
	}

	@JavascriptInterface
	public void setIcon(String icon) {
		this.icon = icon;
	}

	@JavascriptInterface
	public String getProtoId() {
		return protoId;
	}

	@JavascriptInterface
	public void setProtoId(String protoId) {
		this.protoId = protoId;
	}

	@JavascriptInterface
	public String getLocid() {
		return locid;
	}

	@JavascriptInterface
	public void setLocid(String locid) {
		this.locid = locid;
	}

	@JavascriptInterface
	public String getCity() {
		return city;
	}

	@JavascriptInterface
	public void setCity(String city) {
		this.city = city;
	}

	@JavascriptInterface
	public String getState() {
		return state;
	}

	@JavascriptInterface
	public void setState(String state) {
		this.state = state;
	}

	@JavascriptInterface
	public String getZip() {
		return zip;
	}

	@JavascriptInterface
	public void setZip(String zip) {
		this.zip = zip;
	}

	@JavascriptInterface
	public String getWork() {
		return work;
	}

	@JavascriptInterface
	public void setWork(String work) {
		this.work = work;
	}

	@JavascriptInterface
	public String getProgress() {
		return progress;
	}

	@JavascriptInterface
	public void setProgress(String progress) {
		this.progress = progress;
	}

	@JavascriptInterface
	public String getIsReturnedToShopper() {
		return isReturnedToShopper;
	}

	@JavascriptInterface
	public void setIsReturnedToShopper(String isReturnedToShopper) {
		this.isReturnedToShopper = isReturnedToShopper;
	}

	@JavascriptInterface
	public String getLastSaved() {
		return lastSaved;
	}

	@JavascriptInterface
	public void setLastSaved(String lastSaved) {
		this.lastSaved = lastSaved;
	}

	@JavascriptInterface
	public String getName() {
		return name;
	}

	@JavascriptInterface
	public void setName(String name) {
		this.name = name;
	}

	@JavascriptInterface
	public String getLocation() {
		return location;
	}

	@JavascriptInterface
	public void setLocation(String location) {
		this.location = location;
	}

	@JavascriptInterface
	public String getAllowSendIncomplete() {
		return allowSendIncomplete;
	}

	@JavascriptInterface
	public void setAllowSendIncomplete(String allowSendIncomplete) {
		this.allowSendIncomplete = allowSendIncomplete;
	}

	@JavascriptInterface
	public String getNumberOfRequiredAttachments() {
		return numberOfRequiredAttachments;
	}

	@JavascriptInterface
	public void setNumberOfRequiredAttachments(
			String numberOfRequiredAttachments) {
		this.numberOfRequiredAttachments = numberOfRequiredAttachments;
	}

	@JavascriptInterface
	public Integer getWarnings() {
		return warnings;
	}

	@JavascriptInterface
	public void setWarnings(Integer warnings) {
		this.warnings = warnings;
	}

	@JavascriptInterface
	public boolean getSync() {
		return sync;
	}

	@JavascriptInterface
	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean grayed;

	@JavascriptInterface
	public boolean getGrayed() {
		return grayed;
	}

	@JavascriptInterface
	public void setGrayed(boolean b) {
		grayed = b;
	}

	@JavascriptInterface
	public String getEscapedName() {
		if (unescapedName == null) {
			unescapedName = StringHelper.unescapeType1(this.getName());
		}

		return unescapedName;
	}

	/**
	 * Returns the city passed through StringHelper.unescapeType1, worked out once and then cached.
	 */
	public String getUnescapedCity() {
		if (unescapedCity == null) {
			unescapedCity = StringHelper.unescapeType1(this.getCity());
		}

		return unescapedCity;
	}

	@JavascriptInterface
	public String getEscapedLocation() {
		if (unescapedLocation == null) {
			unescapedLocation = StringHelper.unescapeType1(this.getLocation());
		}

		return unescapedLocation;
	}

	@JavascriptInterface
	public String getLocationLogo() {
		return locationLogo;
	}

	@JavascriptInterface
	public void setLocationLogo(String locationLogo) {
		this.locationLogo = locationLogo;
		// Clearing the cache makes the next getLocationLogoUnescaped call decode the new value.
		unescapedLocationLogo = null;
	}

	@JavascriptInterface
	public String getLocationLogoUnescaped() {
		if (unescapedLocationLogo == null) {
			unescapedLocationLogo = StringEscapeUtils
					.unescapeHtml4(locationLogo);
		}
		return unescapedLocationLogo;
	}

	@JavascriptInterface
	public String getGeography() {
		return geography;
	}

	@JavascriptInterface
	public void setGeography(String geography) {
		this.geography = geography;
	}

	@JavascriptInterface
	public LatLng getLatLng() {
		LatLng gpoint = null;
		if (latlng != null) {
			gpoint = latlng;
		} else {
			Pattern p = Pattern
					.compile("POINT \\(([-+]?[0-9]+.[0-9]+) ([-+]?[0-9]+.[0-9]+)\\)");
			if (getGeography() != null) {
				Matcher m = p.matcher(getGeography());
				// When geography is null or does not match, the method returns null and caches
				// nothing, so parsing is tried again on the next call.
				if (m.find()) {
					String g1 = m.group(1);
					String g2 = m.group(2);
					double d1 = Double.parseDouble(g1);
					double d2 = Double.parseDouble(g2);
					gpoint = new LatLng(d2, d1);
					// Once a point is cached, later calls return it without parsing again.
					latlng = gpoint;
				}
			}
		}

		return gpoint;
	}

	public void UpdateWithRemoteOnSync(Survey surveyRemote) {
		// The three text caches are cleared because name, location and city are replaced below.
		// Fields not copied here, such as stat, progress, timers and answers, keep their local
		// values.
		unescapedName = null;
		unescapedLocation = null;
		unescapedCity = null;
		this.timeStampLastSubmitted = surveyRemote.timeStampLastSubmitted;
		this.countyid = surveyRemote.countyid;
		this.name = surveyRemote.name;
		this.location = surveyRemote.location;
		this.city = surveyRemote.city;
		this.dueLocal = surveyRemote.dueLocal;
		this.isNotDecline = surveyRemote.isNotDecline;

		this.certificationRequired = surveyRemote.certificationRequired;
		this.acceptanceRequired = surveyRemote.acceptanceRequired;

		this.isReturnedToShopper = surveyRemote.isReturnedToShopper;
	}

	public String timeStampLastSubmitted;

	public boolean isComplete() {
		// The comparison is exact and case-sensitive. Null gives false.
		return getStat() != null && getStat().equals("complete");
	}

	public String filtered;

	public String countyid;

	public String getCountyID() {
		// Gives "" for both null and "", and the stored value otherwise, so callers never get
		// null.
		return (countyid == null || "".equals(countyid)) ? "" : countyid;
	}

}
