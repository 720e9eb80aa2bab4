package com.cylara.mobiaudit.dao;

/**
 * Server profile: the user's login on one survey server. ProfileManager saves it with Gson;
 * isFirstSync, opposRefreshOnLoad and the identity alias live in memory only.
 */
public class Profile {

	private String id;
	private String username;
	private String password;
	private String url;
	private boolean active = true;
	private boolean wasActive = false;
	private boolean isTour = false;

	private transient String cachedIdentityAlias;

	/**
	 * True until the first good GetInbox of this profile in this run.
	 */
	public transient boolean isFirstSync = true;

	/**
	 * When set, the opportunities map reloads this profile's opportunities on its next update.
	 */
	public transient boolean opposRefreshOnLoad = false;

	/**
	 * Gson builds instances through this constructor, so the field initializers apply.
	 */
	private Profile() {
	}

	public Profile(String username, String password, String url) {
		this(username, password, url, true);
	}

	public Profile(String username, String password, String url, boolean active) {
		this.username = username;
		this.password = password;
		// callers append "/mobiaudit/..." to the url
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.active = active;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The url without its scheme, for display.
	 */
	public String getUrlShort() {
		return url.replaceFirst("^https?://", "");
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getWasActive() {
		return wasActive;
	}

	public void setWasActive(boolean wasActive) {
		this.wasActive = wasActive;
	}

	public boolean getIsTour() {
		return isTour;
	}

	public void setIsTour(boolean isTour) {
		this.isTour = isTour;
	}

	public String getCachedIdentityAlias() {
		return cachedIdentityAlias;
	}

	public void setCachedIdentityAlias(String cachedIdentityAlias) {
		this.cachedIdentityAlias = cachedIdentityAlias;
	}

	public String getProfileString() {
		return username + "@" + getUrlShort();
	}

	public String getProfileStringInbox() {
		return username + " (" + getUrlShort() + ")";
	}
}
