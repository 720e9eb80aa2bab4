/*
 * Sets up process-wide state when the Android process starts and holds the keys, request codes and
 * limits shared across the app. onCreate stores the application context and instance in statics,
 * builds two soft-valued bitmap caches, moves the old V5 data folder on first run, rewrites an old
 * survey-navigation preference, and registers a listener that starts or stops GeoFencingService.
 * It then copies the bundled skip scripts from assets into the app dir if either is missing,
 * forces the overflow menu, creates the GeoBroker, can stream logcat to external storage, and
 * starts geofencing if its preference is "on". The static getters getAppContext, getThat,
 * getUserAgent and getTour all depend on onCreate having set context first.
 */
package com.cylara.mobiaudit;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewConfiguration;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.util.FileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class MobiAuditApplication extends Application {

/**
 * Created in onCreate only when still null, so a GeoBroker assigned beforehand is kept.
 */
public GeoBroker geo;
	
	private SharedPreferences sharedPrefMen;
	
	/**
	 * Assigned only by the logcat thread started in onCreate when writeLogToSD is true; otherwise
	 * it stays null.
	 */
	public static FileWriter fileWriter;
	
	public static boolean HasGCM = true;


	/**
	 * Null until setVersionConflictResult is called, and shared by every caller in the process.
	 */
	public static Integer versionConflictResult = null;

	
	public static Integer getVersionConflictResult() {
		return versionConflictResult;
	}


	public static void setVersionConflictResult(Integer versionConflictResult) {
		MobiAuditApplication.versionConflictResult = versionConflictResult;
	}
	/**
	 * Kept in a field so the listener stays reachable for as long as it is registered with the
	 * preferences.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
	

	/**
	 * Keys into the default SharedPreferences; PREF_OO_GEOFENCING is read as a string and compared
	 * with "on" both at startup and in the change listener.
	 */
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_THEME_COLOR = "pref_theme_color";
	public static final String PREF_INBOX_NOTIFICATIONS = "pref_inbox_notifications";
	public static final boolean PREF_INBOX_NOTIFICATIONS_DEFAULT = false;
	public static final String PREF_AUTO_SYNC = "pref_auto_sync";
	public static final String PREF_AUTO_SYNC_BEFORE_TOUR = "pref_auto_sync_before_tour";
	
	public static final String PREF_OO_GEOFENCING = "pref_oo_geofencing";
	public static final String PREF_INBOX_VIEW = "pref_inbox_view";
	
	/**
	 * Read only by the migration in onCreate, which removes it after turning it into the boolean
	 * PREF_SWIPES.
	 */
	public static final String PREF_SURVEY_NAVIGATION = "pref_survey_navigation";
	public static final String PREF_SURVEY_DISPLAY = "pref_survey_display";
	
	public static final String PREF_SWIPES = "pref_swipes";


	
	/**
	 * write whole logcat to SD card after application start
	 */
	public static boolean writeLogToSD = false;
	public static boolean shouldRecordSession = false;
	
	private static final String APPDIR_V6 = "Android/data/com.ixravan.IRCount/";
	private static final String APPDIR_V5 = "Android/data/com.mobiAudit/";
	public static final String CONTENT_PROVIDER_URL = "content://com.ixravan.IRCount.localfile";

	public static final String EXTRAKEY_PROTO_ID = "EXTRAKEY_PROTO_ID";
	public static final String EXTRAKEY_PROFILE_ID = "EXTRAKEY_PROFILE_ID";
	public static final String EXTRAKEY_SUCCESS = "EXTRAKEY_SUCCESS";
	public static final String EXTRAKEY_URL = "EXTRAKEY_ALIAS";
	public static final String EXTRAKEY_SURVEY_ID = "EXTRAKEY_SURVEY_ID";
	public static final String EXTRAKEY_CURRENT_FRAGMEN = "EXTRAKEY_CURRENT_FRAGMEN";
	public static final String EXTRAKEY_CURRENT_FRAGMEN_TITLE = "EXTRAKEY_CURRENT_FRAGMEN_TITLE";		
	public static final String EXTRAKEY_CURRENT_FRAGMEN_ORGER_ID = "EXTRAKEY_CURRENT_FRAGMEN_ORGER_ID";
	public static final String EXTRAKEY_DONE_BUTTON_TEXT = "EXTRAKEY_DONE_BUTTON_TEXT";
	public static final String EXTRAKEY_TITLE_SUB = "EXTRAKEY_TITLE_SUB";
	public static final String EXTRAKEY_TITLE = "EXTRAKEY_TITLE";
	public static final String EXTRAKEY_HINT = "EXTRAKEY_HINT";
	public static final String EXTRAKEY_VALUE = "EXTRAKEY_VALUE";
	public static final String EXTRAKEY_MAXCHARS = "EXTRAKEY_MAXCHARS";
	public static final String EXTRAKEY_ISCONFIRM = "EXTRAKEY_ISCONFIRM";	
	public static final String EXTRAKEY_RULETYPE = "EXTRAKEY_RULETYPE";
	public static final String EXTRAKEY_INBOX_COUNT = "EXTRAKEY_INBOX_COUNT";
	public static final String EXTRAKEY_INSTANCE_ID = "EXTRAKEY_INSTANCE_ID";
	public static final String EXTRAKEY_GEO_LAT = "com.NEWmobiAudit.EXTRAKEY_GEO_LAT123";
	public static final String EXTRAKEY_GEO_LON = "com.NEWmobiAudit.EXTRAKEY_GEO_LON432";
	
	public static final String EXTRAKEY_BACK_FROM_GEO_FENCING = "com.NEWmobiAudit.BACK_FROM_GEO_FENCING";
	public static final String EXTRAKEY_BACK_FROM_NOTIFICATION = "EXTRAKEY_BACK_FROM_NOTIFICATION";
	public static final String EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT = "EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT";
	
	/**
	 * Opportunity the user is currently applying for.
	 */
	public static MailboxRow applyingFor = null;
	
	public static ArrayList<Survey> completed = null;
	
	/**
	 * The request codes have distinct values so a result handler can tell which launched activity
	 * returned.
	 */
	public static final int REQUIEST_CODE_GETIMAGE = 7885;
	public static final int REQUIEST_CODE_SCANBARCODE = 8874;
	public static final int REQUEST_CODE_GETAUDIO = 8667;
	public static final int REQUIEST_CODE_TEXTBOXACTIVITY = 34448;
	public static final int REQUIEST_CODE_OPPOTRUNITIES_APPLY = 34449;
	public static final int REQUIEST_CODE_SURVEY = 5648;
	
	public static final int RESULT_CODE_DECLINE_SURVEY = 3452;
	
	public static final String RESULT_ACTION = "RESULT_ACTION";
	
	public static final int APPLY_MAX_CHARS = 500;

	
	public static final String GCM_PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	public static final String SKIP_SCRIPT_MANIFEST_URL = "https://vendor.example/open/data.asp?post=%7B%22action%22%3A%22getdata%22%2C%22JSONPath%22%3A%22dataset.data.result%22%2C%22dataset%22%3A%7B%22datasetname%22%3A%22%2FApps%2FSM%2FSurvey%2FGetRulesAndEvents_2JSEscaped%22%7D%2C%22parameters%22%3A%5B%7B%22name%22%3A%22SecurityObjectUserID%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22MiscSettings%22%2C%22value%22%3Anull%7D%2C%7B%22name%22%3A%22ScriptName%22%2C%22value%22%3A%22SkipsAndTriggers2Execute_manifest.js%22%7D%5D%7D";
	public static final String SKIP_SCRIPT_URL = "https://vendor.example/mobiaudit/SkipsAndTriggers2Execute.js";
	
	public static final int OPPOS_THUMBNAIL_CACHE_SIZE = 200;
	
	/** order numbers here are for proper sort */
	public static final int FRAGMENT_ORDER_INBOX = 10;
	public static final int FRAGMENT_ORDER_INBOX_MAP = 12;
	public static final int FRAGMENT_ORDER_OPPORTUNITIES_MAP = 20;
	public static final int FRAGMENT_ORDER_OPPORTUNITIES_LIST = 21;
	public static final int FRAGMENT_ORDER_OPPORTUNITIES_SUMMARY = 22;
	public static final int FRAGMENT_ORDER_FILTERS = 50;
	public static final int FRAGMENT_ORDER_SETTINGS = 30;
	public static final int FRAGMENT_ORDER_PROFILES_LIST = 31;
	public static final int FRAGMENT_ORDER_PROFILE_ADD = 32;
	public static final int FRAGMENT_ORDER_PROFILE_EDIT = 33;
	
	public static final String GEO_LOCATION_PREFERENCES_FILE = "GEO_LOCATION_PREFERENCES_FILE";
	
	
	/**
	 * Both file names are resolved under getAppDir() and are read from the "skips/" assets folder
	 * when they have to be copied.
	 */
	public static final String SKIP_SCRIPT_FILENAME = "SkipsAndTriggers2Execute.js";
	public static final String SKIP_SCRIPT_MANIFEST_FILENAME = "SkipsAndTriggers2Execute_manifest.js";
	
	public static boolean hasSuggestedOOGeofencing;

	public static boolean submitAllAfterSync = false;
	public static String submitAllAfterSyncSurveyId = null;
	
	public static final float OPPORTUNITIES_MAP_DEFAULT_LAT = 38.88972f;
	public static final float OPPORTUNITIES_MAP_DEFAULT_LON = -77.00889f;
	
	public static final float OPPORTUNITIES_MAP_DEFAULT_ZOOM = 11.4f;
	
	
	/**
	 * The default zoom of 11.4 is above both the minimum level of 11 and the go-to level of 11.2.
	 */
	public static final float OPPORTUNITIES_MIN_ZOOM_LEVEL_LOAD = 11f;
	
	
	public static final float OPPORTUNITIES_MAP_MIN_LEVEL = 11;
	
	
	public static final float OPPORTUNITIES_MAP_MIN_LEVEL_GO_TO = 11.2f;
	
	
	/**
	 * Distances are in miles; the reload distance of 15 is half of the 30-mile search distance.
	 */
	public static final int OPPORTUNITIES_MAX_COUNT = 5000;
	public static final int OPPORTUNITIES_DISTANCE_MI = 30;
	public static final int OPPORTUNITIES_DISTANCE_RELOAD_MI = 15;
	protected static final long SYNC_SUCCESS_INDICATION_HIDE_SPEED = 400;
	public static final long SYNC_SUCCESS_INDICATION_HIDE_DELAY = 3000;
	
	/**
	 * Private keys; only onCreate and the tour accessors read or write them.
	 */
	private static final String PREFERENCE_FIRST_RUN = "PREFERENCE_FIRST_RUN";
	private static final String PREFERENCE_TOUR = "PREFERENCE_TOUR";



	/**
	 * Cached user agent string, built on first use.
	 */
	private static String userAgent = null;
	
	
	/**
	 * 
	 * <br>one degree = 60 nautical miles
	 */
	public static final double GEO_FENCING_UPDATE_MIN_DISTANCE = 0.01;
	
	public static final int EARTH_RADIUS_MI = 3959;
	
	public static final double GEO_FENCING_DISTANCE_MI = 3d;
	
	public static final float GEO_FENCING_CENTER_ZOOM = 14.0f;
	
	/**
	 * 25000 ms is 25 seconds, and the ringtone window below is 60000 ms, one minute.
	 */
	public static final long MIN_GEO_FENCING_CHECK_INTERVAL_MILISECUNDS = 25000;
	
	public static final long NOTIFICATION_DONT_PLAY_RINGTONE_FOR = 60000L;
	
	public static final long GEO_FENCING_REFRESH_DOWNLOADS = 600000l; // 10 min
	/**
	 * Interval in milliseconds for geo position updates
	 */
	public static final int GEO_POSITION_UPDATE_INTERVAL = 3000;
	
	
    /**
     * The first %s is the username and the second the password; the URL's %s takes the server base
     * address.
     */
    public static final String UNREGISTER_FOR_GCM_POST_BODY = "username=%s&password=%s&application=1001";
    public static final String UNREGISTER_FOR_GCM_URL = "%s/mobiaudit/UnregisterNotification.asp";
    
    
    
	public static final String TOUR_PROFILE_URL = "https://vendor.example";
	public static final String TOUR_PROFILE_USERNAME = "tour-user";
	public static final String TOUR_PROFILE_PASSWORD = "YOUR_TOUR_PASSWORD";
	
	
	/**
	 * Cached tour flag, loaded lazily from preferences
	 */
	private static Boolean tour = null;
	
	/**
	 * Always returns the relative V6 path, which ends with a slash so that file names can be
	 * appended directly.
	 */
	public static String getAppDir() {
		return APPDIR_V6;
	}

	/**
     * Bitmap cache for inbox logos.
     */
    public static Cache<String, Bitmap> inboxLogoCache;
    
    /**
     * Bitmap cache for opportunities logos.
     */
    public static Cache<String, Bitmap> opportunitiesLogoCache;
    

    public static int maxImageWidth = 1000;
	
	public static int maxImageHeight = 3000;
	
	
	public static SurveyActivity surveyActivity;
	
	
	/**
     * Main context of application
     */
    private static Context context;
    /**
     * Instance of MobiAuditApplication 
     */
	private static MobiAuditApplication that;
    
	
	/**
	 * The context and instance are set first because the preference listener, getUserAgent and
	 * getTour all go through getAppContext().
	 */
	@Override
	public void onCreate() {
        
        super.onCreate();
        
        context = getApplicationContext();
        that = this;
        
		// With softValues the garbage collector may drop bitmaps under memory pressure, so a
		// lookup can miss even after a put. No size limit is set on either cache.
		inboxLogoCache = CacheBuilder.newBuilder()
                .softValues()
                .build();
		
		opportunitiesLogoCache = CacheBuilder.newBuilder()
                .softValues()
                .build();
        
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key counts as the first run. The flag is cleared at once, so it is true only
        // on the first start after install or after app data is cleared; that start moves the
        // V5 data folder.
        boolean firstRun = p.getBoolean(PREFERENCE_FIRST_RUN, true);
        if (firstRun) {
        	// The flag is committed before the migration runs, so if the migration fails or the
        	// app crashes during it, it is not tried again.
        	p.edit().putBoolean(PREFERENCE_FIRST_RUN, false).commit();
        	firstRunV36();
        }
        
        // migrate the old navigation preference to the swipes flag
        if (p.contains(PREF_SURVEY_NAVIGATION)) {
        	String old = p.getString(PREF_SURVEY_NAVIGATION, "swipes");
        	
	        SharedPreferences.Editor editor = p.edit();
	        // Any stored value other than "swipes" becomes false.
	        editor.putBoolean(PREF_SWIPES, "swipes".equals(old));
	        // Removing the old key makes this migration run only once.
	        editor.remove(PREF_SURVEY_NAVIGATION);
	        editor.commit();
        }
        
		// Kept in a field so the listener is not garbage collected while registered
		preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				
				// The listener is called for every changed key; only the geofencing key triggers
				// any action.
				if (PREF_OO_GEOFENCING.equals(key)) {
					
					// If the key has been removed, the resource default decides the outcome.
					String geofencing = sharedPreferences.getString(PREF_OO_GEOFENCING, getString(R.string.pref_oo_geofencing_default));
					// Any value other than "on", including an unset key whose default is not "on",
					// stops the service.
					if ("on".equals(geofencing)) {
						
						// Start the service when pref_oo_geofencing = on and stop it when pref_oo_geofencing = off
						
						Intent startIntent = new Intent(getAppContext(), GeoFencingService.class);
						getAppContext().startService(startIntent);
					} else {
						Intent intentGeoFencing = new Intent(getAppContext(), GeoFencingService.class);
	                	MobiAuditApplication.this.stopService(intentGeoFencing);
					}
				}
			}
    	};

		// Registered after the first-run and navigation commits, so those earlier writes are not
		// delivered to this listener.
		p.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		
		// An I/O failure is only printed; startup continues and the skip scripts may be missing
		// from the app dir.
		try {
			initUpdateableScripts();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// force the overflow menu even on devices with a hardware menu key
		try {
			  ViewConfiguration config = ViewConfiguration.get(this);
			  // Makes the shared ViewConfiguration report that there is no permanent menu key. If
			  // the private field is absent or inaccessible, the exception is swallowed and the
			  // platform behaviour stays as it was.
			  Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			  if(menuKeyField != null) {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			  }
			} catch (Exception ex) {
			  // Ignore
			}
		
		if (geo == null) {
			geo = new GeoBroker(this);
		}
		
		
		// Off by default; when it is on, the thread below runs for the life of the process.
		if (writeLogToSD) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						 // Reads the output of a logcat child process line by line; the loop has
						 // no exit, so only an exception ends the thread.
						 java.lang.Process process = Runtime.getRuntime().exec("logcat");
						 BufferedReader bufferedReader = new BufferedReader(
						 new InputStreamReader(process.getInputStream()));

						 String line = "";
						 
						 // The current GMT date is part of the name, so each start writes a new
						 // file. The writer opens in append mode.
						 String filename = "MobiAuditLog" + new Date().toGMTString() + ".txt";
						 File file = new File(Environment.getExternalStorageDirectory(), filename);
						 fileWriter = new FileWriter(file, true);
						 
						 while (true) {
							 
							 line = bufferedReader.readLine();
								if (line != null) {
									// Each line gets the current GMT time as a prefix before it is
									// appended.
									line = new Date().toGMTString() + line + "\n";
									fileWriter.append(line);
								} else {
									// wait() needs the monitor of the object it is called on,
									// which here is the Runnable. Without the synchronized block
									// it would throw IllegalMonitorStateException. When the stream
									// returns null, the loop pauses 200 ms before reading again.
									synchronized (this) {
										wait(200);
									}
								}
						}
						} catch (Exception e) {
							e.printStackTrace();
						} 
				}
			}).start();
		}
		

		// Geofencing service start
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The listener reacts only to later changes, so the saved value is checked here to start
		// the service at launch.
		String geofencing = sharedPreferences.getString(MobiAuditApplication.PREF_OO_GEOFENCING, getString(R.string.pref_oo_geofencing_default));
		if ("on".equals(geofencing)) {
			Intent startIntent = new Intent(getAppContext(), GeoFencingService.class);
			getAppContext().startService(startIntent);
		}
		
	}
	
	// copies the bundled skip scripts to the app dir if either of them is missing
	private void initUpdateableScripts() throws IOException {
		
		boolean manifestExists = FileHelper.fileExists(getAppDir() + SKIP_SCRIPT_MANIFEST_FILENAME);
		boolean scriptExists = FileHelper.fileExists(getAppDir() + SKIP_SCRIPT_FILENAME);
		
		// If either file is missing, both are rewritten from assets, manifest first, so an
		// existing copy of the other file is replaced as well.
		if (!manifestExists || !scriptExists) {
			InputStream open = getAssets().open("skips/" + SKIP_SCRIPT_MANIFEST_FILENAME);
			FileHelper.write(getAppDir() + SKIP_SCRIPT_MANIFEST_FILENAME, IOUtils.toString(open), false);
			open.close();
			
			open = getAssets().open("skips/" + SKIP_SCRIPT_FILENAME);
			FileHelper.write(getAppDir() + SKIP_SCRIPT_FILENAME, IOUtils.toString(open), false);
			open.close();
		}
	}
	
	/**
	 * Moves data from the V5 folder to the V6 folder.
	 * 
	 * will move data from this folder
	 * Android/data/com.mobiAudit/ to the V6 data folder Android/data/com.ixravan.IRCount/
	 * a. Files doesn't exist at V5, they only exist on V6  -----> do nothing
	 * b. Files only exist on V5 -----> 'move' V5 folder to V6 folder
	 * c. Files exist BOTH V5 and V6
1.	'move' or rename V6 folder to a backup folder
2.	then move V5 folder to V6 folder
	 */
	private void firstRunV36() {
		// Both relative folder paths are resolved against the external storage root.
		File mobiAuditDirV5 = new File(Environment.getExternalStorageDirectory(), APPDIR_V5);
		File ixraVanDirV6 = new File(Environment.getExternalStorageDirectory(), APPDIR_V6);
		// When V5 is absent, neither branch runs (case a), whether or not V6 exists.
		if (
				
				!ixraVanDirV6.exists() 
				&& mobiAuditDirV5.exists()) {
				// it is 'b' case
			mobiAuditDirV5.renameTo(ixraVanDirV6);
			
		} else if (ixraVanDirV6.exists()
				&& mobiAuditDirV5.exists()) {
			// it is 'c' case
			
			// backup old folder
			ixraVanDirV6.renameTo(new File(Environment.getExternalStorageDirectory(), "Android/data/com.NEWmobiAuditBKP/"));
			
			// This runs after the backup rename, so the V6 name has been freed before V5 takes it.
			mobiAuditDirV5.renameTo(ixraVanDirV6);
		}
	}


	/**
	 * Returns the application context.
	 *  
	 * @return context
	 */
	public static Context getAppContext() {
		// Null until onCreate has run.
		return MobiAuditApplication.context;
	}
	
	/**
	 * @return application instance
	 */
	public static MobiAuditApplication getThat() {
		return that;
	}

	
	/**
	 * Returns the user agent that should be uploaded inside the request
	 *  <br>for ex 'IRCount/MobiAudit/Android/versionCode/manufacturer/model/release/fingerprint'
	 * 
	 * @return user agent string
	 */
	public static String getUserAgent() {
		// Built on the first call and reused afterwards; the Build values do not change while the
		// process runs.
		if (userAgent == null) {
			PackageManager manager = MobiAuditApplication.getAppContext().getPackageManager();
	        PackageInfo info = null;
	        int versionCode = 0;
			try {
				info = manager.getPackageInfo(
						MobiAuditApplication.getAppContext().getPackageName(), 0);
				// If the package lookup throws, versionCode stays 0 and the string contains
				// "/Android/0/".
				versionCode = info.versionCode;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// For example, version 42 on a device whose manufacturer is M and model is X, running
			// release 9, gives "IRCount/MobiAudit/Android/42/M/X/9/" followed by the fingerprint.
			userAgent = "IRCount/MobiAudit/Android/" + //
	        		versionCode + //
	        "/" + Build.MANUFACTURER + //
	        "/" + Build.MODEL + //
	        	"/" + Build.VERSION.RELEASE + //
	        	"/" + Build.FINGERPRINT;
		}
		return userAgent;
	}

	public static void setTour(boolean b) {
		// The cached value and the stored preference are updated together, and commit writes
		// synchronously, so getTour never has to reload.
		tour = b;
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		p.edit().putBoolean(PREFERENCE_TOUR, b).commit();
	}

	public static boolean getTour() {
		if (tour == null) {
			// Loaded from preferences only on the first call, defaulting to false; after that the
			// cached value is returned.
			tour = PreferenceManager.getDefaultSharedPreferences(getAppContext()).getBoolean(PREFERENCE_TOUR, false);
		}
		return tour;
	}
	
}
