/*
 * Syncs every active profile's inbox with its server on a background thread and reports progress
 * to the screen by broadcast. For each profile, SyncTask fetches the remote inbox as JSON. It
 * deletes local surveys and protos the server no longer lists, downloads changed protos, and then
 * settles each survey by downloading it, posting the local answers and attachments, or asking the
 * user to resolve a version conflict. The singleton SyncAsync holds the state shared by both
 * threads: the flags screens read, the accumulated progress and the per-profile error lines. When
 * the run ends, syncEnd reloads surveys and hands control back to the attached MobiAudit activity,
 * or restarts in the background when no activity is attached.
 */
package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.FilesManager;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.TrackingManager;
import com.cylara.mobiaudit.survey.GetAudio;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.HttpHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nanoxml.XMLElement;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide holder of the sync state, obtained through getInstance. Public flags are written by
 * the task and read by other code, so a new run must go through sync(), which resets them before
 * the task starts.
 */
public class SyncAsync {
	
	public static final String TAG =  SyncAsync.class.getName();
	/**
	 * Intent action of every progress broadcast; the extras are keyed by the BROADCAST_SYNC_*
	 * names below and are present only for the fields a given update carries.
	 */
	public static final String BROADCAST_SYNC_INTENT_ACTION = "BROADCAST_SYNC_INTENT_ACTION";
	public static final String BROADCAST_SYNC_PROFILES = "BROADCAST_SYNC_PROFILES";
	public static final String BROADCAST_SYNC_LINE1 = "BROADCAST_SYNC_LINE1";
	public static final String BROADCAST_SYNC_LINE2 = "BROADCAST_SYNC_LINE2";
	public static final String BROADCAST_SYNC_CURRENT_PROGRESS = "BROADCAST_SYNC_CURRENT_PROGRESS";
	public static final String BROADCAST_SYNC_TOTAL_PROGRESS = "BROADCAST_SYNC_TOTAL_PROGRESS";
	
	/**
	 * These strings are used as Exception messages; handleException compares the message with them
	 * to choose the error lines shown to the user.
	 */
	private static final String ERROR_NO_CONNECTION = "ERROR_NO_CONNECTION";
	private static final String ERROR_AUTHENTIVATION_FAILURE = "ERROR_AUTHENTIVATION_FAILURE";
	private static final String ERROR_INTERNAL_SERVER_ERROR = "ERROR_INTERNAL_SERVER_ERROR";
	/**
	 * URL templates are formatted with Locale.US. The first %s is always the profile's base URL,
	 * and every user-supplied value is URL-escaped before it is substituted into a template.
	 */
	private static final String GET_INBOX_URL = "%s/mobiaudit/GetInbox.asp";
	/**
	 * appRxBytes and appTxBytes are the %d slots; getInbox fills them with the app's traffic
	 * counters, or -1 where TrafficStats is unavailable.
	 */
	private static final String GET_INBOX_POST_BODY = "username=%s&password=%s&format=json&showcert=1&compressed=true&utfnobom=true&deviceOs=Android&deviceManufacturer=%s&deviceModel=%s&deviceOSVersion=%s&deviceFingerPrint=%s&isFirstSync=%s&appRxBytes=%d&appTxBytes=%d&version=%s";
	private static final String GET_PROTO_URL = "%s/mobiaudit/GetProtoSurvey.asp?protoid=%s";
	private static final String GET_PROTO_POST_BODY = "username=%s&password=%s&compressed=true&utfnobom=true&newskips=true&jsonrules=true";
	private static final String GET_SURVEY_URL = "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s";
	private static final String GET_SURVEY_POST_BODY = "username=%s&password=%s&compressed=true&utfnobom=true&newskips=true&jsonrules=true&getprev=true";
	private static final String POST_SURVEY_URL = "%s/mobiaudit/SurveyPost.asp";
	private static final String POST_SURVEY_POST_BODY = "username=%s&password=%s";
	private static final String REGISTER_FOR_GCM_URL = "%s/mobiaudit/RegisterNotification.asp";
	private static final String REGISTER_FOR_GCM_POST_BODY = "username=%s&password=%s&application=1001&registration=%s&profile=%s";
	/**
	 * The value after ImageType=E is the clamped pixel size chosen in syncAttachments, so a 1280
	 * request yields ImageType=E1280.
	 */
	private static final String GET_IMAGE_URL = "%s/mobiaudit/Proxy.asp?proxyCommand=getimage&ID=%s&ImageType=E%s&password=%s";
	private static final String GET_AUDIO_URL = "%s/mobiaudit/Proxy.asp?proxyCommand=getattachment&ID=%s&password=%s";
	private static final String POST_IMAGE_URL = "%s/mobiaudit/PostAttachment.asp?username=%s&password=%s&SurveyInstanceID=%s&questionID=%s";
	private static final String GET_ATTACHMENTS_LIST_URl = "%s/mobiaudit/GetAttachmentsList.asp";
	private static final String GET_ATTACHMENTS_LIST_POST_BODY = "username=%s&password=%s&SurveyInstanceID=%s";
	private static final String DELETE_IMAGE_URL = "%s/mobiaudit/DeleteAttachment.asp";
	private static final String DELETE_IMAGE_POST_BODY = "username=%s&password=%s&ImageID=%s";
	/**
	 * Public because the same thumbnail endpoint is formatted outside this task as well;
	 * downloadLocationLogo always requests W=160 and H=160.
	 */
	public static final String GET_THUMBNAIL_URL = "%s/mobiaudit/GetThumbnail.asp";
	public static final String GET_THUMBNAIL_POST_BODY = "username=%s&password=%s&URL=%s&W=%d&H=%d";
	
	/**
	 * Bounds for the requested attachment image size. The larger of maxImageWidth and
	 * maxImageHeight is clamped into this range, so 320 becomes 400 and 3000 becomes 2000.
	 */
	private static final int MIN_GET_IMAGE_SIZE = 400;
	private static final int MAX_GET_IMAGE_SIZE = 2000;

	/**
	 * Lazily created by getInstance and dropped by clearInstance.
	 */
	private static SyncAsync syncAsync;
	private MobiAudit activity;
	/**
	 * True from sync() until syncEnd runs on the UI thread. While it is true, another sync() call
	 * does not start a second task and only replays the stored progress.
	 */
	public boolean syncing = false;
	public boolean hasWarning = false;
	/**
	 * When true, version conflicts are never shown: they are answered with Skip, hasWarning is
	 * raised, and errors are not displayed at the end.
	 */
	public boolean background = false;
	/**
	 * Cleared by sync(); syncEnd reads it only when no activity is attached, and if it is true a
	 * new background sync starts.
	 */
	public boolean syncAgain = false;
	/**
	 * Cleared at the end of every run in syncEnd.
	 */
	public String lockedSurvey = null;
    private SyncTask task;
    /**
     * Partial wake lock that keeps the CPU running during doSync; it is released and set to null
     * when the profile loop finishes.
     */
    private PowerManager.WakeLock wl;
	/**
	 * Last known progress, built by merging every update, so that a screen attaching mid-sync can
	 * get the full state from getSyncProgress or resendProgress.
	 */
	private SyncProgress totalProcessDialog = new SyncProgress();
	/**
	 * Error lines keyed by profile id; some lines carry HTML bold tags. The map is cleared at the
	 * start of doSync and after showErrors hands a copy to the activity.
	 */
	public HashMap<String, ArrayList<String>> errors = new HashMap<String, ArrayList<String>>();
	/**
	 * Key in the form profileId+surveyId of the survey currently being reconciled, or null outside
	 * the survey loop or after a failure.
	 */
	public String surveyIdSyncing = null;
	/**
	 * Key in the same profileId+surveyId form. That survey is neither downloaded nor posted, its
	 * local files and its proto survive deletion, and a non-null value also skips updateScripts.
	 */
	public String surveyIdSkip = null;
	public int forSubmitSize = 0;
	/**
	 * Reset to false by every new sync() call.
	 */
	public boolean forSubmit;
	private ProfileManager profileManager;
	/**
	 * Ids of surveys submitted while in tour mode. A tour sync skips these so the remote copy does
	 * not replace them.
	 */
	private HashSet<String> tourSubmited = new HashSet<String>();
	private InboxManager inboxManager;
	
