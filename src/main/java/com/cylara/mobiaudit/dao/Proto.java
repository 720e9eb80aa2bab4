/*
 * Describes one survey prototype: its id, version and languages, read from capitalised JSON keys,
 * plus a flag for attachments. Inbox indexes these objects by protoSurveyID.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class Proto {

	@SerializedName("ProtoSurveyID")
	public String protoSurveyID;

	@SerializedName("ProtoSurveyVersion")
	public String protoSurveyVersion;

	@SerializedName("Languages")
	public String languages;

	/**
	 * This field has no annotation, so its key is its own name. It stays false unless set.
	 */
	public boolean allowAttachments = false;
	
	public Proto() {
	}

	public boolean isAllowAttachments() {
		return allowAttachments;
	}

	public void setAllowAttachments(boolean allowAttachments) {
		this.allowAttachments = allowAttachments;
	}

	public String getProtoSurveyID() {
		return protoSurveyID;
	}

	public void setProtoSurveyID(String protoSurveyID) {
		this.protoSurveyID = protoSurveyID;
	}

	/**
	 * The version is kept as a String exactly as received. No numeric comparison is done here.
	 */
	public String getProtoSurveyVersion() {
		return protoSurveyVersion;
	}

	public void setProtoSurveyVersion(String protoSurveyVersion) {
		this.protoSurveyVersion = protoSurveyVersion;
	}

	public String getLanguages() {
		return languages;
	}

	public void setLanguages(String languages) {
		this.languages = languages;
	}

}
