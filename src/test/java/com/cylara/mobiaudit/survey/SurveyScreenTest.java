/*
 * Drives SurveyActivity through its JavaScript bridge, MobiAuditJSStuff, as the survey page would.
 * The tests check the files it writes, the scripts it runs back in the page, and how it handles
 * results from the camera, recorder, scanner, text box and pickers. open() must run first: it sets
 * the profile, screen, survey and page fields that the helpers use. recreate() replaces survey and
 * page after the system rebuilds the activity. RecordingWebView keeps every evaluated script, so
 * tests can check order and absence, not only the last script.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.cylara.mobiaudit.AppDriver;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.FilesManager;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.sync.SyncAsync;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.LocalFileProvider;
import com.ixravan.IRCount.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow applies to every WebView created in these tests, the survey page's included.
 */
@Config(shadows = SurveyScreenTest.RecordingWebView.class)
public class SurveyScreenTest extends WithApp {

	/** Keeps every script that the app runs in the page, not only the last. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * The list is static and is never emptied between tests. Tests that assert on its exact
		 * contents or on an absence clear it first.
		 */
		static final List<String> scripts = new ArrayList<String>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Calling super keeps the base shadow's last-evaluated script, which lastScript reads.
			super.evaluateJavascript(script, callback);
		}
	}

	private Profile profile;
	private ActivityController<SurveyActivity> screen;
	private SurveyActivity survey;
	private MobiAuditJSStuff page;

	/** The inbox row tapped, and the survey screen that it starts. */
	private void open(String surveyId) throws Exception {
		// the device's media store, which takes the camera's file for the photo
		Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
		profile = app.signIn("auditor", "secret");
		app.clickRow(app.rowOf(surveyId));
		// The inbox row click only starts an intent. Setup then takes the activity through create,
		// start and resume.
		screen = Robolectric.buildActivity(SurveyActivity.class, shadowOf(app.activity).getNextStartedActivity()).setup();
		survey = screen.get();
		page = (MobiAuditJSStuff) shadowOf(survey.webView).getJavascriptInterface("MobiAudit");
	}

	private String lastScript() {
		// Idling first lets scripts the screen has posted to the main looper run before the last
		// one is read.
		app.idle();
		return shadowOf(survey.webView).getLastEvaluatedJavascript();
	}

	/** The activity this screen started, answered. */
	private void answer(int resultCode, Intent data) {
		// getNextStartedActivity removes the intent it returns, so each answer pairs with one
		// started activity.
		shadowOf(survey).receiveResult(shadowOf(survey).getNextStartedActivity(), resultCode, data);
		app.idle();
	}

	@Test
	public void openFillSaveAndFinish() throws Exception {
		open("1001");
		assertTrue(page.getProtoXML().contains("Was the store clean?"));
		// The survey XML is read as a stream: getXMLHasMoreInStream comes between reads. An empty
		// saved file yields "" and no more data.
		page.getXMLHasMoreInStream();
		assertTrue(page.getSurveyXML().contains("<Answer q=\"Q1\">Yes</Answer>"));
		page.getXMLHasMoreInStream();
		assertTrue(page.getInboxJSON().contains("1001"));
		String saved = FilesManager.readSurveyXML(profile.getId(), "1001");
		FileHelper.write(MobiAuditApplication.getAppDir() + profile.getId() + "/Surveys/1001.txt", "", false);
		assertEquals("", page.getSurveyXML());
		assertFalse(page.getXMLHasMoreInStream());
		// The saved XML is written back so the save step below works on the real survey again.
		FileHelper.write(MobiAuditApplication.getAppDir() + profile.getId() + "/Surveys/1001.txt", saved, false);

		// what the page's save does
		page.setSurveyXML("<SurveyInstance id=\"1001\"><Answer q=\"Q1\">Très bien</Answer></SurveyInstance>");
		// The parsed form is the URL-encoded answer: "%C3%A8" is the UTF-8 for "è" and "+" is the
		// space. saveInbox writes both the XML and the profile's saved flag.
		survey.currentSurvey.setParsedXML("&Q1=Tr%C3%A8s+bien");
		survey.currentSurvey.setSaved(true);
		page.saveInbox();
		assertTrue(FilesManager.readSurveyXML(profile.getId(), "1001").contains("Très bien"));
		assertTrue(FilesManager.readProfileFile(profile.getId()).contains("\"saved\":true"));

		// The marker "x" shows that finish clears surveyIdSkip.
		SyncAsync.getInstance().surveyIdSkip = "x";
		page.finish();
		app.idle();
		assertTrue(survey.isFinishing());
		assertNull(SyncAsync.getInstance().surveyIdSkip);
	}

	@Test
	public void surveyBeingSyncedDoesNotOpen() throws Exception {
		app.signIn("auditor", "secret");
		// While this survey's key is set as syncing, tapping its row starts no activity.
		SyncAsync.getInstance().surveyIdSyncing = app.survey("1001").getKey();
		app.clickRow(app.rowOf("1001"));
		assertNull(shadowOf(app.activity).getNextStartedActivity());
	}

	/** The page's attach call, then a row of the file chooser. */
	private void attach(int row) {
		// The success template gets the attachment id and its type ("image" or "audio"). The
		// failure template gets a reason. Q3 is the question the attachment belongs to.
		page.captureImage("win('%s','%s')", "fail('%s')", "Q3");
		app.idle();
		// The chooser dialog's row is found by its layout id: imageLayout for a photo, audioLayout
		// for a recording.
		ShadowDialog.getLatestDialog().findViewById(row).performClick();
		app.idle();
	}

	@Test
	public void photoIsCopiedWithItsThumbnailAndCanBeDeleted() throws Exception {
		open("1001");
		attach(R.id.imageLayout);
		File photo = new File(survey.getCacheDir(), "entrance.png");
		FileUtils.copyFile(new File("stubs/server/logo.png"), photo);
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The new attachment id is taken from the success script "win('<id>','image')".
		String id = lastScript().replaceFirst("win\\('([^']*)','image'\\)", "$1");
		AttachmentImage image = AttachmentImageManager.getInstance().load(profile.getId(), "1001").get(id);
		assertEquals("Q3", image.getQid());
		// The thumbnail sits beside the attachment, named by replacing ".txt" with "thumb.txt".
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + image.getFilename().replace(".txt", "thumb.txt")));
		assertTrue(page.getImageThumb(id).startsWith(MobiAuditApplication.CONTENT_PROVIDER_URL));

		page.deleteImage(id);
		assertTrue(AttachmentImageManager.getInstance().load(profile.getId(), "1001").get(id).isDeleted());

		attach(R.id.imageLayout);
		// A cancelled result runs the failure template with "user cancel".
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("fail('user cancel')", lastScript());

		// the screen recreated while the camera runs; the camera's file has the place in seconds/100
		attach(R.id.imageLayout);
		// The camera intent is taken before the recreate, because the result must answer the one
		// the old activity started.
		Intent camera = shadowOf(survey).getNextStartedActivity();
		recreate();
		File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobiAudit/IMG_MobiAuditCache.jpg");
		// The camera returns an empty intent, so the photo is read from this fixed path. A small
		// real JPEG is written there so EXIF can be added.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", shot);
		ExifInterface exif = new ExifInterface(shot.getPath());
		// The GPS latitude is degrees, minutes and seconds as rationals: 38 + 53/60 + 51.72/3600 ≈
		// 38.8977, the latitude that must appear in the photo's meta file.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "38/1,53/1,5172/100");
		exif.saveAttributes();
		shadowOf(survey).receiveResult(camera, Activity.RESULT_OK, new Intent());
		id = lastScript().replaceFirst("win\\('([^']*)','image'\\)", "$1");
		String meta = FileHelper.read(MobiAuditApplication.getAppDir() + profile.getId() + "/1001/" + id + "meta.txt");
		assertEquals(38.8977, new JSONObject(meta).getDouble("latitude"), 0.0001);
	}

	/** The survey screen as the system recreates it: a new activity with the saved state. */
	private void recreate() {
		// The controller destroys the activity and builds a new one from its saved state, so both
		// survey and the page bridge must be fetched again.
		screen.recreate();
		survey = screen.get();
		page = (MobiAuditJSStuff) shadowOf(survey.webView).getJavascriptInterface("MobiAudit");
		app.idle();
	}

	@Test
	public void recordedAudioIsRecordedAndPlays() throws Exception {
		open("1001");
		attach(R.id.audioLayout);
		File recording = new File(survey.getCacheDir(), "greeting.3gp");
		FileUtils.writeStringToFile(recording, "AMR", "UTF-8");
		// The "length" extra from the recorder becomes "duration" in the audio meta.
		answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)).putExtra("length", "00:03"));
		String script = lastScript();
		assertTrue(script, script.matches("win\\('[^']+','audio'\\)"));
		HashMap<String, AttachmentImage> attachments = AttachmentImageManager.getInstance().load(profile.getId(), "1001");
		String id = script.replaceFirst("win\\('([^']*)','audio'\\)", "$1");
		assertEquals("audio", attachments.get(id).getType());
		assertEquals("00:03", new JSONObject(page.getAudioMeta(id)).getString("duration"));
		page.playAudio(id);
		page.stopAudio();

		attach(R.id.audioLayout);
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("fail('user cancel')", lastScript());

		// recreated while the chooser shows, then while the recorder runs; it answers with no data
		page.captureImage("win('%s','%s')", "fail('%s')", "Q3");
		app.idle();
		recreate();
		// The chooser shown before the recreate is still there afterwards, and its audio row still
		// works.
		ShadowDialog.getLatestDialog().findViewById(R.id.audioLayout).performClick();
		app.idle();
		Intent recorder = shadowOf(survey).getNextStartedActivity();
		recreate();
		// The recorder answers with no uri, so the recording is read from this fixed ringtones
		// path.
		FileUtils.writeStringToFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "MobiAudit/My_Recording.3gp"), "AMR", "UTF-8");
		shadowOf(survey).receiveResult(recorder, Activity.RESULT_OK, new Intent().putExtra("length", "00:05"));
		assertTrue(lastScript().matches("win\\('[^']+','audio'\\)"));

		// the chooser closed with back: the page's waiting notice goes
		page.captureImage("win('%s','%s')", "fail('%s')", "Q3");
		app.idle();
		// Cancelling the chooser with back dismisses the page's waiting notice and runs no failure
		// script.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("surveyRecordPushAlertDismiss('')", lastScript());
	}

	@Test
	public void theRecorderClosedWhileRecordingReleasesTheMicrophone() throws Exception {
		// AudioHandler is built on its own. Its private mRecorder is read by reflection to check
		// that the full pause, stop and destroy sequence moves the recorder from recording to
		// released.
		ActivityController<AudioHandler> recorder = Robolectric.buildActivity(AudioHandler.class).setup();
		recorder.get().findViewById(R.id.audioStart).performClick();
		MediaRecorder microphone = AppDriver.field(recorder.get(), "mRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(microphone).getState());
		recorder.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(microphone).getState());
	}

	@Test
	public void barcodeGoesToThePageUnlessEmpty() throws Exception {
		open("1001");
		// The scan intent must resolve to an installed package, or the screen has nothing to
		// start. resolveInfo gives the scanner's package a CaptureActivity.
		shadowOf(survey.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT),
				resolveInfo("com.google.zxing.client.android"));
		page.scanBarcode("barcode(unescape('%s'))");
		app.idle();
		Intent scan = shadowOf(survey).getNextStartedActivity();
		shadowOf(survey).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "0 12 ä").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		// The result is escaped to fit the unescape in the template: spaces become %20 and "ä" the
		// single byte %E4, giving "0%2012%20%E4".
		assertTrue(RecordingWebView.scripts.contains("barcode(unescape('0%2012%20%E4'))"));

		page.scanBarcode("barcode(unescape('%s'))");
		scan = shadowOf(survey).getNextStartedActivity();
		RecordingWebView.scripts.clear();
		// An empty SCAN_RESULT must run no barcode script at all, so the recorded list is cleared
		// first.
		shadowOf(survey).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", ""));
		assertFalse(RecordingWebView.scripts.toString().contains("barcode("));
	}

	@Test
	public void textBoxKeepsTheNumberRulesAndHandsBackTheText() throws Exception {
		open("1001");
		// The initial text "5", the title and the callback reach TextBoxActivity. The rule value 6
		// gives a plain number field.
		page.textBoxAt(300, 200, 0, 0, "5", "How many cashiers?", "", 6, "gotText('Q2')");
		app.idle();
		Intent ask = shadowOf(survey).getNextStartedActivity();
		TextBoxActivity box = Robolectric.buildActivity(TextBoxActivity.class, ask).setup().get();
		EditText field = (EditText) box.findViewById(R.id.textBox);
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
		assertEquals("5", field.getText().toString());
		// The spaces round " 7 " are trimmed: the page reads back "7" after the callback runs.
		field.setText(" 7 ");
		box.findViewById(R.id.buttonDone).performClick();
		shadowOf(survey).receiveResult(ask, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		assertEquals("gotText('Q2')", shadowOf(survey.webView).getLastEvaluatedJavascript());
		assertEquals("7", page.getCommentReturnValue());

		// The same intent with rule type 4 gives a field that also accepts decimals.
		ask.putExtra(MobiAuditApplication.EXTRAKEY_RULETYPE, 4);
		field = (EditText) Robolectric.buildActivity(TextBoxActivity.class, ask).setup().get().findViewById(R.id.textBox);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, field.getInputType());
	}

	@Test
	public void datesAndTimesWithTheirCancelAndClearValues() throws Exception {
		open("1001");
		page.showDatePicker("gotDate('Q4',%d,%d,%d)", 2026, 11, 24);
		app.idle();
		((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("gotDate('Q4',2026,11,24)", lastScript());

		page.showDatePicker("gotDate('Q4',%d,%d,%d)");
		app.idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals("gotDate('Q4',888888,0,0)", lastScript());

		page.showTimePicker("gotTime('Q2',%d,%d)", 9, 5);
		app.idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("gotTime('Q2',999999,0)", lastScript());

		// recreated by the system while a picker shows, then one press of back: one cancel
		page.showDatePicker("gotDate('Q4',%d,%d,%d)", 2026, 11, 24);
		page.showTimePicker("gotTime('Q2',%d,%d)", 9, 5);
		app.idle();
		// Both pickers survive recreation as fragments under their tags. One back press on each
		// must produce exactly one dismiss and one cancel, in that order.
		screen.recreate();
		survey = screen.get();
		app.idle();
		RecordingWebView.scripts.clear();
		for (String tag : new String[] { "datePicker", "timePicker" }) {
			android.app.Dialog picker = ((android.support.v4.app.DialogFragment) survey.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
			picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		assertEquals(Arrays.asList("surveyRecordPushAlertDismiss('')", "gotDate('Q4',999999,0,0)",
				"surveyRecordPushAlertDismiss('')", "gotTime('Q2',999999,0)"), RecordingWebView.scripts);
	}

	@Test
	public void locationReachesThePageAndGeoPointsAndTrackingAreSaved() throws Exception {
		open("1001");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.8977);
		fix.setLongitude(-77.0365);
		fix.setAccuracy(5);
		fix.setTime(1234567L);
		shadowOf((LocationManager) survey.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
		app.idle();
		// The current position reaches the page through a loaded javascript: URL, not
		// evaluateJavascript, so it is read with getLastLoadedUrl.
		Geo().getCurrentLocation();
		app.idle();
		assertTrue(shadowOf(survey.webView).getLastLoadedUrl().startsWith("javascript:geo.gotCurrentPosition(38.8977,-77.0365,"));

		page.setGeoLocations("[{\"instance\":\"1001\",\"question\":\"Q1\",\"lat\":38.8977,\"lon\":-77.0365,\"acc\":5,\"time\":1234567}]");
		// saveSessionData writes sessions.txt in the survey folder. saveInbox stores the geo point
		// in the profile file, where its time 1234567 appears.
		page.saveSessionData();
		page.saveInbox();
		assertEquals(1, InboxManager.getInstance().getGeoLocationsByProfileSurvey(profile.getId(), "1001").size());
		assertTrue(FilesManager.readProfileFile(profile.getId()).contains("1234567"));
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + profile.getId() + "/1001/sessions.txt"));
	}

	private com.cylara.mobiaudit.geolocation.GeoBroker Geo() {
		return (com.cylara.mobiaudit.geolocation.GeoBroker) shadowOf(survey.webView).getJavascriptInterface("Geo");
	}

	@Test
	public void declineAndSendAfterSyncAreHandedToTheInbox() throws Exception {
		open("1001");
		// The flag and this survey's id are kept as statics on MobiAuditApplication for the inbox
		// to read.
		page.setSubmitAllAfterSync(true);
		assertTrue(MobiAuditApplication.submitAllAfterSync);
		assertEquals("1001", MobiAuditApplication.submitAllAfterSyncSurveyId);
		page.decline();
		page.finish();
		app.idle();
		assertTrue(survey.isFinishing());
		// decline then finish ends the screen with the decline result code and the survey id under
		// "EXTRAKEY_SURVEY_ID".
		assertEquals(MobiAuditApplication.RESULT_CODE_DECLINE_SURVEY, shadowOf(survey).getResultCode());
		assertEquals("1001", shadowOf(survey).getResultIntent().getStringExtra("EXTRAKEY_SURVEY_ID"));
	}

	@Test
	public void leavingTheSurveyKeepsANoticeThatBringsItBack() throws Exception {
		open("1001");
		screen.pause();
		// Pausing the screen starts HeartBeatService. Building that service gives its foreground
		// notification, and the notification's content intent leads back.
		Intent heartbeat = shadowOf(survey.getApplication()).getNextStartedService();
		assertEquals(HeartBeatService.class.getName(), heartbeat.getComponent().getClassName());
		HeartBeatService service = Robolectric.buildService(HeartBeatService.class, heartbeat).create().get();
		Intent back = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		// the notice's copy of the screen closes at once and shows the paused survey
		assertTrue(Robolectric.buildActivity(SurveyActivity.class, back).create().get().isFinishing());
		screen.resume();
		// Resuming stops the heartbeat service again.
		assertEquals(HeartBeatService.class.getName(), shadowOf(survey.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	/** Stands for the device's media store: a file handed to the camera gets a content uri. */
	public static class MediaStoreScan extends LocalFileProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + arg.hashCode()));
			return out;
		}
	}

	/**
	 * Only the package and an activity name are set, which is enough for the package manager to
	 * resolve the scan intent.
	 */
	private static android.content.pm.ResolveInfo resolveInfo(String packageName) {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".CaptureActivity";
		return info;
	}
}