	/**
	 * Stores only the survey id, not the profile, so the same id under two profiles is treated as
	 * one entry.
	 */
	public void addTourSubmited(Survey survey) {
		tourSubmited.add(survey.getId());
	}
	
	private void addErrorLine(Profile profile, String error){
		addErrorLine(profile.getId(), error);
	}

	/**
	 * Appends one line to the profile's list, creating the list on the first error. The put is
	 * what stores a newly created list in the map.
	 */
	private void addErrorLine(String profile, String error){
		ArrayList<String> profileErrors = errors.get(profile);
		if(profileErrors==null){
			profileErrors = new ArrayList<String>();
		}
		profileErrors.add(error);
		errors.put(profile, profileErrors);
	}
	
	/**
	 * Resolves strings through the application context, so it works from the background thread
	 * even when no activity is attached.
	 */
	private String getString(int id) {
		return MobiAuditApplication.getAppContext().getResources().getString(id);
	}

    /**
     * Builds the same intent updateDialog would send, from the stored state, without broadcasting
     * it. Current and total are added only as a pair.
     */
    public Intent getSyncProgress(){
	    Intent intent = new Intent();
	    if(totalProcessDialog.getProfiles()!=null)
	    	intent.putExtra(BROADCAST_SYNC_PROFILES, totalProcessDialog.getProfiles());
	    if(totalProcessDialog.getLine1()!=null)
		    intent.putExtra(BROADCAST_SYNC_LINE1, totalProcessDialog.getLine1());
	    if(totalProcessDialog.getLine2()!=null)
		    intent.putExtra(BROADCAST_SYNC_LINE2, totalProcessDialog.getLine2());
	    if(totalProcessDialog.getCurrent()!=null && totalProcessDialog.getTotal()!=null){
			intent.putExtra(BROADCAST_SYNC_CURRENT_PROGRESS, totalProcessDialog.getCurrent().intValue());
			intent.putExtra(BROADCAST_SYNC_TOTAL_PROGRESS, totalProcessDialog.getTotal().intValue());
	    }

	    intent.setAction(BROADCAST_SYNC_INTENT_ACTION);
		return intent;
	}

	
	/**
	 * Merges one update into totalProcessDialog and broadcasts it. Null fields mean unchanged and
	 * are neither stored nor sent, while an empty string clears a line. For example, an update
	 * carrying only line1 "Posting" keeps the previous line2 on screen.
	 */
	private void updateDialog(SyncProgress p) {
	    Intent intent = new Intent();
	    if(p.getProfiles()!=null){
		    intent.putExtra(BROADCAST_SYNC_PROFILES, p.getProfiles());
		    totalProcessDialog.setProfiles(p.getProfiles());
	    }
	    if(p.getLine1()!=null){
		    intent.putExtra(BROADCAST_SYNC_LINE1, p.getLine1());
		    totalProcessDialog.setLine1(p.getLine1());
	    }
	    if(p.getLine2()!=null){
		    intent.putExtra(BROADCAST_SYNC_LINE2, p.getLine2());
	    	totalProcessDialog.setLine2(p.getLine2());
	    }
	    // Current and total travel together; if either is null neither is sent, so a receiver
	    // never gets a count without its total.
	    if(p.getCurrent()!=null && p.getTotal()!=null){
			intent.putExtra(BROADCAST_SYNC_CURRENT_PROGRESS, p.getCurrent().intValue());
			intent.putExtra(BROADCAST_SYNC_TOTAL_PROGRESS, p.getTotal().intValue());
		    totalProcessDialog.setCurrent(p.getCurrent());
		    totalProcessDialog.setTotal(p.getTotal());
	    }

	    intent.setAction(BROADCAST_SYNC_INTENT_ACTION);
	    MobiAuditApplication.getAppContext().sendBroadcast(intent);
	}	
	
	/**
	 * Rebroadcasts the whole stored state. sync() calls it when a run is already in progress, so a
	 * newly listening screen catches up.
	 */
	public void resendProgress(){
		updateDialog(totalProcessDialog);
	}
	
	/**
	 * Builder-style value passed from the background thread to onProgressUpdate. It is either a
	 * text and progress update or, when surveyLocal is set, a version conflict between surveyLocal
	 * and surveyRemote.
	 */
	public class SyncProgress{
		String profiles;
		String line1, line2;
		Long current, total;
		Survey surveyRemote;
		Survey surveyLocal;
		
		public Survey getSurveyRemote() {
			return surveyRemote;
		}

		public SyncProgress setSurveyRemote(Survey surveyRemote) {
			this.surveyRemote = surveyRemote;
			return this;
		}

		public Survey getSurveyLocal() {
			return surveyLocal;
		}

		public SyncProgress setSurveyLocal(Survey surveyLocal) {
			this.surveyLocal = surveyLocal;
			return this;
		}

		public SyncProgress(String profiles) {
			this.profiles = profiles;
		}
		public SyncProgress() {
		}
		
		public String getProfiles() {
			return profiles;
		}
		public SyncProgress setProfiles(String profiles) {
			this.profiles = profiles;
			return this;
		}
		public String getLine1() {
			return line1;
		}
		public SyncProgress setLine1(String line1) {
			this.line1 = line1;
			return this;
		}
		public String getLine2() {
			return line2;
		}
		public SyncProgress setLine2(String line2) {
			this.line2 = line2;
			return this;
		}
		public Long getCurrent() {
			return current;
		}
		public SyncProgress setCurrent(Long current) {
			this.current = current;
			return this;
		}
		public Long getTotal() {
			return total;
		}
		public SyncProgress setTotal(Long total) {
			this.total = total;
			return this;
		}
	}
	
	/**
	 * The activity receives a clone, so the clear that follows cannot empty the map it is
	 * displaying.
	 */
	private void showErrors(){
		if(activity !=null)
			activity.showErrors(getString(R.string.sync_errors), (HashMap<String, ArrayList<String>>) errors.clone());
		errors.clear();
	}
	
