/*
 * Hosts an HTML/JavaScript survey in a WebView and bridges it to native features: dialogs, date
 * and time pickers, barcode scanning, image and audio capture, location, orientation tracking and
 * hardware keys. The page receives three native objects (MobiAudit, MobiAuditSurvey and Geo) and
 * hands back JavaScript callback strings, which are stored in fields and later run through loadUrl
 * once a dialog or child activity returns. Lifecycle methods keep the survey's active and total
 * time counters, the wake lock, sensor listener and location listener in step with visibility.
 * While paused and not finished, the activity publishes itself to MobiAuditApplication and starts
 * HeartBeatService; onResume undoes both.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.DialogDatePicker;
import com.cylara.mobiaudit.common.DialogTimePicker;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ThemeManager;
import com.cylara.mobiaudit.model.TrackingManager;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class SurveyActivity extends SherlockFragmentActivity implements DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener, LocationSource.OnLocationChangedListener, View.OnClickListener, SensorEventListener, MediaPlayer.OnCompletionListener {

	protected static final String TAG = SurveyActivity.class.getName();
	WebView webView;
	protected String textBoxCallback;
	String profileId;
	String protoId;
	String surveyId;
	public String scanBarCodeCallback;
	public String commentReturnValue;
	public String onSwipeLeftCallback;
	public String onSwipeRightCallback;
	/**
	 * Initialized to empty rather than null because onKeyDown calls equals on it before any
	 * callback is set.
	 */
	public String onVolumeKeyCallback = "";
	protected long keyboardShownOn =0;
	protected boolean textBoxIsOpen = false;
	boolean finished = false; 
    /**
     * Format strings with %d slots: three ints (year, month, day) for the date callback and two
     * (hour, minute) for the time callback, consumed once and then nulled.
     */
    private String datePickerCallback;
    private String timePickerCallback;
	public Survey currentSurvey;
	GetAudio getAudio;
	GetImage getImage;
	public ProgressDialog loadingDialog;
	String backButtonPressedCallBack;	
	private PowerManager.WakeLock wakeLock;
    private MobiAuditJSStuff jsStuff;
    private SensorManager mSensorManager;
    private Sensor mOrientation;
    String orientationChangeCallback;
    /**
     * Default 400 by 400 placement at the top-left corner, built in onCreate.
     */
    public AbsoluteLayout.LayoutParams textareaLayout;
    FileChooserDialog fdialog;
    /**
     * Wall-clock time of the last accepted sensor sample, used to throttle onSensorChanged to one
     * sample per 100 ms.
     */
    private long lastOrientationRecord = 0;
    /**
     * Last recorded orientation; a new sample is written only when it differs enough from this
     * one.
     */
    private MobiAuditJSStuff.axisAngle lastAngle;
    /**
     * Reused 3 by 3 buffer filled by SensorManager.getRotationMatrixFromVector on each accepted
     * sample, so no array is allocated per event.
     */
    private float[] mRotationMatrix = new float[9];

	@Override
	protected void onStart(){
		MobiAuditApplication app = (MobiAuditApplication) getApplication();
		
		// High-accuracy updates at the application's interval, never more often than once a second
		// and only after at least 3 metres of movement.
		LocationRequest locationRequest = LocationRequest.create();
	    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    locationRequest.setInterval(MobiAuditApplication.GEO_POSITION_UPDATE_INTERVAL);
	    locationRequest.setFastestInterval(1000);
	    locationRequest.setSmallestDisplacement(3);
	    app.geo.setmLocationRequest(locationRequest);
		
		
		// Registering this activity routes each fix to onLocationChanged, which logs it as a
		// tracking action; onStop clears it again.
		app.geo.setChangeListener(this);
		app.geo.start();
		
		
		super.onStart();
	}
	@Override
	protected void onStop(){
		Log.i(TAG, "SURVEY ACTIVITY LIVE: onStop!");
		MobiAuditApplication app = (MobiAuditApplication) getApplication();
		
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String res = mPrefs.getString(MobiAuditApplication.PREF_OO_GEOFENCING, this.getString(R.string.pref_oo_geofencing_default));
	    // With geofencing on, the location client is left running and GeoFencingService is
	    // started; otherwise tracking stops while the survey is hidden.
	    if("on".equals(res)){
	    	Intent startintent = new Intent(this, GeoFencingService.class);
	        this.startService(startintent);
    	}else{
    		app.geo.stop();
    	}
		// set again at onStart
		app.geo.setChangeListener(null);
		
		super.onStop();
		
	}
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onCreate!");
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        if (intent != null) {
			// A relaunch carrying this flag only closes the activity; finished is set so onDestroy
			// does not trigger saveInBackground, and returning early skips all WebView setup.
			boolean exitSurveyActivity = intent.getBooleanExtra(MobiAuditApplication.EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT, false);
			if (exitSurveyActivity){
				finished = true;
				this.finish();
				return;
			}
        }
        getSupportActionBar().hide();
        Log.i(TAG, "APP CONTEXT: "+MobiAuditApplication.getAppContext().toString());
        getImage = new GetImage(this);	
        getAudio = new GetAudio(this);
        setContentView(R.layout.survey_layout);
        // Extras are assumed present here; a launch without a survey, profile and prototype id
        // would fail on the following lookups.
        Bundle extras = getIntent().getExtras();
        surveyId = extras.getString(MobiAuditApplication.EXTRAKEY_SURVEY_ID);
        profileId = extras.getString(MobiAuditApplication.EXTRAKEY_PROFILE_ID);
        protoId = extras.getString(MobiAuditApplication.EXTRAKEY_PROTO_ID);
        
        Log.i(TAG, "SURVEYID: "+surveyId);
        Log.i(TAG, "PROTOID: "+protoId);
        Log.i(TAG, "PROFILEID: "+profileId);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Caching is turned off and cleared so the bundled survey assets are always read fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
        webView.clearCache(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
        	webSettings.setAllowUniversalAccessFromFileURLs(true);
        }
        
         
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Html.fromHtml needs a non-null string, so a missing alert message becomes empty.
                if (message == null) {
                    message = "";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(SurveyActivity.this);
                builder
                    .setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok), null)
                    .setTitle(R.string.title_alert);

                AlertDialog alert = builder.create();
                alert.show();
                
                // Dismissing tells the page the alert closed and then confirms the JsResult; the
                // JavaScript alert call stays blocked until confirm is called.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
		        		loadUrl("surveyRecordPushAlertDismissed();");
		        		result.confirm();
					}
			   });
                
                

                // Returning true means the native dialog replaces the WebView's default alert.
                return true;
            }
            @Override
    		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) 
    		{

    		    // The dialog cannot be cancelled, so the JsResult is always settled by exactly one
    		    // of the two buttons.
    		    new AlertDialog.Builder(SurveyActivity.this)
    		        .setTitle(R.string.title_confirm)
    		        .setMessage(message)
    		        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() 
                		{
    		                public void onClick(DialogInterface dialog, int which) 
    		                {
    		                    result.confirm();
    		                }
    		            })
    		        .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() 
                		{
    		                public void onClick(DialogInterface dialog, int which) 
    		                {
    		                    result.cancel();
    		                }
    		            })
    		        .setCancelable(false)
    		        .create()
    		        .show();

    		    return true;
    		}
        });
        // Indeterminate, non-cancellable spinner kept in a public field; it is not dismissed
        // anywhere in this class.
        this.loadingDialog = ProgressDialog.show(this, "", getString(R.string.message_loading), true);
        loadingDialog.setCancelable(false);
        
        InboxManager im = InboxManager.getInstance();
        // InboxManager must hold the inboxes before the survey lookup below, so when it is not yet
        // initialized the profiles are loaded first and the inbox is built synchronously on this
        // thread.
        if(!im.inited){
        	ProfileManager p = ProfileManager.getInstance();
        	//InboxManager has not been initialized yet, load it synchronously
        	p.init();
        	im.initSyncronus();
        	Log.i(TAG, "IM: LOADING SYNCRONUS");
        }
        Log.i(TAG, "IM: "+im.toString());
        for (String p : im.inboxes.keySet()) {
			Log.i(TAG, "PROFILES, ID: "+p);
		}
        Inbox inbox = im.getInboxByProfile(profileId);
        
        currentSurvey = inbox.getSurveyById(surveyId);
        // Clearing both start stamps before totalTimeStart restarts timing for this session; the
        // active timer is started separately in onResume.
        currentSurvey.activeTimeStart = null; //new active time start
        currentSurvey.totalTimeStart = null; //new total time start
        currentSurvey.totalTimeStart();
        
        MobiAuditApplication app = (MobiAuditApplication) getApplication();
        
        // The shared Geo object gets the current WebView and activity so it can deliver location
        // results into this page.
        app.geo.setWebView(webView);
        app.geo.setActivity(this);
        

        jsStuff = new MobiAuditJSStuff(this);
        // These names are the globals the survey page calls: MobiAudit for device features,
        // MobiAuditSurvey for the survey record and Geo for positioning.
        webView.addJavascriptInterface(jsStuff, "MobiAudit");
		webView.addJavascriptInterface(currentSurvey, "MobiAuditSurvey");
        webView.addJavascriptInterface(app.geo, "Geo");
        
        
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        // Applies only from Honeycomb up to but not including Jelly Bean, where the WebView is
        // forced onto a software layer.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) { //disable hardware acceleration
        	try{
        		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        webView.setFocusable(true);
        textareaLayout = new AbsoluteLayout.LayoutParams(400, 400, 0, 0);
        TrackingManager.startSession();
        webView.loadUrl("file:///android_asset/www/senchaMobi.html");
    }
    
    private void updateThemeFile(){
    	// Replaces the literal colour triple in the bundled theme.css with the theme colour's red,
    	// green and blue components and writes the result to themeUpdate.css in the app directory.
    	// For a colour with components 10, 20, 30 the inserted text is "10, 20, 30, "; the
    	// trailing comma and space keep the remaining CSS intact.
    	int themeColor = ThemeManager.getColor(); 
    	
    	try
		{
    		
			InputStream themeCSSAsset = this.getAssets().open("www/theme.css");
			String whole = IOUtils.toString(themeCSSAsset);
			String replaceWith = String.format(Locale.US, "%d, %d, %d, ", Color.red(themeColor),Color.green(themeColor),Color.blue(themeColor));
			whole = whole.replace("52, 152, 219,", replaceWith);
			
			String path = MobiAuditApplication.getAppDir()+"themeUpdate.css";
			FileHelper.write(path, whole, false);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    @Override
    protected void onResume() {
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onResume!");
    	// Resumes the active-time counter stopped in onPause.
    	currentSurvey.activeTimeStart();
    	
    	textBoxIsOpen = false;
    	// Closes any away-notice the page raised in onPause.
    	loadUrl("surveyRecordPushAlertDismissed();");
    	
        // Reverses onPause: the activity is visible again, so the heartbeat service and the static
        // reference are no longer needed.
        MobiAuditApplication.surveyActivity = null; 
        Intent heartbeat = new Intent(this, HeartBeatService.class);
        stopService(heartbeat);
    	
    	super.onResume();
        // The orientation listener runs only while session recording is enabled and is removed in
        // onPause under the same condition.
        if (MobiAuditApplication.shouldRecordSession){
        	mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_UI);
        } 

	    // A fresh wake lock is created on each resume because onPause releases it and sets the
	    // field back to null.
	    if (wakeLock == null) { 
	    	PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); 
	    	wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "WAKE LOCK!"); 
	    	if(wakeLock!=null)
	    		wakeLock.acquire(); 
	    } 
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onSensorChanged(SensorEvent event) {
    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD){
	    	try{
		    	long curTime = System.currentTimeMillis();
		    	// The timestamp is updated before the angle comparison, so even a sample that is
		    	// later discarded as unchanged starts a new 100 ms window.
		    	if (curTime-lastOrientationRecord  < 100) //every 100 millisec
					return;
		    	else 
					lastOrientationRecord = curTime;	
				
		    	
		    	 	
		    	 if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
		    		 	// Converts the rotation vector to a matrix, and jsStuff.toAxisAngle turns
		    		 	// that into an axis and angle for recording.
		    		 	SensorManager.getRotationMatrixFromVector(mRotationMatrix , event.values);
		    		 	float[] matrix = mRotationMatrix;
			    		MobiAuditJSStuff.axisAngle current = jsStuff.toAxisAngle(matrix);
		
			    		// A sample is dropped only when all four components stay within 0.05 of
			    		// the previous record; any larger change is stored as the new reference
			    		// and logged as a "P" action.
			    		if (lastAngle!=null && diffInRange(lastAngle.x, current.x, .05) && diffInRange(lastAngle.y, current.y, .05) && diffInRange(lastAngle.z, current.z, .05) && diffInRange(lastAngle.angle, current.angle, .05))
			    			return;
			           	else
			           		lastAngle  = current;
		                TrackingManager.putAction("P", getOrientationValues(current));
		    	 }
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
    	}
    	
    }

    
    private boolean diffInRange(double a, double b, double range){
    	// Compares magnitudes, not signed values: for a equal to 0.30 and b equal to -0.32 the
    	// difference is -0.02, which lies inside a range of 0.05, so the call returns true.
    	double diff = Math.abs(a) - Math.abs(b);
    	if(diff < range && diff > - range)
    		return true;
    	else
    		return false;
    		
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    
    public String getOrientationValues(MobiAuditJSStuff.axisAngle position) {
    	
		// Produces four values with four decimals separated by slashes, such as
		// "0.1000/0.2000/0.9747/1.5708", in US locale so the decimal mark is always a point.
		return String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f", position.x, position.y, position.z, position.angle);
	}
    
    @Override
    protected void onPause() {
    	// Tells the page the user left; onResume dismisses the notice again.
    	loadUrl("surveyRecordPushAlertAction('User went away.', 'User is away, using other applications.')");
    	currentSurvey.activeTimeStop();
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onPause!");
    	// Unless the survey has finished, the activity exposes itself through MobiAuditApplication
    	// and starts HeartBeatService, which onResume stops again.
    	if (!finished){
	    	MobiAuditApplication.surveyActivity = this; 
	        Intent heartbeat = new Intent(this, HeartBeatService.class);
	        startService(heartbeat);
    	}
        super.onPause();
        if(MobiAuditApplication.shouldRecordSession){
        	mSensorManager.unregisterListener(this);
        }
        // Released and nulled so onResume can acquire a new lock.
        if(wakeLock!=null && wakeLock.isHeld()){
        	wakeLock.release();
        	wakeLock=null;
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Keys must match those written in onSaveInstanceState so pending JavaScript callbacks
    	// survive the activity being recreated, for example while a camera or scanner activity is
    	// in front.
    	this.onSwipeLeftCallback = savedInstanceState.getString("survey.onSwipeLeftCallback");
    	this.onSwipeRightCallback = savedInstanceState.getString("survey.onSwipeRightCallback");
    	this.onVolumeKeyCallback = savedInstanceState.getString("survey.onVolumeKeyCallback");
    	this.datePickerCallback = savedInstanceState.getString("survey.datePickerCallback");
    	this. timePickerCallback = savedInstanceState.getString("survey.timePickerCallback");
    	this. backButtonPressedCallBack = savedInstanceState.getString("survey.backButtonPressedCallBack");
    	this.orientationChangeCallback = savedInstanceState.getString("survey.orientationChangeCallback");
    	this.textBoxCallback = savedInstanceState.getString("survey.textBoxCallback");
    	this.scanBarCodeCallback = savedInstanceState.getString("survey.scanBarCodeCallback");
    	// GetImage and GetAudio restore their own pending state from the same bundle.
    	getImage.onRestoreInstanceState(savedInstanceState);
    	getAudio.onRestoreInstanceState(savedInstanceState);
    	
        // Always call the superclass so it can restore the view hierarchy
        Log.i(TAG, "SURVEY ACTIVITY LIVE: onRestoreInstanceState!");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Every stored callback is saved so a result that comes back after recreation can still
    	// reach the page.
    	outState.putString("survey.onVolumeKeyCallback", this.onVolumeKeyCallback );
    	outState.putString("survey.onSwipeLeftCallback", this.onSwipeLeftCallback );
    	outState.putString("survey.onSwipeRightCallback", this.onSwipeRightCallback );
    	outState.putString("survey.datePickerCallback", this.datePickerCallback );
    	outState.putString("survey.timePickerCallback", this.timePickerCallback );
    	outState.putString("survey.backButtonPressedCallBack", this.backButtonPressedCallBack );
    	outState.putString("survey.orientationChangeCallback", this.orientationChangeCallback );
    	outState.putString("survey.textBoxCallback", this.textBoxCallback );
    	outState.putString("survey.scanBarCodeCallback", this.scanBarCodeCallback );
    	
    	getImage.onSaveInstanceState(outState);
    	getAudio.onSaveInstanceState(outState);
    	
    		

        // Always call the superclass so it can save the view hierarchy state
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onSaveInstanceState!");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onDestroy!");
    	// An unfinished survey asks the page to persist its data before the WebView goes away.
    	if (!finished)
    		loadUrl("saveInBackground();");
    	
		super.onDestroy();
	}
    
    
    @SuppressLint("NewApi")
	@Override
    public void onTrimMemory(int level) {
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onTrimMemory!");
    	super.onTrimMemory(level);
    }
    
    @Override
    public void onLowMemory() {
    	Log.i(TAG, "SURVEY ACTIVITY LIVE: onLowMemory!");
    	super.onLowMemory();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
    	// Lets the page react to rotation through its registered callback string.
    	loadUrl("javascript:"+this.orientationChangeCallback);
    	super.onConfigurationChanged(newConfig);
    }
    
    public void showFileChooser(String win, String fail, String qid)
    {
    	// The dialog is kept in fdialog because onClick later reads its callbacks and question id
    	// after the user picks image or audio.
    	fdialog = new FileChooserDialog();
    	fdialog.setFileChooserDialog(this, this, qid, win, fail);
    	fdialog.show(getSupportFragmentManager(), "FileChooser");
    }
    
    public void showDatePicker(String callback, int year, int month, int day)
    {
    	this.datePickerCallback = callback;
    	DialogDatePicker datePicker = new DialogDatePicker();
        // The extra button handler sends 888888 in the first slot; onDateSet sends the real values
        // and onCancel sends 999999, so the page can tell the three outcomes apart.
        datePicker.setStuff(this,this, new DialogInterface.OnClickListener() {         
      
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.w(TAG,"Cleat!");
                // Date is checked first here because this handler belongs to the date dialog;
                // whichever callback fires is cleared so it cannot run twice.
                if (datePickerCallback!=null){
                	loadUrl(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
                	datePickerCallback=null;
                }else if (timePickerCallback!=null){
                	loadUrl(String.format(Locale.US, timePickerCallback, 888888, 0));
                	timePickerCallback=null;
                }
            }
        }, year, month, day);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }
    
    public void showTimePicker(String callback, int hour, int minute)
    {
    	this.timePickerCallback = callback;
    	DialogTimePicker picker= new DialogTimePicker();
        picker.setStuff(this, this, new DialogInterface.OnClickListener() {         
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.w(TAG,"Cleat!");
                // The mirror of the date dialog's handler, checking the time callback first.
                if (timePickerCallback!=null){
                	loadUrl(String.format(Locale.US, timePickerCallback, 888888, 0));
                	timePickerCallback=null;
                }else if (datePickerCallback!=null){
                	loadUrl(String.format(Locale.US, datePickerCallback, 888888, 0, 0));
                	datePickerCallback=null;
                }
            }
        }, hour, minute);
        picker.show(getSupportFragmentManager(), "timePicker");
    }
    
    @Override
    public void  onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){
    	if (datePickerCallback!=null){
    		// DatePicker reports months from 0, so the page receives 0 for January.
    		loadUrl(String.format(Locale.US, datePickerCallback, year, monthOfYear, dayOfMonth));
    		datePickerCallback=null;
    	}
    }
    
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute){
    	if (timePickerCallback!=null){
    		// With a callback of "setTime(%d,%d)" and a pick of 14:05, the page runs
    		// setTime(14,5).
    		loadUrl(String.format(Locale.US, timePickerCallback, hourOfDay, minute));
    		timePickerCallback=null;
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result is first offered to the IntentIntegrator parser, so a scan started by
        // scanBarCode is handled here whatever the other checks below do.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
        	 String contents = scanResult.getContents();
        	 String format = scanResult.getFormatName();
        	 Log.i(TAG, "BARCODE: "+contents+" FORMAT: "+format);
        	 // Only non-empty scan text is escaped for JavaScript and placed into the page's
        	 // callback.
        	 if (contents != null && !contents.equals(""))
        		 loadUrl(String.format(Locale.US, this.scanBarCodeCallback, StringHelper.javascriptEscape(contents)));
        }
        // Closes any page alert left open while the child activity was in front.
        loadUrl("surveyRecordPushAlertDismiss('')");
        // The following request-code checks are independent ifs, not else-if, so each result is
        // matched against all of them.
        if (requestCode == MobiAuditApplication.REQUEST_CODE_GETAUDIO){ // audio recording
        	if (resultCode != RESULT_OK){
        		getAudio.audioFail("Result NOT OK");
        	}
			// Re-attaches the helper to this instance, since after recreation it may still point
			// to the previous activity.
			if (getAudio.activity!=this) // again, reseting it back just in case.
				 getAudio.activity = this;
			  
			getAudio.returnFromActivity(resultCode, intent);
        	
        }
        if (requestCode == MobiAuditApplication.REQUIEST_CODE_GETIMAGE){ // image capture
        	if (getImage.activity!=this) // reseting it back just in case. 
				  getImage.activity=this;
        	getImage.returnFromActivity(resultCode, intent);
		
        }
        if (requestCode == MobiAuditApplication.REQUIEST_CODE_TEXTBOXACTIVITY){ // text input
        	if (intent.getAction().equals(MobiAuditApplication.RESULT_ACTION) && textBoxCallback!=null){
        		 String returnValue = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_VALUE);
        		 commentReturnValue = returnValue;
        		 // The typed text is kept in commentReturnValue and the quoted placeholder is
        		 // swapped for a MobiAudit.getCommentReturnValue() call, so the text is not pasted
        		 // into the script source itself.
        		 textBoxCallback = textBoxCallback.replace("'%s'", "MobiAudit.getCommentReturnValue()");
        		 
        		 loadUrl(textBoxCallback);
        		 // Cleared so a later result cannot fire the same callback again.
        		 textBoxCallback=null;
        	}
        }
        if (requestCode == MobiAuditApplication.REQUIEST_CODE_SCANBARCODE){ // full barcode scanner
        	if (resultCode == RESULT_OK) {
        	    // The full scanner returns its result as SCAN_RESULT and SCAN_RESULT_FORMAT
        	    // extras; only the contents, escaped for JavaScript, reach the page.
        	    String contents = intent.getStringExtra("SCAN_RESULT");
        	    String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
        	    Log.i(TAG, "BARCODE: "+contents+" FORMAT: "+format);
        	    loadUrl(String.format(Locale.US, this.scanBarCodeCallback, StringHelper.javascriptEscape(contents)));
        	}
        }
        super.onActivityResult(requestCode, resultCode, intent);	
    }

    @Override
	public void onLocationChanged(Location loc) {
    	// Character code 31, the ASCII unit separator, divides latitude, longitude and accuracy
    	// inside the single "l" action string.
    	char c = 31;
    	TrackingManager.putAction("l", ""+loc.getLatitude()+c+loc.getLongitude()+c+loc.getAccuracy());
		
	}
    
    @SuppressLint("NewApi")
    public void loadUrl(final String s) {
    	// Null scripts are ignored, so unset callbacks can be passed straight in. From KitKat the
    	// script is evaluated directly; on older versions it is loaded as a javascript: URL.
    	if(s!= null){
	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	    		webView.evaluateJavascript(s, null);    		
	    	}else{
	    		webView.loadUrl("javascript:"+s); 
	    	}
    	}
    }
    
    

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public int maxScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width;
		int height;
		
		Point size = new Point();
		// Display.getSize is used where it exists; older platforms raise NoSuchMethodError and
		// fall back to the separate width and height getters.
		try {
			display.getSize(size);
			width = size.x;
			height = size.y;
		} catch (NoSuchMethodError e) {
			width = display.getWidth();// deprecated
			height = display.getHeight();// deprecated
		}
		// Returns the longer side, so a 720 by 1280 screen gives 1280 in either orientation;
		// onClick uses this as the requested image width.
		return Math.max(width, height);
	}

	@Override
	public void onBackPressed() {
		// When the page has registered a handler, Back is passed to it and the activity stays
		// open; otherwise the default behavior applies.
		if (backButtonPressedCallBack!=null){
			loadUrl(backButtonPressedCallBack);
		}else{
			super.onBackPressed();
		}
	
	} 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
	    {
	    	Log.i(TAG, "User pressed volume up/down button");
	    	// Volume keys are consumed only while a callback is set. That string goes straight to
	    	// WebView.loadUrl, not through loadUrl, so it is loaded as a URL exactly as given.
	    	if(!onVolumeKeyCallback.equals("")){
	    		webView.loadUrl(onVolumeKeyCallback);
	    		return true;
	    	}else{
	    		return super.onKeyDown(keyCode, event);
	    	}
		    
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
		 
	    
	    
	}
	
	public void hideSoftKeyboard() {
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    // Uses the WebView's window token, so the keyboard opened for a page field is hidden.
	    inputMethodManager.hideSoftInputFromWindow(webView.getApplicationWindowToken(), 0);
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling a picker closes any page alert and then reports 999999 through whichever
		// picker callback is pending, clearing it afterwards.
		loadUrl("surveyRecordPushAlertDismiss('')");
    	Log.w(TAG,"canceled!");
		if (datePickerCallback!=null){
        	//assume this is a cancel action. 
        	loadUrl(String.format(Locale.US, datePickerCallback, 999999, 0, 0));
        	datePickerCallback=null;
        }else if (timePickerCallback!=null){
        	//assume this is a cancel action. 
        	loadUrl(String.format(Locale.US, timePickerCallback, 999999, 0));
        	timePickerCallback=null;
        }
		
	}
	public void scanBarCode(String callBack) {
		// The callback must have one %s slot; onActivityResult fills it with the escaped scan
		// text.
		this.scanBarCodeCallback = callBack;
		IntentIntegrator scanner = new IntentIntegrator(this);
		scanner.setButtonNoByID(R.string.button_no);
		scanner.setButtonYesByID(R.string.button_yes);
		scanner.setMessageByID(R.string.barcode_install_message);
		scanner.setTitleByID(R.string.barcode_install_title);
		// Scans for every supported code type; if no scanner app is installed, IntentIntegrator
		// shows the install prompt configured with the strings above.
		scanner.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
		
	}
	@Override
	public void onClick(View v) {
		 // Handles taps in the file chooser opened by showFileChooser, so fdialog must already be
		 // set; the dialog is dismissed first and its success and fail callbacks and question id
		 // are passed to the chosen helper.
		 switch(v.getId()) {
		 	case R.id.imageLayout:
			  Log.i(TAG, "Looser tapped the image icon"); 
			  fdialog.dismiss();
			  int reqWidth = this.maxScreenSize();
			  // Images are requested at most the longer screen side wide and at most the
			  // application's maximum image height tall.
			  int reqHeight = MobiAuditApplication.maxImageHeight;
			  getImage.openImageIntent(fdialog.getCallbackWin(), fdialog.getCallbackFail(), fdialog.getQid(), reqWidth, reqHeight);
			  break;
		 	case R.id.audioLayout:
		 		Log.i(TAG, "Looser tapped the audio icon");
		 		fdialog.dismiss();
				getAudio.openAudioIntent(fdialog.getCallbackWin(), fdialog.getCallbackFail(), fdialog.getQid());
		 		break;
		  }	
		
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		// WebView calls must run on the UI thread, so the playback-finished notice is posted there
		// before calling the page's playComplete.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:playComplete();");
			}
		});
		
	}
    
    
    
}
