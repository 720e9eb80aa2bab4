/*
 * Fetches nearby mailbox opportunity rows from each active profile's server, keeps them in a map
 * keyed by profile id, and downloads location logo thumbnails into a file cache and a memory
 * cache. loadInboxs cancels running fetches and starts one background task per active profile;
 * each task resolves the identity alias, posts the dataset request, parses the reply with Gson and
 * tags the rows with their profile. Back on the UI thread it stores or removes that profile's rows
 * and tells the listener. getAll and showAllInList merge the stored rows, and loadDrawable and
 * getBigThumb share one on-disk file per logo. getInstance and getOOInstance each lazily create a
 * separate instance with its own state and listener.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class OpportunitiesManager {

	protected static final String TAG = OpportunitiesManager.class.getName();

	/**
	 * Callbacks from task completions arrive through onPostExecute on the UI thread, while
	 * onProfileRemoved is called directly on the thread that called removeProfile.
	 */
	public interface OnOpportunitiesListener {
		void onProfileUpdate(Profile p);
		void onImageDownloaded(String key, Boolean result);
		void onProfileRemoved(String profileId);
	}

	/**
	 * The two singletons share no state, and clearInstance resets only this one.
	 */
	private static OpportunitiesManager _this = null;
	private static OpportunitiesManager _OOthis = null;
	/**
	 * Written when an inbox task completes and read by getAll and showAllInList; a null or empty
	 * fetch result removes the profile's key instead of storing an empty list.
	 */
	private Map<String, ArrayList<MailboxRow>> opportunities = Collections.synchronizedMap(new HashMap<String, ArrayList<MailboxRow>>());
	private OnOpportunitiesListener onProfileUpdateListener = null;
	/**
	 * Inbox tasks that have not yet completed or been cancelled; its size drives isLoading.
	 */
	private Set<AsyncTask<Profile, Void, ArrayList<MailboxRow>>> runningTasks = Collections.synchronizedSet(new HashSet<AsyncTask<Profile, Void, ArrayList<MailboxRow>>>());
	/**
	 * Keyed by profile id concatenated with the logo path; emptied as a whole once it grows past
	 * the configured size.
	 */
	private Map<String, Drawable> thumbnailCache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	/**
	 * Keys whose download has started, so a second loadDrawable for the same key does not start
	 * another download.
	 */
	private Set<String> imageIsLoading = Collections.synchronizedSet(new HashSet<String>());
	private ProfileManager pm = ProfileManager.getInstance();
	private ArrayList<MailboxRow> listData = new ArrayList<MailboxRow>();

	private OpportunitiesManager() {
	}

	public static OpportunitiesManager getInstance() {
		if (_this == null) {
			_this = new OpportunitiesManager();
		}
		return _this;
	}


	public static OpportunitiesManager getOOInstance() {
		if (_OOthis == null) {
			_OOthis = new OpportunitiesManager();
		}
		return _OOthis;
	}
	
	/**
	 * Returns the thumbnail loadDrawable stored under the same profile-id-plus-logo key, or null
	 * if it is not cached.
	 */
	public Drawable checkCache(String key) {
		return thumbnailCache.get(key);
	}
	
	
	/**
	 * Uses the profile's cached alias if it has one; otherwise it posts the URL-escaped login and
	 * password to the proxy. An empty reply is returned but not cached, so the next call posts
	 * again.
	 */
	public String getIdentityAlias(Profile p) {
		String cachedIA = p.getCachedIdentityAlias();
		if ( cachedIA == null) {
			HttpHelper http = new HttpHelper();
			String url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=getidalias", p.getUrl());
			String post = String.format(Locale.US, "login=%s&password=%s", StringHelper.UrlEscape(p.getUsername()), StringHelper.UrlEscape(p.getPassword()));
			http.setUrl(url);
			http.setPostBody(post);
			String identity = http.post();

			if (!"".equals(identity)) {
				p.setCachedIdentityAlias(identity);
			}
			cachedIA = identity;
		}
		return cachedIA;
	}
	
	public String getIdentityAlias(String p) {
		return getIdentityAlias(ProfileManager.getInstance().getProfile(p));
	}
	

	/**
	 * True while any inbox task started by loadInbox has neither completed nor been cancelled.
	 */
	public boolean isLoading() {
		return runningTasks.size() > 0;
	}

	
	/**
	 * The format arguments fill Distance with OPPORTUNITIES_DISTANCE_MI, PageSize with
	 * OPPORTUNITIES_MAX_COUNT and MiscSettings with the location, e.g. "LATLNG[45.5|-73.6]". The
	 * JSON is then URL-encoded as ISO-8859-1 into the form field "post"; if that encoding throws,
	 * the raw JSON is sent instead.
	 */
	private String getInbox(String alias, Profile p, final LatLng location) {
		HttpHelper http = new HttpHelper();
		final String url = String.format(Locale.US,"%s/mobiaudit/getDataSet.asp?IdentityAlias=%s&compressed=true&utfnobom=true", p.getUrl(), alias);
		// Locale.US keeps the %d values in ASCII digits; the coordinates go through %s, so they
		// print as Double.toString gives them, e.g. -73.6.
		String postBody = String.format(Locale.US, "{\"action\":\"getdata\","
				+ "\"dataset\":{\"datasetname\":\"/Apps/SM/Users/MystShopperGetMailbox\"},"
				+ "\"parameters\":[{\"name\":\"SecurityObjectUserID\",\"value\":null},{\"name\":\"MailBoxID\",\"value\":null},"
				+ "{\"name\":\"ProtoSurveyOrClientID\",\"value\":0},{\"name\":\"LocationStoreID\",\"value\":null},"
				+ "{\"name\":\"City\",\"value\":null},{\"name\":\"State_Region\",\"value\":\"\"},{\"name\":\"PostalCode\",\"value\":\"\"},"
				+ "{\"name\":\"Distance\",\"value\":\"%d\"},"
				+ "{\"name\":\"PageSize\",\"value\":\"%d\"},{\"name\":\"PageNumber\",\"value\":\"1\"},{\"name\":\"MaxPageNumber\",\"value\":null},"
				+ "{\"name\":\"SelectedTabID\",\"value\":\"OPPS\"},{\"name\":\"AllowedOpportunitiesProtoSurveyIDs\",\"value\":null},"
				
				+ "{\"name\":\"Count10Assigned\",\"value\":null},{\"name\":\"Count20RecvApps\",\"value\":null},{\"name\":\"Count30Declined\",\"value\":null},"
				+ "{\"name\":\"Count40Completed\",\"value\":null},{\"name\":\"Count25MbxApplications\",\"value\":null},{\"name\":\"Count26MbxOpportunities\",\"value\":null},"
				
				+ "{\"name\":\"Count10AssignedAfterFilter\",\"value\":null},{\"name\":\"Count20RecvAppsAfterFilter\",\"value\":null},"
				+ "{\"name\":\"Count30DeclinedAfterFilter\",\"value\":null},{\"name\":\"Count40CompletedAfterFilter\",\"value\":null},"
				+ "{\"name\":\"Count25MbxApplicationsAfterFilter\",\"value\":null},{\"name\":\"Count26MbxOpportunitiesAfterFilter\",\"value\":null},"
				
				+ "{\"name\":\"CountPendingAssignmentAcceptance\",\"value\":null},{\"name\":\"CountCurrentDisplayed\",\"value\":null},"
				
				+ "{\"name\":\"MailBoxDataGUID\",\"value\":null},{\"name\":\"CountryCode\",\"value\":null},"
				
				+ "{\"name\":\"MiscSettings\",\"value\":\"LATLNG[%s|%s]\"}]}", MobiAuditApplication.OPPORTUNITIES_DISTANCE_MI, MobiAuditApplication.OPPORTUNITIES_MAX_COUNT,location.latitude, location.longitude);
		try {
			postBody = "post=" + URLEncoder.encode(postBody, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		http.setUrl(url);
		http.setPostBody(postBody);
		// The raw response body is returned; loadInbox parses it as DataSetJSON.
		return http.post();
	}


	/**
	 * Cancelling first means tasks for an earlier location never reach onPostExecute, so their
	 * results cannot overwrite the new ones; rows already stored stay until each new task
	 * completes.
	 */
	public void loadInboxs(LatLng location) {
		// cancel if loading
		cancelAll();
		
		ProfileManager pm = ProfileManager.getInstance();
		ArrayList<Profile> active = pm.getActiveProfiles();
		for (Profile p : active) {
			loadInbox(p, location);
		}
	}
	
	
	public void removeProfile(String profileId) {
		opportunities.remove(profileId);
		if (onProfileUpdateListener != null) {
			onProfileUpdateListener.onProfileRemoved(profileId);
		}
	}

	

	/**
	 * Each call starts one task for one profile and registers it in runningTasks so isLoading and
	 * cancelAll can see it.
	 */
	@SuppressLint("NewApi")
	public void loadInbox(Profile p, final LatLng location) {
		AsyncTask<Profile, Void, ArrayList<MailboxRow>> task = new AsyncTask<Profile, Void, ArrayList<MailboxRow>>() {
			// Set in doInBackground so onPostExecute can key the result by this profile.
			Profile p = null;
			
			@Override
			protected ArrayList<MailboxRow> doInBackground(Profile... params) {
				ArrayList<MailboxRow> list = null;
				try { 
					// Cancellation is checked between each network step so a cancelled task stops
					// before its next request.
					p = params[0];
					
					// Go to the internet only if not cancelled
					if ( !isCancelled() ) {
						
						String alias = getIdentityAlias(p);

						if (alias != null && !isCancelled()) {
							String ret = getInbox(alias, p, location);
							if ( ret != null && !isCancelled()) {
								Gson gson = new Gson();
								DataSetJSON dataset = gson.fromJson(ret, DataSetJSON.class);
								// Return null if no data
								if (dataset == null || dataset.dataset == null || dataset.dataset.data == null || dataset.dataset.data.size() == 0) {
									return null;
								}
								for (MailboxRow row : dataset.dataset.data) {
									row.setProfile(p);
								}
								// Return data only if not cancelled
								if (!isCancelled()) {
									list = dataset.dataset.data;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return list;
			}
			
			@Override
			protected void onPostExecute(ArrayList<MailboxRow> result) {
				Log.i(TAG, "OM: L Finish" + p.getUsername() + " L " + location);
				// Runs only for tasks that were not cancelled.
				if (result != null) {
					opportunities.put(p.getId(), result);
				} else {
					opportunities.remove(p.getId());
				} 

					
				// Removing the task before notifying lets the listener see isLoading become false
				// when the last task completes.
				runningTasks.remove(this);
				updated(p);
			}
		};
		Log.i(TAG, "OM: L Start" + p.getUsername() + " L " + location);
		// From Honeycomb on, plain execute runs tasks one after another, so the thread pool is
		// used to fetch all profiles in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
		} else {
			task.execute(p);
		}
		runningTasks.add(task);
	}
	
	
	
	/**
	 * Returns null when the profile has no stored rows.
	 */
	public ArrayList<MailboxRow> getForProfile(String profileId) {
		return opportunities.get(profileId);
	}

	/**
	 * Only active profiles contribute, in the order getActiveProfiles lists them; rows stored for
	 * inactive profiles are left out.
	 */
	public ArrayList<MailboxRow> getAll() {
		ArrayList<MailboxRow> ret = new ArrayList<MailboxRow>();
		// Iterates over a shallow copy so changes to the manager's list during the loop do not
		// affect it.
		ArrayList<Profile> activeProfiles = (ArrayList<Profile>) pm.getActiveProfiles().clone();
		for (Profile profile : activeProfiles) {
			ArrayList<MailboxRow> opps = opportunities.get(profile.getId());
			if (opps != null && opps.size() > 0) {
				ret.addAll(opps);
			}
		}
		return ret;
	}
	
	/**
	 * Logos are fetched through the server's thumbnail service, saved to disk, then decoded into
	 * the memory cache; items without a logo are skipped.
	 */
	public void loadDrawable(MailboxRow item) {
		final String profileId = item.getProfileId();
		final String locationLogo = item.getLocationLogo();		
		if ( locationLogo == null) {
			return;
		}
		// For profile "7" and logo "/img/a.png" the key is "7/img/a.png", and the file name is "7"
		// followed by the MD5 of "/img/a.png".
		final String key = profileId + locationLogo;
		final String fileName = profileId+StringHelper.md5(locationLogo);
		
		if ( !imageIsLoading.contains(key) ) {
			imageIsLoading.add(key);
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					HttpHelper http = new HttpHelper();
					Profile p = pm.getProfile(profileId);
			        String imageUrl;
			        // Absolute logo URLs are passed as is; relative paths are appended to the
			        // profile's base URL.
			        if ( locationLogo.startsWith("http://") || locationLogo.startsWith("https://") ) {
			            // The image comes from a remote source.
			            imageUrl = locationLogo;
			        } else {
			            imageUrl = p.getUrl() + locationLogo;
			        }
			        // The server is asked for a 160 by 160 thumbnail, with the profile's
			        // credentials sent in the form body.
			        String url = String.format(Locale.US, "%s/mobiaudit/GetThumbnail.asp", p.getUrl());
			        String post = String.format(Locale.US, "username=%s&password=%s&URL=%s&W=%d&H=%d", 
			        		StringHelper.UrlEscape(p.getUsername()), 
			        		StringHelper.UrlEscape(p.getPassword()), 
			        		StringHelper.UrlEscape(imageUrl),
			        		160,
			        		160
			        		);
			        http.setPostBody(post);
			        http.setUrl(url);
			        
					// getBigThumb builds the same path, so it reads the file written here.
					String filepath = MobiAuditApplication.getAppDir() + profileId + "/imageCache/" + fileName;
					
					// Save to file cache
					if (!http.postAndWriteToFile(filepath)) {
						return false;
					}
					
					// Read to bitmap
					Bitmap bitmap = AttachmentImageManager.getInstance().getImageInSize(filepath,100,100);
					// Save to memory cache
					Drawable d = new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
					// The memory cache is bounded by dropping everything once it passes
					// OPPOS_THUMBNAIL_CACHE_SIZE entries.
					if (thumbnailCache.size() > MobiAuditApplication.OPPOS_THUMBNAIL_CACHE_SIZE) {
						thumbnailCache.clear();
					}
					thumbnailCache.put(key, d);
					imageIsLoading.remove(key);
					
					return true;
				}
				
				// Reports both success and failure, with the same key used for checkCache.
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (onProfileUpdateListener != null) {
						onProfileUpdateListener.onImageDownloaded(key, result);
					}
				};
			}.execute();
		}
	}


	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<MailboxRow> getListData() {
		return listData;
	}

	public void setListData(ArrayList<MailboxRow> listData) {
		this.listData = listData;
	}

	/**
	 * Unlike getAll, this includes rows of every stored profile, active or not, in the map's key
	 * order.
	 */
	public void showAllInList() {
		listData = new ArrayList<MailboxRow>();
		for(String key : opportunities.keySet()){
			listData.addAll(opportunities.get(key));
		}
	}

	/**
	 * Looks the bitmap up in the app-wide cache by file path and decodes the file at 160 by 160
	 * only when it is absent; returns null if the file cannot be decoded.
	 */
	public Drawable getBigThumb(MailboxRow item) {
		final String profileId = item.getProfileId();
		final String filepath = String.format(Locale.US, "%s%s/imageCache/%s%s", MobiAuditApplication.getAppDir(), profileId,profileId,StringHelper.md5(item.getLocationLogo()));
		
		Bitmap bitmap = MobiAuditApplication.opportunitiesLogoCache.getIfPresent(filepath);
		
		if ( bitmap == null) { 
			bitmap = AttachmentImageManager.getInstance().getImageInSize(filepath,160,160);
			if ( bitmap == null) {
				return null;
			}
			MobiAuditApplication.opportunitiesLogoCache.put(filepath, bitmap);	
		}
		
		return new BitmapDrawable(MobiAuditApplication.getAppContext().getResources(), bitmap);
	}


	/**
	 * Empties the memory thumbnail cache and deletes the imageCache folder of every profile, not
	 * only the active ones.
	 */
	public void clearSDCardImageCashe() {
		thumbnailCache.clear();
		ArrayList<Profile> profiles = ProfileManager.getInstance().getProfiles();
		for (Profile profile : profiles) {
			String path = String.format(Locale.US, "%s%s/imageCache/", MobiAuditApplication.getAppDir(), profile.getId());
			FileHelper.deleteFolderRecurcivly(path);
		}
	}

	/**
	 * Iterates over an array snapshot so tasks can be removed from the set inside the loop;
	 * cancel(true) may interrupt a running request.
	 */
	private void cancelAll() {
		Log.i(TAG, "OM: L Clear All");
		for (Object t : runningTasks.toArray()) {
			((AsyncTask<Profile, Void, ArrayList<MailboxRow>>)t).cancel(true);
			runningTasks.remove(t);
		}
	}
	
	
	private void updated(Profile p) {
		if (onProfileUpdateListener != null) {
			onProfileUpdateListener.onProfileUpdate(p);
		}
	}
	


	public OnOpportunitiesListener getOnProfileUpdateListener() {
		return onProfileUpdateListener;
	}

	public void setOnProfileUpdateListener(OnOpportunitiesListener onProfileUpdateListener) {
		this.onProfileUpdateListener = onProfileUpdateListener;
	}

	/**
	 * The next getInstance call builds a new instance with empty state and no listener; the
	 * getOOInstance instance is untouched.
	 */
	public static void clearInstance() {
		_this = null;
	}

}