	/**
	 * Starts a run only when none is active; otherwise it just replays progress, though the
	 * background flag is overwritten either way. On Honeycomb and later, the task runs on the
	 * thread pool rather than the serial executor shared by the app's other AsyncTasks.
	 */
	@SuppressLint("NewApi") 
	public void sync(boolean background) {
		this.background = background;
		if(syncing){
			resendProgress();
		}else{
			syncing = true;
			syncAgain = false;
			task = new SyncTask();
			// Tour mode is captured once, so a change during the run does not affect it.
			task.isTour = MobiAuditApplication.getTour();
			hasWarning = false;
			forSubmit = false;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);  
			else
				task.execute();
		}
	}
	

	/**
	 * Background worker. Its result is always true, and onPostExecute ignores it.
	 */
	private class SyncTask extends AsyncTask<Void, SyncProgress, Boolean> {

		public boolean isTour;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return doSync();
		}

		/**
		 * Steps run in this order: acquire the wake lock, clear errors, update the skip script,
		 * then for each active profile register for GCM, fetch the inbox, prune, download protos
		 * and reconcile surveys. Each profile's failures are caught inside the loop, so one bad
		 * profile does not stop the others.
		 */
		private Boolean doSync(){
			if (wl == null) {
				PowerManager pm = (PowerManager) MobiAuditApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
	    		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SYNC - WAKE LOCK!");
	    		if (wl != null) {
	    			wl.acquire();
	    		}
			}
			
			errors.clear();
			profileManager = ProfileManager.getInstance();
			inboxManager = InboxManager.getInstance();
			// A sync that skips a survey also leaves the skip script untouched.
			if(surveyIdSkip==null)
				updateScripts();
			ArrayList<Profile> activeProfiles = profileManager.getActiveProfiles();
			int countOfActiveProfiles = activeProfiles.size();
			for(int p = 0; p < countOfActiveProfiles; p++){
				Profile profile = activeProfiles.get(p);
				// The header shows "profile n of m", and the empty strings blank both detail lines
				// left over from the previous profile.
				publishProgress(
					new SyncProgress(String.format(getString(R.string.sync_profile_n_n_s), p+1, countOfActiveProfiles, profile.getUsername())).setLine1("").setLine2("")
				);
				////////////////////
				if(MobiAuditApplication.HasGCM){
					// GCM registration with the server happens only if the user allows inbox
					// notifications and the device already has a non-empty registration id. The
					// result is only logged, and any exception is swallowed so the inbox sync
					// still runs.
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MobiAuditApplication.getAppContext());
					try{
						boolean notificationsAllowed = sharedPref.getBoolean(MobiAuditApplication.PREF_INBOX_NOTIFICATIONS, MobiAuditApplication.PREF_INBOX_NOTIFICATIONS_DEFAULT);
						if(notificationsAllowed){
				            String regId = GCMRegistrar.getRegistrationId(MobiAuditApplication.getAppContext());
				            if (regId != null && !"".equals(regId)) {
								publishProgress(
									new SyncProgress()
										.setLine1(getString(R.string.sync_subscribing_for_notifications))
										.setLine2("")
								);
								
				                // Device is already registered on GCM
				            	Log.w(TAG, "GCM: " + profile.getUsername() + " " + profile.getId() + " " + regId);
								HttpHelper http = new HttpHelper();
								http.setUrl(String.format(Locale.US, REGISTER_FOR_GCM_URL, profile.getUrl()));
								http.setPostBody(String.format(Locale.US, REGISTER_FOR_GCM_POST_BODY, 
										StringHelper.UrlEscape(profile.getUsername()), 
										StringHelper.UrlEscape(profile.getPassword()), 
										StringHelper.UrlEscape(regId), 
										StringHelper.UrlEscape(profile.getId())
										));
					    		Log.i(TAG, "GCM: " + regId);
								String result = http.post();

								Log.w(TAG, "GCM: register result- " + result);
				            }
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				/////////////////////////
				Inbox inboxLocal =  inboxManager.getInboxByProfile(profile.getId());
				if(inboxLocal!=null){
					Inbox inboxRemote = null;
					HashMap<String, Survey> newLocalSurveys = null;
					publishProgress(
						new SyncProgress(String.format(getString(R.string.sync_profile_n_n_s), p+1, countOfActiveProfiles, profile.getUsername()))
							.setLine1(getString(R.string.sync_getting_inbox))
							.setLine2("")
					);
					
					try {
						// getInbox returns null when the request fails, which is reported as no
						// connection. An authentication failure is detected by a substring
						// anywhere in the response.
						String JSON = getInbox(profile);
						if(JSON==null)
							throw new Exception("ERROR_NO_CONNECTION");
						
						if(JSON.indexOf("authenticationFailure")>-1)
							throw new Exception("ERROR_AUTHENTIVATION_FAILURE");
						
						Gson gson = new GsonBuilder().create();
						inboxRemote = gson.fromJson(JSON, Inbox.class);
						// Cleared only after the JSON parses, so later inbox requests from this
						// object send isFirstSync=false.
						profile.isFirstSync = false;
						
						//delete local
						String protoNOTToDelete = null;
						// Local ids minus remote ids gives the surveys the server dropped. With
						// local {A,B,C} and remote {B,C,D}, only A's files and entry are removed.
						Set<String> localSurveyIdsForDelete = inboxLocal.getSurveyIds();
						localSurveyIdsForDelete.removeAll(inboxRemote.getSurveyIds());
						HashMap<String, Survey> surveys = inboxLocal.getSurveysById();
						for(String surveyId: localSurveyIdsForDelete){
							Survey survey = surveys.get(surveyId);
							String key = survey.getProfile().getId()+survey.getId();
							// The skipped survey is kept, and its proto id is remembered so the
							// proto loop below spares it. Only one proto can be spared this way.
							if(key.equals(surveyIdSkip)){
								protoNOTToDelete = survey.getProtoId();
								continue;
							}
							deleteSurveyFilesById(profile, surveyId);
							inboxLocal.surveys.remove(survey);
						}

						// Protos are pruned by the same set difference: local proto ids not in the
						// remote list lose their file and entry.
						Set<String> localProtoIdsForDelete = inboxLocal.getProtoIds();
						localProtoIdsForDelete.removeAll(inboxRemote.getProtoIds());
						HashMap<String, Proto> protos = inboxLocal.getProtoById();
						for(String protoId: localProtoIdsForDelete){
							if(!protoId.equals(protoNOTToDelete)){
								deleteProtoFilesById(profile, protoId);
								inboxLocal.protos.remove(protos.get(protoId));
							}
						}
						// Saved before any download, so the removals stay even if a later step
						// throws.
						inboxManager.save(profile.getId());
						
						// With an empty remote inbox, the run for this profile ends here; inbox
						// details and protos are not refreshed.
						if(inboxRemote.surveys.size()==0){
							publishProgress(
								new SyncProgress()
									.setLine1(getString(R.string.sync_sync_complete))
									.setLine2(getString(R.string.message_inbox_empty))
							);
						}else{
							boolean langChanged = false;
							// A missing local language, or one that differs from the remote,
							// forces every proto to be downloaded again.
							if(inboxLocal.inboxDetails==null || inboxLocal.inboxDetails.language==null || !inboxLocal.inboxDetails.language.equals(inboxRemote.inboxDetails.language))
								langChanged = true;
							HashMap<String, Proto> protosLocal = inboxLocal.getProtoById();
							// Only a trailing null is removed from the list; any other nulls are
							// skipped inside the loop.
							if(inboxRemote.protos.size()>0 && inboxRemote.protos.get(inboxRemote.protos.size()-1)==null)
								inboxRemote.protos.remove(inboxRemote.protos.size()-1);
							for(int i=0, protosCount = inboxRemote.protos.size(); i < protosCount; i ++){
								if(inboxRemote.protos.get(i)==null){
									//null at the end of the proto array
								}else{
									publishProgress(
										new SyncProgress()
											.setLine1(getString(R.string.sync_getting_forms))
											.setLine2(String.format(getString(R.string.sync_n_of_n), i+1, protosCount))
											.setCurrent((long)i)
											.setTotal((long)protosCount)
									);
									
									String protoId = inboxRemote.protos.get(i).getProtoSurveyID();
									Proto proto = inboxRemote.protos.get(i);
									
									// A proto is downloaded when it is absent locally, when its
									// version differs, or when the language changed. A failed
									// download throws and ends this profile's sync through the
									// catch below.
									if(protosLocal.size()==0 || !protosLocal.containsKey(protoId) || !protosLocal.get(protoId).getProtoSurveyVersion().equals(proto.getProtoSurveyVersion()) || langChanged){
										Log.i(TAG, "SYNC: proto " + protoId);
										protosLocal.remove(protoId);
										boolean result = downloadProtoXML(profile, proto);
										if(!result)
											throw new Exception("ERROR_INTERNAL_SERVER_ERROR");
										protosLocal.put(protoId, proto);
									}
								}
							}
							// The local proto list is replaced by the updated map and saved before
							// surveys are touched, so surveys always find their protos on disk.
							inboxLocal.setProtos(protosLocal);
							inboxManager.save(profile.getId());
							
							//========================
							inboxLocal.setInboxDetails(inboxRemote.getInboxDetails());
							// Starts from the local surveys by id. Every remote survey then puts
							// either itself or the kept local copy under its id.
							newLocalSurveys = inboxLocal.getSurveysById();
							
							for(int i=0, surveyCount = inboxRemote.surveys.size(); i < surveyCount; i++){
								Survey surveyRemote = inboxRemote.surveys.get(i);
								if(surveyRemote == null)
									continue;
								if(isTour && tourSubmited.contains(surveyRemote.id))
									continue;
								String key = profile.getId()+surveyRemote.getId();
								// Set before the skip test, so it names even the survey being
								// skipped.
								surveyIdSyncing = key;
								if(key.equals(surveyIdSkip)){
									continue;
								}
								Survey surveyLocal = newLocalSurveys.get(surveyRemote.getId());
								publishProgress(
									new SyncProgress()
										.setLine1(getString(R.string.sync_getting_survey))
										.setLine2(String.format(getString(R.string.sync_n_of_n), i+1, surveyCount))
										.setCurrent((long)i)
										.setTotal((long)surveyCount)
								);
								// Warnings live on the local object, so they are copied to the
								// remote object that may replace it in the map.
								if(surveyLocal!=null)
									surveyRemote.setWarnings(surveyLocal.getWarnings());
								// Cases: (1) no local copy, download. (2) Same version and saved
								// locally, post then download again. (3) Same version and unsaved,
								// download if grayed, otherwise keep local. (4) Different version
								// and saved, ask about the conflict. (5) Different version and
								// unsaved, download. Grayed surveys are placeholders left by
								// handleInbox after a failed run.
								if(surveyLocal == null){
									//1
									//downloading
									downloadSurvey(profile, surveyRemote);
									newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
								}else if(surveyLocal.versionid.equals(surveyRemote.versionid)){
									if(surveyLocal.saved){
										//2
										//posting
										publishProgress(
												new SyncProgress()
													.setLine1(getString(R.string.sync_posting_survey))
										);
										if(!isTour){
											postSurvey(profile, surveyLocal, surveyRemote);
											// The download after posting brings the server's new
											// version, which postSurvey has written into
											// surveyRemote.versionid, together with fresh
											// attachments.
											downloadSurvey(profile, surveyRemote);
											newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
										}else{
											// Tour mode only simulates the post and stores the
											// remote object without downloading.
											tourPostSurvey(profile, surveyLocal, surveyRemote);
											newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
										}
									}else{
										//3
										if(surveyLocal.grayed){
											//downloading
											downloadSurvey(profile, surveyRemote);
											newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
										}else{
											//update progress on the inbox for the local one
											surveyLocal.UpdateWithRemoteOnSync(surveyRemote);
											// The local copy stays in the map, after the call
											// above has refreshed it from the remote survey.
											newLocalSurveys.put(surveyRemote.getId(), surveyLocal);
											//check logo
											String loc1 = surveyLocal.getLocationLogoUnescaped();
											String loc2 = surveyRemote.getLocationLogoUnescaped();
											// The logo is fetched only when its URL changed, and
											// downloadLocationLogo also skips URLs already cached
											// on disk.
											if (!StringUtils.equals(loc1, loc2)) {
												surveyLocal.setLocationLogo(surveyRemote.getLocationLogo());
												downloadLocationLogo(profile, surveyRemote.getLocationLogoUnescaped());
											}
										}
									}
								}else{
									if(surveyLocal.saved){
										//4
										//v conflict
										MobiAuditApplication.setVersionConflictResult(null);
										publishProgress(
											new SyncProgress()
												.setSurveyLocal(surveyLocal)
												.setSurveyRemote(surveyRemote)
										);
										// Tour mode does not ask and always takes the server copy.
										Integer result = R.id.buttonServer;
										if(!isTour){
											synchronized (MobiAuditApplication.getAppContext()) {
											    while(MobiAuditApplication.getVersionConflictResult()==null)
											    	MobiAuditApplication.getAppContext().wait();
											    result = MobiAuditApplication.getVersionConflictResult();
											}
										}
										// The local copy is stored first, so the Skip answer,
										// which reaches the default branch, leaves the survey
										// exactly as it was.
										newLocalSurveys.put(surveyLocal.getId(), surveyLocal);
										switch (result) {
										case R.id.buttonLocal:
											//1-post
											publishProgress(
													new SyncProgress()
														.setLine1(getString(R.string.sync_posting_survey))
												);
												postSurvey(profile, surveyLocal, surveyRemote);
												downloadSurvey(profile, surveyRemote);
												newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
											break;
											
										case R.id.buttonServer:
											//2-download
											downloadSurvey(profile, surveyRemote);
											newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
											break;

										default:
											break;
										}
									}else{
										//5
										//downloading
										downloadSurvey(profile, surveyRemote);
										newLocalSurveys.put(surveyRemote.getId(), surveyRemote);
									}
								}
							}
							surveyIdSyncing = null;
							inboxLocal.setSurveys(newLocalSurveys);
							inboxManager.save(profile.getId());
							
						}
					}catch(Exception e){
						// On any failure the survey marker is cleared. handleInbox keeps what was
						// reconciled so far and adds new remote surveys as grayed placeholders,
						// then the error is turned into lines for the user.
						surveyIdSyncing = null;
						//finish successfully anyways
						e.printStackTrace();
						handleInbox(profile, inboxLocal, inboxRemote, newLocalSurveys);
						//report error	
						handleException(profile, e);
					}
				}
			}
			// Released once after all profiles, then nulled so the next run creates a new lock.
			if (wl != null && wl.isHeld()) {
				Log.i("WL", "SYNC WAKE LOCK RELEASED");
				wl.release();
				wl = null;
			}
			// Success or failure is carried by the errors map and the flags, not by this value.
			return true;
		}

		/**
		 * Fetches the remote skip-script manifest and compares it with the stored copy. On a
		 * change it downloads the script and writes the script and then the manifest. An empty or
		 * failed script download returns before the manifest is written, so the next sync retries.
		 */
		private void updateScripts() {
			String manifestName = MobiAuditApplication.SKIP_SCRIPT_MANIFEST_FILENAME;
			String scriptName = MobiAuditApplication.SKIP_SCRIPT_FILENAME;
			String manifestUrl = "https://metrics-server.example/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D";
			String scriptUrl = "https://metrics-server.example/mobiaudit/SkipsAndTriggers2Execute.js";
			HttpHelper http = new HttpHelper();
			http.setUrl(manifestUrl);
			String manifest = http.get();
			if(manifest==null || "".equals(manifest))
				return;
			manifest = manifest.trim();
			manifest = StringHelper.javascriptUnescape(manifest);
			// The unescaped manifest must contain this exact text, including its spacing and the
			// local manifest file name; otherwise nothing is compared or downloaded.
			int index = manifest.indexOf("\"manifest\": \""+manifestName+"\"");
			if (index!=-1) {
				String localManifest = FileHelper.read(MobiAuditApplication.getAppDir()+manifestName);
				Log.e(TAG, "Comparing manifests...");
				if (manifest.equals(localManifest)) {
					//match
					Log.e(TAG, "Comparing manifests...match");
				}else{
					Log.e(TAG, "Comparing manifests...downloading");
					http = new HttpHelper();
					http.setUrl(scriptUrl);
					String script = http.get();
					if(script==null || "".equals(script))
						return;
					FileHelper.write(MobiAuditApplication.getAppDir()+scriptName, script, false);
					FileHelper.write(MobiAuditApplication.getAppDir()+manifestName, manifest, false);
				}
			}
		}

		/**
		 * Stands in for posting during a tour. It waits one second, marks the remote survey synced
		 * and complete, and copies the attachment flags from the local survey when one is given.
		 */
		private void tourPostSurvey(Profile profile, Survey surveyLocal,
				Survey surveyRemote) {
			try {
				Thread.sleep(1000); //simulate posting 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			surveyRemote.setSync(true);
			surveyRemote.setStat("complete");
			if(surveyLocal!=null){
				surveyRemote.setAllowAttachments(surveyLocal.isAllowAttachments());
				surveyRemote.setHasAttachments(surveyLocal.isHasAttachments());
			}
		}

		/**
		 * Sends credentials and device details and returns the raw response, or whatever
		 * http.post() yields on failure, which doSync treats as null meaning no connection. The
		 * app version stays "" if the package lookup throws.
		 */
		@SuppressLint("NewApi") 
		private String getInbox(Profile profile) {
			HttpHelper http = new HttpHelper();
			http.setUrl(String.format(Locale.US, GET_INBOX_URL, profile.getUrl()));
			String version = "";
    		try {
                Context ctx = MobiAuditApplication.getAppContext();
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                version = pInfo.versionName;
	    	}catch (Exception e) {
	    		e.printStackTrace();
			}
    		
    		long rx = -1, tx = -1;
    		// Before Froyo both counters stay -1.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
    			rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
    			tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
    		}
    		
    		String osVersion = Build.VERSION.RELEASE;
    		// The OS release is capped at ten characters: "4.4.2" passes unchanged and anything
    		// longer is cut.
    		if(osVersion!=null && osVersion.length()>10)
    			osVersion = osVersion.substring(0, 10);
			http.setPostBody(String.format(Locale.US, GET_INBOX_POST_BODY,
					StringHelper.UrlEscape(profile.getUsername()),
					StringHelper.UrlEscape(profile.getPassword()),
					StringHelper.UrlEscape(Build.MANUFACTURER),
					StringHelper.UrlEscape(Build.MODEL),
					StringHelper.UrlEscape(osVersion),
					StringHelper.UrlEscape(Build.FINGERPRINT),
					StringHelper.UrlEscape(profile.isFirstSync?"true":"false"), 
					rx,
					tx,
					StringHelper.UrlEscape(version)
					));
			return http.post();
		}

		/**
		 * Every case adds the bold username and the sync-failed line. Only a matching message adds
		 * the connection hint and the retry line, or the wrong-password line.
		 */
		private void handleException(Profile profile, Exception e) {
			if(e.getMessage() != null){
				if(e.getMessage().equals(ERROR_NO_CONNECTION)){
					addErrorLine(profile, "<b>"+profile.getUsername()+"</b>");
					addErrorLine(profile, getString(R.string.sync_sync_faild));
					addErrorLine(profile, getString(R.string.sync_unable_to_connect_to_server));
					addErrorLine(profile, getString(R.string.sync_try_again));
				}else if(e.getMessage().equals(ERROR_AUTHENTIVATION_FAILURE)){
					addErrorLine(profile, "<b>"+profile.getUsername()+"</b>");
					addErrorLine(profile, getString(R.string.sync_sync_faild));
					addErrorLine(profile, getString(R.string.sync_wrong_password));
				}else{
					addErrorLine(profile, "<b>"+profile.getUsername()+"</b>");
					addErrorLine(profile, getString(R.string.sync_sync_faild));
				}
			}else{
				e.printStackTrace();
				addErrorLine(profile, "<b>"+profile.getUsername()+"</b>");
				addErrorLine(profile, getString(R.string.sync_sync_faild));
			}
		}

		/**
		 * Streams the proto response straight to the file from getProtoFileName and returns the
		 * helper's success flag.
		 */
		private boolean downloadProtoXML(Profile profile, Proto proto) {
			HttpHelper http = new HttpHelper();
			http.setUrl(String.format(Locale.US, GET_PROTO_URL, profile.getUrl(), StringHelper.UrlEscape(proto.getProtoSurveyID())));
			http.setPostBody(String.format(Locale.US, GET_PROTO_POST_BODY, 
					StringHelper.UrlEscape(profile.getUsername()), 
					StringHelper.UrlEscape(profile.getPassword())
					));
			String filename = getProtoFileName(profile, proto);
			return http.postAndWriteToFile(filename);
		}

		/**
		 * deleteProtoFilesById builds this same path by hand, so the two must change together.
		 */
		private String getProtoFileName(Profile profile, Proto proto) {
			return MobiAuditApplication.getAppDir()+profile.getId()+"/Protos/"+proto.getProtoSurveyID()+".txt";
		}

		private void deleteProtoFilesById(Profile profile, String protoId) {
			String filename = MobiAuditApplication.getAppDir()+profile.getId()+"/Protos/"+protoId+".txt";
			FileHelper.delete(filename);
		}
		
		/**
		 * Removes the survey's XML file and its folder, which holds the survey's attachment files
		 * and thumbnails.
		 */
		private void deleteSurveyFilesById(Profile profile, String surveyId) {
			String filename = MobiAuditApplication.getAppDir()+profile.getId()+"/Surveys/"+surveyId+".txt";
			FileHelper.delete(filename);
			String dirName = MobiAuditApplication.getAppDir()+profile.getId()+"/"+surveyId;
			FileHelper.deleteFolderRecurcivly(dirName);
		}
		
		/**
		 * Runs in three phases. First it deletes attachments marked deleted on the server, then
		 * uploads unsynced attachments, and finally posts the form. A failed upload or post
		 * throws, which leaves the survey saved locally so it is retried at the next sync.
		 */
		private void postSurvey(Profile profile, Survey surveyLocal, Survey surveyRemote) throws Exception {
			Log.i(TAG, "SYNC: post " + surveyLocal.getName() +" "+ surveyLocal.getId() + " " + surveyLocal.getProtoId());
			AttachmentImageManager attachmentImageManager = AttachmentImageManager.getInstance();
			HashMap<String, AttachmentImage> savedImages = attachmentImageManager.load(profile, surveyLocal);
			//delete
			for (String key : savedImages.keySet().toArray(new String[0])) {
				AttachmentImage attachmentImage = savedImages.get(key);
				if(attachmentImage.isDeleted()){
					HttpHelper http = new HttpHelper();
					String deleteURL = String.format(Locale.US, DELETE_IMAGE_URL, profile.getUrl());
					String postBody = String.format(Locale.US, DELETE_IMAGE_POST_BODY, 
						StringHelper.UrlEscape(profile.getUsername()),
						StringHelper.UrlEscape(profile.getPassword()),
						StringHelper.UrlEscape(attachmentImage.getId())
					);
					// A failed server delete is only logged; the entry is removed locally either
					// way.
					String result = http.setUrl(deleteURL).setPostBody(postBody ).post();
					if(result!=null && result.startsWith("<Response stat=\"ok\"/>")){
						//deleted
					}else{
						Log.e(TAG, "IMAGE DELETE ERROR: " + result);
					}
					savedImages.remove(key);
				}
			}
			// Saved after the deletions so removed entries stay removed even if an upload below
			// fails.
			attachmentImageManager.save(profile, surveyLocal, savedImages);
			// The tracking data refers to attachments by id, so each id replaced by the server
			// must also be rewritten there.
			String track = TrackingManager.getSessionData(profile.getId(), surveyLocal.getId());
			
			//post
			for (String key : savedImages.keySet().toArray(new String[0])) {
				AttachmentImage attachmentImage = savedImages.get(key);
				if(!attachmentImage.isSynced()){
					String filename = MobiAuditApplication.getAppDir()+"/"+attachmentImage.getFilename();
					String url = String.format(Locale.US, POST_IMAGE_URL, 
							profile.getUrl(), 
							StringHelper.UrlEscape(profile.getUsername()),
							StringHelper.UrlEscape(profile.getPassword()), 
							StringHelper.UrlEscape(surveyLocal.getId()), 
							StringHelper.UrlEscape(attachmentImage.getQid())
					);
					// The same URL, logged with the password replaced by ***.
					Log.i(TAG + "   PPPPOST IMAGE URL", String.format(Locale.US, POST_IMAGE_URL, 
							profile.getUrl(), 
							StringHelper.UrlEscape(profile.getUsername()),
							"***", 
							StringHelper.UrlEscape(surveyLocal.getId()), 
							StringHelper.UrlEscape(attachmentImage.getQid())
					));
					
					HttpHelper http = new HttpHelper();
					http.setUrl(url);
					String originalName = attachmentImage.getOriginalName();
					
					
					String mimeType = null;
					// The MIME type comes from the extension of the original name: "photo.PNG"
					// gives "png" and image/png. An unknown extension falls back to image/jpeg,
					// and a name without a dot uses the jpg lookup.
					if(originalName!=null && !originalName.equals("") && originalName.lastIndexOf('.')>=0){
						mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension(originalName.substring(originalName.lastIndexOf('.')+1).toLowerCase(Locale.US));
						if(mimeType==null || mimeType.equals("")){mimeType="image/jpeg";}
					}else
						mimeType= MimeTypeMap.getSingleton().getMimeTypeFromExtension("jpg");
					
					String result = http.postFile(filename, originalName, mimeType);
					Log.e(TAG, "IMAGE POSTED RESULT: " + result);
					if(result==null)
						throw new Exception(ERROR_NO_CONNECTION);
					
					// With the response <Response stat="ok" imageid="123"/>, start lands just past
					// the token and end on the next quote, giving "123". A missing token makes
					// start 8, below the token length of 9, so the id is kept unchanged.
					if (result.indexOf("<Response stat=\"ok\" ")>-1) {
						final String newIdToken = "imageid=\"";
						int start = result.indexOf(newIdToken)+newIdToken.length();
						int end = result.indexOf('\"', start+1);
						if(start>=newIdToken.length() && end > 0 && end-start>=1){
							String newIdString = result.substring(start, end);
							attachmentImage.setId(newIdString);
							// The image is rekeyed from its local id to the server id, and the
							// same swap is applied to the tracking data.
							savedImages.remove(key);
							savedImages.put(newIdString, attachmentImage);
							if(track!=null){
								track = track.replace(key, newIdString);
								TrackingManager.updateSessionData(profile.getId(), surveyLocal.getId(), track);
							}
						}else{
							//bad image response id
						}
					}else{
						//error
						addErrorLine(profile, "<b>"+profile.getUsername()+"</b>");
						addErrorLine(profile, String.format(getString(R.string.message_sync_attach_error), surveyLocal.getEscapedName(), surveyLocal.getEscapedLocation()));
						// not synced: the survey waits, and both are sent at the next sync
						throw new Exception(ERROR_INTERNAL_SERVER_ERROR);
					}
					// Each success is saved at once and counted on the remote survey, so a later
					// failure does not upload it again.
					attachmentImage.setSynced(true);
					surveyRemote.setImageCount(surveyRemote.getImageCount()+1);
					attachmentImageManager.save(profile, surveyLocal, savedImages);
				}
			}
			attachmentImageManager.save(profile, surveyLocal, savedImages);
			
			String postBody = String.format(Locale.US, POST_SURVEY_POST_BODY, 
					StringHelper.UrlEscape(profile.getUsername()),
					StringHelper.UrlEscape(profile.getPassword())
			);
			// The fields from here on are appended without escaping, except TRACK.
			postBody += "&INSTANCE=" + surveyLocal.getId();
			postBody += "&PROTO=" + surveyLocal.getProtoId();
			
			postBody += "&HEAD_DATE=" + surveyLocal.getHeadDate();
			postBody += "&HEAD_TIME=" + surveyLocal.getHeadTime();
			if(surveyLocal.getHeadTimeOut()!=null)
				postBody += "&HEAD_TIMEOUT=" + surveyLocal.getHeadTimeOut();
			
			ArrayList<GeoLocation> geoLocations = inboxManager.getGeoLocationsByProfileSurvey(profile.getId(), surveyLocal.getId());
			// The geo strings are concatenated with no separator added here, and the parsed XML
			// follows directly.
			postBody += "&GEOINFO=";
			for(GeoLocation geoLocation: geoLocations){
				postBody += geoLocation.getGeoString();
			}
			
			postBody += surveyLocal.getParsedXML();
			postBody += "&SKIPS=" + surveyLocal.getSkipped();
			
			// Times are converted from milliseconds to seconds, and idle is total minus active
			// floored at zero: 125000 ms total and 90000 ms active give 125, 90 and idle 35.
			Long activeTime = surveyLocal.getActiveTime()/1000L;
			Long totalTime = surveyLocal.getTotalTime()/1000L;
			Long idleTime = totalTime - activeTime;
			if(idleTime < 0) 
				idleTime = 0L;
			
			postBody += "&IN_SURVEY_DURATION=" + totalTime; //TOTAL_TIME
			postBody += "&IN_SURVEY_IDLE=" + idleTime; //IDLE_TIME
			postBody += "&TRACK_VERSION=2";
			postBody += "&TRACK=" + StringHelper.UrlEscape(track);
			HttpHelper http = new HttpHelper();
			String url = String.format(Locale.US, POST_SURVEY_URL, profile.getUrl());
			
			http.setPostBody(postBody);
			http.setUrl(url);
			String ret = http.post();
			if(ret==null)
				throw new Exception(ERROR_NO_CONNECTION);
			
			// Any response not starting with an ok element fails the post, and the geo data and
			// timers are kept for the retry.
			if(!ret.startsWith("<Response stat=\"ok\"")) {
				Log.e(TAG, ret);
				throw new Exception(ERROR_INTERNAL_SERVER_ERROR);
			}
			
			// Cleared only after the server accepted the survey.
			inboxManager.clearGeoLocationsByProfileSurvey(profile.getId(), surveyLocal.getId());
			surveyLocal.setTotalTime(0L);
			surveyLocal.setActiveTime(0L);
			// Reads the new version from the response: version="7" gives "7". The download that
			// follows then stores that version locally.
			int attrIndex = ret.indexOf("version=\"");
			int attrLenght = "version=\"".length();
			if(attrIndex> -1){
				String attr = ret.substring(attrIndex+attrLenght, ret.indexOf('\"', attrIndex+attrLenght));
				surveyRemote.setVersionid(attr);
			}

			// completed="true" sets the status to complete, and any other value sets it to
			// incomplete.
			attrIndex = ret.indexOf("completed=\"");
			attrLenght = "completed=\"".length();
			if(attrIndex> -1){
				String attr = ret.substring(attrIndex+attrLenght, ret.indexOf('\"', attrIndex+attrLenght));
				if("true".equals(attr))
					surveyRemote.setStat("complete");
				else
					surveyRemote.setStat("incomplete");
			}
			surveyRemote.setSync(true);
		}

		/**
		 * Fetches the survey XML and writes it via FilesManager. Attachments are synced only when
		 * the server reports images; otherwise the survey is marked as having none. The location
		 * logo is fetched last.
		 */
		private void downloadSurvey(Profile profile, Survey surveyRemote) throws Exception {
			Log.i(TAG, "SYNC: survey " + surveyRemote.getName() +" "+surveyRemote.getId()+" " + surveyRemote.getProtoId());
			
			String url = String.format(Locale.US, GET_SURVEY_URL, 
					profile.getUrl(), 
					StringHelper.UrlEscape(surveyRemote.getId())
			); 
			String postBody = String.format(Locale.US, GET_SURVEY_POST_BODY, 
					StringHelper.UrlEscape(profile.getUsername()),
					StringHelper.UrlEscape(profile.getPassword())
			); 
			
			String result = new HttpHelper()
				.setUrl(url)
				.setPostBody(postBody)
				.post();
			
			FilesManager.writeSurveyXML(profile.getId(), surveyRemote.getId(), result);
			if( surveyRemote.getImageCount()>0 ){
				syncAttachments(profile, surveyRemote);
			}else{
				surveyRemote.setHasAttachments(false);
			}
			
			//download locationlogo if any
			downloadLocationLogo(profile, surveyRemote.getLocationLogoUnescaped());
		}
		
		/**
		 * Builds the server's attachment list and mirrors it locally. Saved attachments the server
		 * no longer lists are deleted, and listed ones not yet saved are downloaded.
		 */
		private void syncAttachments(Profile profile, Survey surveyRemote) {
			String url = String.format(Locale.US, GET_ATTACHMENTS_LIST_URl, profile.getUrl());
			String postBody = String.format(Locale.US, GET_ATTACHMENTS_LIST_POST_BODY, 
					StringHelper.UrlEscape(profile.getUsername()),
					StringHelper.UrlEscape(profile.getPassword()),
					StringHelper.UrlEscape(surveyRemote.getId())
			);
			String attachmentsJson = new HttpHelper().setUrl(url).setPostBody(postBody).post();
			//parse attachmentsJson
			XMLElement xml = new XMLElement();
			// The response is parsed as XML, and each child element describes one attachment.
			xml.parseString(attachmentsJson);
			Enumeration<XMLElement> imageListEnumeration = xml.enumerateChildren();
			HashMap<String, AttachmentImage> attachmentImages = new HashMap<String, AttachmentImage>();
			boolean hasImages = false;
			while(imageListEnumeration.hasMoreElements()){
				XMLElement el = imageListEnumeration.nextElement();
				AttachmentImage image = new AttachmentImage();
				String imageId = el.getStringAttribute("id");
				// The id becomes part of a file path, so ids containing a slash or backslash are
				// dropped.
				if(imageId!=null && (imageId.indexOf('/')>=0 || imageId.indexOf('\\')>=0)){
					//attachment id is not a plain file name - disregard it!
					continue;
				}
				String imageFileName = profile.getId() + "/" + surveyRemote.getId() +"/"+ imageId+ ".txt";
				String attachmentType = el.getStringAttribute("type");
				image.setId(imageId);
				image.setPassword(el.getStringAttribute("password"));
				image.setQid(el.getStringAttribute("questionId"));
				image.setPos(el.getStringAttribute("pos"));
				if(attachmentType!=null){
					attachmentType = attachmentType.toLowerCase(Locale.US).trim();
					// An original name with the type as extension is set only when the type has
					// more than one character.
					if (attachmentType.length()>1) {
						String orgFileName = profile.getId() + "/" + surveyRemote.getId() +"/"+ imageId+ "."+ attachmentType;
						image.setOriginalName(orgFileName );
					}
					// Known image types become "image" and known audio types "audio". Any other
					// type drops the attachment, and a missing type is treated as an image.
					if("png".equals(attachmentType) || 
					        "jpg".equals(attachmentType) || 
					        "gif".equals(attachmentType) || 
					        "bmp".equals(attachmentType) || 
					        "pgpeg".equals(attachmentType) || 
					        "tiff".equals(attachmentType) || 
					        "jpeg".equals(attachmentType)){
						image.setType("image");
						
					}else if("3gp".equals(attachmentType) ||
							"3gpp".equals(attachmentType) ||
							"amr".equals(attachmentType) ||
							"mp3".equals(attachmentType) || 
							"mpeg".equals(attachmentType) || 
							"wav".equals(attachmentType) ||
							"x-ms-wma".equals(attachmentType) ||
							"aac".equals(attachmentType) ||
							"x-wav".equals(attachmentType)){
						image.setType("audio");
					}else{
						//not a supported file type - disregard it!
						continue;	
					}
				}else{
					//attachment type not provided
					image.setType("image");
				}
				image.setSynced(true);
				image.setDeleted(false);
				image.setFilename(imageFileName);
				attachmentImages.put(imageId, image);
				hasImages = true;
			}
			surveyRemote.setHasAttachments(hasImages);
			AttachmentImageManager attachmentImageManager = AttachmentImageManager.getInstance();
			HashMap<String, AttachmentImage> savedImages = attachmentImageManager.load(profile, surveyRemote);
			//to delete
			Set<String> toDelete = new HashSet<String>();
			toDelete.addAll(savedImages.keySet());
			toDelete.removeAll(attachmentImages.keySet());
			// The map is saved after every deletion.
			for (String key: toDelete.toArray(new String[0])){
				attachmentImageManager.deleteImage(savedImages.get(key));
				savedImages.remove(key);
				attachmentImageManager.save(profile, surveyRemote, savedImages);
			}
			//to get 
			Set<String> toGet = new HashSet<String>();
			toGet.addAll(attachmentImages.keySet());
			toGet.removeAll(savedImages.keySet());
			for (String key: toGet){
				try {
					AttachmentImage attachmentImage = attachmentImages.get(key);
					if("image".equals(attachmentImage.getType())){
						// Requests the image at the clamped size; a device maximum of 1080
						// requests ImageType=E1080.
						int imageSize = Math.max(MobiAuditApplication.maxImageWidth, MobiAuditApplication.maxImageHeight);
						if(imageSize < MIN_GET_IMAGE_SIZE)
							imageSize = MIN_GET_IMAGE_SIZE;
						if(imageSize > MAX_GET_IMAGE_SIZE)
							imageSize = MAX_GET_IMAGE_SIZE;	
						HttpHelper http = new HttpHelper();
						String getImageUrl = String.format(Locale.US, GET_IMAGE_URL, 
								profile.getUrl(), 
								StringHelper.UrlEscape(attachmentImage.getId()), 
								Integer.toString(imageSize),
								StringHelper.UrlEscape(attachmentImage.getPassword())
						);
						Log.i(TAG, "IMAGE URL: " + String.format(Locale.US, GET_IMAGE_URL, 
								profile.getUrl(), 
								StringHelper.UrlEscape(attachmentImage.getId()), 
								Integer.toString(imageSize),
								"***"
						));  
						// Writes the download to the attachment's file. A bounds-only decode then
						// checks that it is a readable image; a width below 1 skips it without
						// saving, so it is fetched again next sync.
						boolean ret = http.setUrl(getImageUrl).getAndWriteToFile(MobiAuditApplication.getAppDir()+attachmentImage.getFilename());
						if(ret){
							String imagePath = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDir() + attachmentImage.getFilename()).getPath();
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
						
							BitmapFactory.decodeFile(imagePath, options);
							if (options.outWidth < 1){
								continue;
							}else{
								// The decoded, down-sampled bitmap is written as JPEG at quality
								// 85 to "<id>thumb.txt" in the survey's folder.
								options.inSampleSize = AttachmentImageManager.calculateInSampleSize(options, MobiAuditApplication.maxImageWidth, MobiAuditApplication.maxImageHeight);
								options.inJustDecodeBounds = false;
								Bitmap thumbBitmap = BitmapFactory.decodeFile(imagePath, options);
						        ByteArrayOutputStream pictureStream = new ByteArrayOutputStream();
						        thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, pictureStream);
						        FileOutputStream thumbOut = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDir()+ "/" + profile.getId()+"/"+surveyRemote.getId()+"/"+attachmentImage.getId() + "thumb.txt"));
						        pictureStream.writeTo(thumbOut);
						        pictureStream.flush(); pictureStream.close(); thumbOut.flush(); thumbOut.close();
						        
								attachmentImage.setSynced(true);
							}
						}else{
							continue;
						}
					}else if("audio".equals(attachmentImage.getType())){
						HttpHelper http = new HttpHelper();
						String getAudioUrl = String.format(Locale.US, GET_AUDIO_URL, 
								profile.getUrl(), 
								StringHelper.UrlEscape(attachmentImage.getId()), 
								StringHelper.UrlEscape(attachmentImage.getPassword())
						);
						Log.i(TAG, "AUDIO URL: " + String.format(Locale.US, GET_AUDIO_URL, 
								profile.getUrl(), 
								StringHelper.UrlEscape(attachmentImage.getId()), 
								"***"
						)); 
						// The audio file's size and the metadata from GetAudio are computed from
						// the written path and stored as "<id>meta.txt" next to it.
						boolean ret = http.setUrl(getAudioUrl).getAndWriteToFile(MobiAuditApplication.getAppDir()+attachmentImage.getFilename());

						//get meta data
						String path = new File(Environment.getExternalStorageDirectory(), MobiAuditApplication.getAppDir() + attachmentImage.getFilename()).getPath();
						long size = FileHelper.getFileSize(path);
						
						String meta = new GetAudio().fetchMeta(path, size);
						
						FileHelper.write(MobiAuditApplication.getAppDir()+ "/" + profile.getId()+"/"+surveyRemote.getId()+"/"+attachmentImage.getId() + "meta.txt", meta, false);
						
						if(ret){
							attachmentImage.setSynced(true);
						}else{
							continue;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue; // not saved: fetched again at the next sync
				}
				// Only attachments fetched without error reach this point. Each is added to the
				// saved map, which is persisted at once, so skipped ones stay in toGet next time.
				savedImages.put(key, attachmentImages.get(key));
				attachmentImageManager.save(profile, surveyRemote, savedImages);
			}
		}

		/**
		 * Fetches a 160 by 160 thumbnail of the logo through the server. The cache file is named
		 * by the MD5 of the full URL, so one logo is downloaded once however many surveys use it;
		 * errors are only logged.
		 */
		private void downloadLocationLogo(Profile profile, String locationLogoURL) {
			try{
				if(locationLogoURL!=null && !locationLogoURL.trim().equals("")){
					String fileUrl = locationLogoURL;
					// A relative URL is resolved against the profile's base URL before hashing, so
					// the relative and absolute forms of one logo share a cache file.
					if(!(locationLogoURL.startsWith("http://")||locationLogoURL.startsWith("https://")))
						fileUrl = profile.getUrl()+locationLogoURL;
					String fileName = StringHelper.md5(fileUrl);
					String filePath = MobiAuditApplication.getAppDir()+"inboxLogos/";
					File file = new File(Environment.getExternalStorageDirectory(), filePath + fileName);
					if(!file.exists()){
						HttpHelper http = new HttpHelper();
						String url = String.format(Locale.US, GET_THUMBNAIL_URL, profile.getUrl());
						String post = String.format(Locale.US, GET_THUMBNAIL_POST_BODY, 
								StringHelper.UrlEscape(profile.getUsername()), 
								StringHelper.UrlEscape(profile.getPassword()), 
								StringHelper.UrlEscape(fileUrl),
								160,
								160
						);
						http.setPostBody(post);
						http.setUrl(url);
						if (http.postAndWriteToFile(filePath+fileName)){
							Log.i(TAG, "SY: image downloaded: " + fileUrl);
						}else{
							Log.i(TAG, "SY: image download failed: " + fileUrl);
						}
			        }
				}
			}catch(Exception e){
				Log.i(TAG, locationLogoURL);
				Log.i(TAG, profile.getProfileStringInbox());
				e.printStackTrace();
			}
		}

		/**
		 * Runs after a failure. When the remote inbox was parsed, remote surveys missing locally
		 * are added as grayed placeholders and saved, so they appear in the inbox and are
		 * downloaded next sync. If the inbox fetch itself failed, nothing changes.
		 */
		private void handleInbox(Profile profile, Inbox inboxLocal, Inbox inboxRemote, HashMap<String, Survey> newLocalSurveys) {
			if(inboxRemote!=null){
				//add new
				HashMap<String, Survey> localSurveys;
				// Reuses the partly reconciled map when the survey loop had started, so completed
				// surveys are not lost.
				if(newLocalSurveys!=null)
					localSurveys = newLocalSurveys;
				else
					localSurveys = inboxLocal.getSurveysById();
				Set<String> newsurveys = inboxRemote.getSurveyIds();
				newsurveys.removeAll(localSurveys.keySet());
				HashMap<String, Survey> remoteSurveys = inboxRemote.getSurveysById();
				for(String surveyId: newsurveys.toArray(new String[0])){
					Survey survey = remoteSurveys.get(surveyId);
					survey.grayed = true;
					localSurveys.put(surveyId, survey);
				}
				inboxLocal.setSurveys(localSurveys);
				inboxManager.save(profile.getId());
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			syncEnd();
		}

		/**
		 * Runs on the UI thread. A conflict is shown as a VersionConflictDialog only for a
		 * foreground sync with an attached activity; otherwise it is answered with Skip and the
		 * waiting background thread is woken.
		 */
		@Override
		protected void onProgressUpdate(SyncProgress... progress) {
			SyncProgress p = progress[0];
			if( p.getSurveyLocal()!=null){
				if( activity != null && !background ){
					VersionConflictDialog dialog = VersionConflictDialog.newInstance(p.getSurveyLocal(), p.getSurveyRemote());
					dialog.show(activity.getSupportFragmentManager(), "VersionConflictDialog");
				}else{
					if (background)
						hasWarning = true;
					synchronized (MobiAuditApplication.getAppContext()) {
						MobiAuditApplication.setVersionConflictResult(R.id.buttonSkip);
						MobiAuditApplication.getAppContext().notifyAll();
				    }
				}
			}else{
				updateDialog(p);
			}
		}

		/**
		 * Reloads surveys and clears the syncing flag before notifying the activity, so
		 * backFromSync sees the finished state. Errors are shown only in the foreground, and with
		 * no activity attached a pending syncAgain starts a background run.
		 */
		private void syncEnd() {
			lockedSurvey = null;
			SurveyManager.getInstance().loadSurveys();
			syncing = false;
			if(activity!=null){
				if(!background && errors.size() > 0){
					showErrors();
				}
				activity.backFromSync();
			}else{
				if(syncAgain)
					sync(true);
			}
		}

	}




	/**
	 * Creates the instance on the first call; later calls return the same object until
	 * clearInstance.
	 */
	public static SyncAsync getInstance() {
		if(syncAsync==null)
			syncAsync = new SyncAsync();
		return syncAsync;
	}
	/**
	 * Detaches the activity before dropping the instance, so the next getInstance starts with
	 * fresh state.
	 */
	public static void clearInstance() {
		syncAsync.setActivity(null);
		syncAsync = null;
	}
	public void setActivity(MobiAudit activity) {
		this.activity=activity;
	}
}
