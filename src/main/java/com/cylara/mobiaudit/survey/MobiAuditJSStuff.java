/*
 * Bridges a survey page running in a WebView to the native app: each @JavascriptInterface method
 * is called from script and reads or writes fields of the hosting SurveyActivity, the InboxManager
 * and AttachmentImageManager singletons, or files through FilesManager. Script calls arrive on a
 * WebView background thread, so anything that touches views is posted with runOnUiThread. Survey
 * and prototype XML are handed over in chunks through shared stream fields. The first getSurveyXML
 * or getProtoXML call opens the file and returns the first chunk. The script then alternates
 * getXMLHasMoreInStream with the same getter until it returns false, which closes the stream and
 * resets the state. Callback names from script are stored on the activity, which invokes them
 * later.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.audio.AudioPlayer;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.GeoLocation;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.InboxFile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.FilesManager;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ThemeManager;
import com.cylara.mobiaudit.model.TrackingManager;
import com.cylara.mobiaudit.sync.SyncAsync;
import com.cylara.mobiaudit.util.StringHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

public class MobiAuditJSStuff
{
	private SurveyActivity surveyActivity;
	
	/**
	 * One player per bridge, bound to the activity; playAudio, stopAudio and finish all act on
	 * this same instance.
	 */
	private AudioPlayer audioPlayer = null;

	private static final String TAG = MobiAuditJSStuff.class.getName();
	
	public MobiAuditJSStuff(SurveyActivity surveyActivity)
	{
		this.surveyActivity = surveyActivity;
		audioPlayer = new AudioPlayer(surveyActivity);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(surveyActivity);
		
	}
	SharedPreferences sharedPreferences;
	@JavascriptInterface
	public void hideLoadingDialog()
	{
		// The try also absorbs the NullPointerException raised when showLoadingDialog has never
		// run and loadingDialog is still null.
		surveyActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try {
					
					surveyActivity.loadingDialog.dismiss();
					surveyActivity.loadingDialog.hide();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	@JavascriptInterface
	public void setSubmitAllAfterSync(boolean shouldSync)
	{
		// Both values are static on the application class, so they outlive this activity instance;
		// the survey id records which survey set the flag.
		MobiAuditApplication.submitAllAfterSync = shouldSync;
		MobiAuditApplication.submitAllAfterSyncSurveyId = surveyActivity.surveyId;
	}
	
	@JavascriptInterface
	public void showLoadingDialog(final String title)
	{ 
		surveyActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Creates a non-cancelable, indeterminate dialog with an empty title and stores it
				// on the activity, where hideLoadingDialog and finish look for it.
				surveyActivity.loadingDialog = ProgressDialog.show(surveyActivity, "", title, true);
				surveyActivity.loadingDialog.setCancelable(false);
				surveyActivity.loadingDialog.show();
			}
		});
	}

	
	@JavascriptInterface
	public int getSDKInt()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	@JavascriptInterface
	public String getInboxJSON() 
	{
		// Builds a trimmed inbox holding only the current survey and the inbox details, wraps it
		// with all of the profile's geo locations, and serializes the result with Gson.
		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInboxByProfile(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);
		
		InboxFile ifile = new InboxFile();
		Inbox newinbox = new Inbox();         

		ifile.setGeoLocations(inboxManager.getGeoLocationsByProfile(surveyActivity.profileId));

		newinbox.setInboxDetails(inbox.getInboxDetails());
		newinbox.surveys.add(survey);

		ifile.setInboxJSONLocal(newinbox);

		Gson gson = new Gson();
		return gson.toJson(ifile);
	}

	@JavascriptInterface
	public String getSurveyId() 
	{
		return surveyActivity.surveyId;
	}

	@JavascriptInterface
	public String getProfileId() 
	{
		return surveyActivity.profileId;
	}

	@JavascriptInterface
	public String getProtoId() 
	{
		return surveyActivity.protoId;
	}

	/**
	 * State shared by getSurveyXML, getProtoXML and getXMLHasMoreInStream. A reads value of zero
	 * means no stream is open; any other value counts the chunks read so far. countRead is the
	 * number of valid chars in buf.
	 */
	private FileReader XMLStream;
	private char[] buf;
	private int reads = 0;
	/**
	 * Each chunk holds at most 524288 chars, and one char array of this size is allocated per
	 * opened stream.
	 */
	public static final int BUFFER_SIZE = 512 * 1024;
	int countRead;

	@JavascriptInterface
	public String getSurveyXML() 
	{
		// Only the first call opens the file; later calls return whatever getXMLHasMoreInStream
		// last read into buf. When each read fills the buffer, a 1,200,000-char file arrives as
		// 524288, 524288 and 151424 chars, and the third getXMLHasMoreInStream call returns false.
		if (reads == 0) 
		{
			XMLStream = FilesManager.readSurveyXMLAsStream(getProfileId(), getSurveyId());
			buf = new char[BUFFER_SIZE];

			try 
			{
				countRead = Math.max(XMLStream.read(buf), 0); // an empty file reads -1
				// The zero char goes just past the data, and the String below is cut at countRead,
				// so it never appears in the result.
				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			reads++;
		}

		String result = new String(buf, 0, countRead);

		// A chunk shorter than the buffer is taken as the final one; this only logs and does not
		// change the return value.
		if (countRead < BUFFER_SIZE) 
		{
			Log.i(TAG, "last peace");
		}

		return result;
	}

	@JavascriptInterface
	public String getProtoXML() 
	{
		if (reads == 0) 
		{
			// Same protocol as getSurveyXML and the same fields, so a proto read and a survey read
			// cannot be in progress at once. Whichever getter is called while reads is zero
			// decides which file is opened.
			XMLStream = FilesManager.readProtoXMLAsStream(getProfileId(), getProtoId());
			buf = new char[BUFFER_SIZE];

			try 
			{
				countRead = Math.max(XMLStream.read(buf), 0); // an empty file reads -1
				if (countRead < BUFFER_SIZE)
					buf[countRead] = 0;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}

			reads++;
		}

		String result = new String(buf, 0, countRead);

		if (countRead < BUFFER_SIZE) 
		{
			Log.i(TAG, "last peace");
			
		}
		return result;
	}

	@JavascriptInterface
	public boolean getXMLHasMoreInStream() 
	{
		// With no open stream it reports false without reading.
		if (XMLStream != null) 
		{
			try {
				
				// read returns -1 at end of file, which fails the check below and falls through to
				// close the stream.
				countRead = XMLStream.read(buf);
				if (countRead > 0) 
				{
					if (countRead < BUFFER_SIZE)
						buf[countRead] = 0;
					reads++;

					// True means buf now holds a new chunk, which the next getter call returns.
					return true;
				}
				
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			return false;
		}
		// Reached at end of file, on a zero-length read or after an IOException. Resetting reads
		// to zero makes the next getter call reopen the file from the start.
		try 
		{
			XMLStream.close();
			XMLStream = null;
			reads = 0;
			buf = null;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		return false;
	}

	@JavascriptInterface
	public String getGeoLocationsJSON() {
		InboxManager inboxManager = InboxManager.getInstance();

		ArrayList<GeoLocation> geoLocations = inboxManager
				.getGeoLocationsByProfileSurvey(getProfileId(), getSurveyId());

		Gson gson = new Gson();
		return gson.toJson(geoLocations);
	}

	@JavascriptInterface
	public String getCommentReturnValue() {
		return surveyActivity.commentReturnValue;
	}

	@JavascriptInterface
	public void setSurveyXML(String data) {

		InboxManager inboxManager = InboxManager.getInstance();
		Inbox inbox = inboxManager.getInboxByProfile(surveyActivity.profileId);
		Survey survey = inbox.getSurveyById(surveyActivity.surveyId);

		// Persists the XML string from the script for this profile and survey through
		// FilesManager.
		FilesManager.writeSurveyXML(getProfileId(), getSurveyId(), data);
	}

	@JavascriptInterface
	public void setWarningsCount(String number) {
		try {
			// A non-numeric string throws NumberFormatException, which is caught and logged, so
			// the warnings count stays unchanged.
			surveyActivity.currentSurvey.setWarnings(Integer.parseInt(number));
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void restoreSurvey() {
		InboxManager inboxManger = InboxManager.getInstance();
		Inbox profileInbox = inboxManger.getInboxByProfile(surveyActivity.profileId);

		Survey survey = profileInbox.getSurveyById(surveyActivity.surveyId);
		// This is a reference comparison. If the inbox holds a different Survey object than the
		// one the activity edits, the activity's object takes its slot at the same index.
		if (surveyActivity.currentSurvey != survey) {
			profileInbox.surveys.set(profileInbox.surveys.indexOf(survey),
					surveyActivity.currentSurvey);

			Log.w(TAG, "restoreSurvey(): BLACK MAGIC has been cast!");
		}
	}
	
	@JavascriptInterface
	public void setGeoLocations(String geoLocations) {
		try 
		{
			Gson gson = new Gson();
			// The anonymous TypeToken subclass captures the generic type ArrayList<GeoLocation>,
			// which Gson needs to build typed elements.
			Type type = new TypeToken<ArrayList<GeoLocation>>() {
			}.getType();
			ArrayList<GeoLocation> data = gson.fromJson(geoLocations, type);

			InboxManager inboxManager = InboxManager.getInstance();
			inboxManager.setGeoLocations(getProfileId(), getSurveyId(), data);
		} 
		catch (Exception e) {
			e.printStackTrace();
			// On malformed JSON the raw input is logged, and InboxManager is not called.
			Log.e(TAG, geoLocations);
		}
	}

	@JavascriptInterface
	public void saveInbox() {
		
		// Both survey timers are stopped before the profile's inbox is written.
		surveyActivity.currentSurvey.activeTimeStop();
		surveyActivity.currentSurvey.totalTimeStop();
		
		InboxManager inboxManager = InboxManager.getInstance();

		inboxManager.save(getProfileId());
	}

	@JavascriptInterface
	public void finish() {
		try 
		{
			// SyncAsync's surveyIdSkip is reset to null before the activity closes.
			SyncAsync.getInstance().surveyIdSkip = null; 
			
			surveyActivity.runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
				if (surveyActivity.loadingDialog != null)
				{
						surveyActivity.loadingDialog.dismiss();
						surveyActivity.loadingDialog.hide();
				}
		
				surveyActivity.finished = true;
				
				surveyActivity.finish();
				}
			});

			// Runs on the calling bridge thread, so audio may stop before the posted Runnable
			// closes the activity.
			audioPlayer.stopPlaying();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void decline() {
		// Sets only the result; the activity stays open until finish is called.
		Intent extras = new Intent();
		extras.putExtra(MobiAuditApplication.EXTRAKEY_SURVEY_ID, surveyActivity.surveyId);
		extras.putExtra(MobiAuditApplication.EXTRAKEY_PROFILE_ID, surveyActivity.profileId);
		surveyActivity.setResult(MobiAuditApplication.RESULT_CODE_DECLINE_SURVEY, extras);
	}

	@JavascriptInterface
	public void showDatePicker(final String callback){
		// Defaults the picker to today. Calendar.MONTH is zero-based (January is 0) and is passed
		// through unchanged.
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		
		showDatePicker(callback, year, month, day);
	}
	
	@JavascriptInterface
	public void showDatePicker(final String callback, final int year, final int month, final int day){
		
		surveyActivity.showDatePicker(callback, year, month, day);
	}
	
	@JavascriptInterface
	public void showTimePicker(final String callback){
		// Defaults to the current time, with the hour in 24-hour form (0 to 23).
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		showTimePicker(callback, hour, minute);
	}
	
	@JavascriptInterface
	public void showTimePicker(final String callback, final int hour, final int minute){
		surveyActivity.showTimePicker(callback, hour, minute);
	}

	/**
	 * Both modes are constants and do not depend on the survey.
	 */
	@JavascriptInterface
	public String getSurveyDisplayMode() {
		return "section";
	}

	@JavascriptInterface
	public String getSurveyNavigationMode() {
		return "swipes";
	}

	@JavascriptInterface
	public void playAudio(String id){
		// The attachment map is reloaded on every call. The id must be a key in it, and the file
		// path is external storage + "/" + app dir + the stored filename.
		HashMap<String, AttachmentImage> images = AttachmentImageManager.getInstance().load(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage attachment = images.get(id);
		audioPlayer.setSource(Environment.getExternalStorageDirectory() + "/" + MobiAuditApplication.getAppDir() + attachment.getFilename());
		audioPlayer.startPlaying();
	}

	@JavascriptInterface
	public void stopAudio(){
		audioPlayer.stopPlaying();
	}

	@JavascriptInterface
	public void captureAudio(final String getAudioCallBackWin, String getAudioCallBackFail, final String questionId){
	}
	
	@JavascriptInterface
	public String getAudioMeta(String id){
		return surveyActivity.getAudio.getMeta(id);
	}
	
	@JavascriptInterface
	public String getAttachmentKeysJSON(){
		// An exception during loading leaves the empty string as the result.
		String s = ""; 
		try
		{
			s = AttachmentImageManager.getInstance().loadJSON(surveyActivity.profileId, surveyActivity.surveyId);
			Log.i(TAG, "SAK: " + s);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return s;
	}

	@JavascriptInterface
	public void setAttachmentKeysJSON(String data){
		AttachmentImageManager.getInstance().saveJSON(surveyActivity.profileId, surveyActivity.surveyId, data);
	}

	@JavascriptInterface
	public void captureImage(final String getImageCallBackWin, String getImageCallBackFail, final String questionId){
		surveyActivity.showFileChooser(getImageCallBackWin, getImageCallBackFail, questionId);
	}

	@JavascriptInterface
	public String getImageThumb(String imageId){
	
		String data = AttachmentImageManager.getInstance().getImageThumbPath(surveyActivity.profileId, surveyActivity.surveyId, imageId);
		Log.i(TAG, "SAK: req " + imageId);
		return data;
	}

	@JavascriptInterface
	public String getThemeCss(){
		// The path is relative to external storage and joined to it below.
		String filePath = MobiAuditApplication.getAppDir() + "themeUpdate.css";
		
		File css = new File(Environment.getExternalStorageDirectory(), filePath);
		
		// random query string keeps the WebView from caching the stylesheet
		return MobiAuditApplication.CONTENT_PROVIDER_URL + css.getPath() + "?" + UUID.randomUUID().toString();
	}

	@JavascriptInterface
	public void setBackButtonPressedCallback(final String callback){
		surveyActivity.backButtonPressedCallBack = callback;
	}

	@JavascriptInterface
	public void setOrientationChangeCallback(final String callback){
		surveyActivity.orientationChangeCallback = callback;
	}

	@JavascriptInterface
	public void setOnSwipeLeftCallback(final String callback){
		surveyActivity.onSwipeLeftCallback = callback;

		surveyActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The callback is escaped so it can sit inside a double-quoted script literal, and
				// unescape restores the original text in the page's swipes object.
				surveyActivity.loadUrl("swipes.onSwipeLeft=unescape(\"" + StringHelper.javascriptEscape(callback) + "\")");
			}
		});
	}

	@JavascriptInterface
	public void setOnSwipeRightCallback(final String callback){
		surveyActivity.onSwipeRightCallback = callback;

		surveyActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				surveyActivity.loadUrl("swipes.onSwipeRight=unescape(\"" + StringHelper.javascriptEscape(callback) + "\")");
			}
		});
	}

	@JavascriptInterface
	public void setOnVolumeKeyCallback(final String callback){
		surveyActivity.onVolumeKeyCallback = callback;
	}

	@JavascriptInterface
	public void clearOnVolumeKeyCallback(){
		// Clearing stores an empty string rather than null.
		surveyActivity.onVolumeKeyCallback = "";
	}

	@JavascriptInterface
	public void hideSoftKeyboard(){
		surveyActivity.hideSoftKeyboard();
	}

	@JavascriptInterface
	public void deleteImage(String imageId){
		AttachmentImageManager attMan = AttachmentImageManager.getInstance();
		HashMap<String, AttachmentImage> images = attMan.load(surveyActivity.profileId, surveyActivity.surveyId);
		AttachmentImage image = images.get(imageId);
		// This is a soft delete: the entry is flagged and the map is saved. hasAttachments then
		// becomes true only if any entry is still undeleted. With two images, deleting one leaves
		// it true; deleting the second makes it false.
		image.setDeleted(true);
		attMan.save(surveyActivity.profileId, surveyActivity.surveyId, images);

		boolean hasAttachments = false;
		for (String key : images.keySet()) {
			if(images.get(key).isDeleted() == false)
			{
				hasAttachments = true;
				break;
			}
		}
		surveyActivity.currentSurvey.setHasAttachments(hasAttachments);
	}

    @JavascriptInterface
    public void textBoxAt(int width, int height, int x, int y,
                          String text, String question, String questionComment, int ruleType, final String callback) {

		// Forwards to textBoxAtC with a click position of 0, 0.
		textBoxAtC(width, height, x, y, 0, 0, text, question, questionComment, ruleType, callback);
	}

	@JavascriptInterface
	public void scanBarcode(final String scanBarCodeCallback){
		try
		{
			surveyActivity.scanBarCode(scanBarCodeCallback);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    @JavascriptInterface
    public void textBoxAtC(int width, int height, int x, int y, int clickX, int clickY,
    					   String text, String question, String questionComment, int ruleType, final String callback) {

		surveyActivity.runOnUiThread(new Runnable()
		{
			@SuppressLint("NewApi")
			@Override
			public void run() 
			{
				try 
				{
					// While a text box is open, further calls are dropped, and their callback is
					// not stored.
					if(surveyActivity.textBoxIsOpen == false) 
					{
						surveyActivity.textBoxIsOpen = true;
						surveyActivity.textBoxCallback = callback;

						Intent intent = new Intent(surveyActivity, TextBoxActivity.class);
						intent.putExtra(MobiAuditApplication.EXTRAKEY_VALUE, text);
						intent.putExtra(MobiAuditApplication.EXTRAKEY_TITLE, question );
						intent.putExtra(MobiAuditApplication.EXTRAKEY_RULETYPE, ruleType );
						intent.putExtra(MobiAuditApplication.EXTRAKEY_TITLE_SUB, questionComment );

						// The entered text comes back to the activity's onActivityResult under
						// this request code.
						surveyActivity.startActivityForResult(intent, MobiAuditApplication.REQUIEST_CODE_TEXTBOXACTIVITY);
						
				    }
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
    }

    @JavascriptInterface
	public String getTheme()
	{
		return ThemeManager.getTheme();
    	
    }

    @JavascriptInterface
	public String getStringFromRes(String name)
	{
		String s = "";
		try
		{
			// Looks up the generated R.string field by name through reflection; an unknown name
			// throws and yields "".
			int resId = R.string.class.getField(name).getInt(null);
			s =  surveyActivity.getString(resId);
		}
		catch (Exception e)
		{
			s =  "";
		}

		return s;
	}
    
    @JavascriptInterface
    public void saveSessionData()
    {
    	try
    	{
    		TrackingManager.appendSessionData(surveyActivity.profileId, surveyActivity.surveyId);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    @JavascriptInterface
    public void putSessionAction(String actionType, String action)
    {
    	TrackingManager.putAction(actionType, action);
    }

	/**
	 * Converts a 3x3 rotation matrix, passed as 9 floats in row-major order, to an angle in
	 * radians and an axis. A symmetric matrix can only be a 0 or 180 degree rotation and is
	 * handled first. For a 90 degree turn about z, mat is {0,-1,0, 1,0,0, 0,0,1}: s = 2, the angle
	 * is acos(0) = pi/2 and the axis is (0, 0, 1).
	 */
	public axisAngle toAxisAngle(float[] mat)
    {
		float[][] m = new float[3][3];
		for (int i=0; i<9; i++)
		{
			m[i/3][i%3] = mat[i];
		}
    	
		double angle, x, y, z; // variables for result
		double epsilon = 0.01; // margin to allow for rounding error in calculating angles
		double epsilon2 = 0.1; // margin to distinguish between 0 and 180 degrees
		// for zero angle, otherwise axis unspecified
		if ((Math.abs(m[0][1]-m[1][0])< epsilon)
		   && (Math.abs(m[0][2]-m[2][0])< epsilon)
		   && (Math.abs(m[1][2]-m[2][1])< epsilon))
		{
			// singularity found
			// first check for identity matrix which must have 0 angle
			if ((Math.abs(m[0][1]+m[1][0])< epsilon2)&&(Math.abs(m[0][2]+m[2][0])< epsilon2)&&(Math.abs(m[1][2]+m[2][1])< epsilon2)&&(Math.abs(m[0][0]+m[1][1]+m[2][2]-3)< epsilon2))
			{
				// An identity matrix has angle 0, and the axis is then arbitrary.
				return new axisAngle(0.0, 1.0, 0.0, 0.0);
			}
			// otherwise this is a 180 degree rotation
			angle = Math.PI;
			// For a 180 degree turn the diagonal holds the squared axis components. The largest
			// one is chosen as the divisor so the others are not divided by a near-zero value. For
			// a 180 degree turn about y the diagonal is -1, 1, -1, so yy = 1 and the axis is (0,
			// 1, 0).
			double xx = (m[0][0]+1)/2;
			double yy = (m[1][1]+1)/2;
			double zz = (m[2][2]+1)/2;
			double xy = (m[0][1]+m[1][0])/4;
			double xz = (m[0][2]+m[2][0])/4;
			double yz = (m[1][2]+m[2][1])/4;
			if ((xx > yy) && (xx > zz))
			{
				if (xx < epsilon)
				{
					x=0; y=0.7071; z=0.7071;
				}
				else
				{
					x=Math.sqrt(xx); y=xy/x; z=xz/x;
				}
			}
			else if (yy > zz)
			{
				if (yy < epsilon) {
					x=0.7071; y=0; z=0.7071;
				}
				else {
					y=Math.sqrt(yy); x=xy/y; z=yz/y;
				}
			}
			else
			{
				if (zz < epsilon)
				{
					x=0.7071; y=0.7071; z=0;
				}
				else
				{
					z=Math.sqrt(zz); x=xz/z; y=yz/z;
				}
			}
			return new axisAngle(angle, x, y, z);
		}
		// as we have reached here there are no singularities so we can handle normally
		double s = Math.sqrt((m[2][1] - m[1][2])*(m[2][1] - m[1][2])+ (m[0][2] - m[2][0])*(m[0][2] - m[2][0])+ (m[1][0] - m[0][1])*(m[1][0] - m[0][1])); // used to normalise
		if (Math.abs(s) < 0.001) s=1;
		// prevent divide by zero, should not happen if matrix is orthogonal and should be caught by singularity test above
		angle = Math.acos(( m[0][0] + m[1][1] + m[2][2] - 1)/2);
		x = (m[2][1] - m[1][2])/s;
		y = (m[0][2] - m[2][0])/s;
		z = (m[1][0] - m[0][1])/s;
		return new axisAngle(angle, x, y, z);
	}

    /**
     * Holds the result of toAxisAngle: the angle in radians and the axis components x, y, z.
     */
    class axisAngle
	{
		public axisAngle(double angle, double x, double y, double z)
		{
			this.angle = angle;
			this.x = x;
			this.y = y;
			this.z = z;
		}

		double x;
		double y;
		double z;
		double angle;
	}

	/**
	 * Formats numbers with at most two decimal places.
	 */
	DecimalFormat df = new DecimalFormat("#.##");

}
