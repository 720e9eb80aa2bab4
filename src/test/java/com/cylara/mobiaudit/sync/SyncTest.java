/*
 * Robolectric tests of syncing against the server at app.server. They cover the first download of
 * inbox, form, answers, attachments and logo into the profile's folder, the upload of saved
 * answers with a new photo, and the handling of errors. Errors are read back from the static
 * ErrorsDialog.errors map, whose first value must contain the expected message. The conflict
 * helper saves answers locally while the server's copy changes, then presses one of the
 * VersionConflictDialog's three buttons; each conflict test checks which answers, saved mark and
 * version id remain.
 */
package com.cylara.mobiaudit.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cylara.mobiaudit.ErrorsDialog;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentImageManager;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.util.FileHelper;
import com.cylara.mobiaudit.util.StringHelper;
import com.ixravan.IRCount.R;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.SurveyServer;

public class SyncTest extends WithApp {

	@Test
	public void firstSyncBringsInboxProtoSurveyAttachmentsAndLogo() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		// The inbox must hold two surveys after the first sync; 1001 and 1002 are the ids used
		// throughout.
		assertEquals(2, SurveyManager.getInstance().countFiltered());
		// A profile's files sit in the app folder under its id: Protos for forms, Surveys for
		// answers, and one folder per survey id holding its attachments and their thumbnails.
		String dir = MobiAuditApplication.getAppDir() + p.getId();
		assertTrue(FileHelper.read(dir + "/Protos/12.txt").contains("Was the store clean?"));
		assertTrue(FileHelper.read(dir + "/Surveys/1001.txt").contains("<Answer q=\"Q1\">Yes</Answer>"));
		assertTrue(FileHelper.fileExists(dir + "/1001/9001.txt"));
		assertTrue(FileHelper.fileExists(dir + "/1001/9001thumb.txt"));
		// Inbox logos are kept once for the whole app, not per profile, in files named by the MD5
		// of their full URL.
		assertTrue(FileHelper.fileExists(MobiAuditApplication.getAppDir() + "inboxLogos/" + StringHelper.md5(app.server.url() + "/logos/77.png")));
	}

	/** What the survey page does on save: answers, a new photo, the saved mark. */
	private void saveAnswersWithPhoto(Profile p, Survey s, String answers) {
		// The photo's filename is relative to the app folder and follows the layout of downloaded
		// attachments: profile id, survey id, then photo id.
		AttachmentImage photo = new AttachmentImage();
		photo.setId("local-photo");
		photo.setFilename(p.getId() + "/" + s.getId() + "/local-photo.txt");
		photo.setOriginalName("entrance.jpg");
		photo.setQid("Q3");
		photo.setType("image");
		FileHelper.write(MobiAuditApplication.getAppDir() + photo.getFilename(), "JPEG bytes", false);
		// The survey's existing attachments are loaded first so the photo is added beside them
		// rather than replacing them; after the upload the server holds two.
		HashMap<String, AttachmentImage> attachments = AttachmentImageManager.getInstance().load(p.getId(), s.getId());
		attachments.put(photo.getId(), photo);
		AttachmentImageManager.getInstance().save(p.getId(), s.getId(), attachments);
		s.setParsedXML(answers);
		s.saved = true;
		InboxManager.getInstance().save(p.getId());
	}

	@Test
	public void savedSurveyWithPhotoIsPostedAtNextSync() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		saveAnswersWithPhoto(p, app.survey("1001"), "&Q1=No&Q2=3");
		app.clickSync();

		SurveyServer.Instance onServer = app.server.instance("1001");
		assertEquals("No", onServer.answers.get("Q1"));
		assertEquals("3", onServer.answers.get("Q2"));
		assertTrue(onServer.completed);
		// Index 0 is the attachment the server already had and index 1 is the uploaded photo.
		assertEquals(2, onServer.attachments.size());
		assertEquals("JPEG bytes", new String(onServer.attachments.get(1).bytes));
		Survey local = app.survey("1001");
		assertFalse(local.saved);
		assertEquals("complete", local.getStat());
		// After the upload the local copy takes the server's new version id, and the photo's local
		// entry is stored under the id the server gave it.
		assertEquals(String.valueOf(onServer.versionid), local.getVersionid());
		assertTrue(AttachmentImageManager.getInstance().load(p.getId(), "1001").containsKey(onServer.attachments.get(1).id));
	}

	@Test
	public void aRefusedPhotoIsReportedAndSentWithItsSurveyAtTheNextSync() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		saveAnswersWithPhoto(p, app.survey("1001"), "&Q1=No&Q2=3");
		String photo = MobiAuditApplication.getAppDir() + p.getId() + "/1001/local-photo.txt";
		// Emptying the photo file makes its upload fail. The sync then reports an attach error
		// naming the survey's name and location, and it keeps the survey saved so that it is sent
		// again.
		FileHelper.write(photo, "", false);
		app.clickSync();
		assertTrue(ErrorsDialog.errors.values().iterator().next().contains(app.activity.getString(R.string.message_sync_attach_error,
				app.survey("1001").getEscapedName(), app.survey("1001").getEscapedLocation())));
		assertTrue(app.survey("1001").saved);

		// Once the file holds bytes again, the next sync sends both the photo and the answers it
		// was saved with.
		FileHelper.write(photo, "JPEG bytes", false);
		app.clickSync();
		assertEquals(2, app.server.instance("1001").attachments.size());
		assertEquals("No", app.server.instance("1001").answers.get("Q1"));
	}

	@Test
	public void wrongPasswordShowsTheAuthenticationError() throws Exception {
		app.signIn("auditor", "wrong");
		app.clickSync();
		assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("ErrorsDialog"));
		assertTrue(ErrorsDialog.errors.values().iterator().next().contains(app.activity.getString(R.string.sync_wrong_password)));
		// With a wrong password nothing is downloaded, so the inbox count stays at zero.
		assertEquals(0, SurveyManager.getInstance().countFiltered());

		// the process ended while it showed: the system brings the dialog back
		ErrorsDialog.errors = null;
		// With the static map emptied, the assertion below can only pass if recreate fills it
		// again with the same message.
		app.recreate();
		assertTrue(ErrorsDialog.errors.values().iterator().next().contains(app.activity.getString(R.string.sync_wrong_password)));
	}

	@Test
	public void httpsProfileWhereNothingListensEndsWithTheConnectionErrorThenSyncsAgain() throws Exception {
		app.addProfile("auditor", "secret", "127.0.0.1:1");
		app.waitForSync();
		Profile p = app.profile("auditor");
		assertEquals("https://127.0.0.1:1", p.getUrl());
		app.clickSync();
		assertTrue(ErrorsDialog.errors.values().iterator().next().contains(app.activity.getString(R.string.sync_unable_to_connect_to_server)));

		// Replacing the profile under the same id with one that points at the server's URL lets
		// the next sync succeed and bring in both surveys.
		Profile working = new Profile("auditor", "secret", app.server.url(), true);
		working.setId(p.getId());
		ProfileManager.getInstance().updateProfile(p.getId(), working);
		app.clickSync();
		assertEquals(2, SurveyManager.getInstance().countFiltered());
	}

	/** Saved here, changed on the server: the dialog's answer decides. */
	private void conflict(int button) throws Exception {
		Profile p = app.signIn("auditor", "secret");
		saveAnswersWithPhoto(p, app.survey("1001"), "&Q1=Mine&Q2=1");
		app.server.instance("1001").answers.put("Q1", "Theirs");
		// The server's answer and version change after the local copy was fetched; by the asserts
		// below, that leaves 5 locally against 6 on the server, so the next sync meets a conflict.
		app.server.instance("1001").versionid++;
		app.activity.findViewById(R.id.buttonSync).performClick();
		// Polls up to 200 times at 50 ms, about 10 seconds, until the conflict dialog has been
		// added, keeping the main looper running between tries.
		for (int i = 0; i < 200 && app.activity.getSupportFragmentManager().findFragmentByTag("VersionConflictDialog") == null; i++) {
			app.idle();
			Thread.sleep(50);
		}
		VersionConflictDialog dialog = (VersionConflictDialog) app.activity.getSupportFragmentManager().findFragmentByTag("VersionConflictDialog");
		// button is one of the dialog's view ids: buttonLocal, buttonServer or buttonSkip.
		dialog.getDialog().findViewById(button).performClick();
		app.waitForSync();
	}

	@Test
	public void versionConflictKeepsMine() throws Exception {
		conflict(R.id.buttonLocal);
		assertEquals("Mine", app.server.instance("1001").answers.get("Q1"));
		// Keeping the local copy uploads its answers and clears the saved mark.
		assertFalse(app.survey("1001").saved);
	}

	@Test
	public void versionConflictTakesTheServers() throws Exception {
		conflict(R.id.buttonServer);
		assertEquals("Theirs", app.server.instance("1001").answers.get("Q1"));
		assertFalse(app.survey("1001").saved);
		// Taking the server's copy leaves the server's answers as they are, clears the local mark
		// and moves the local version id to the server's 6.
		assertEquals("6", app.survey("1001").getVersionid());
	}

	@Test
	public void versionConflictSkipKeepsBothAsTheyAre() throws Exception {
		conflict(R.id.buttonSkip);
		assertEquals("Theirs", app.server.instance("1001").answers.get("Q1"));
		// Skipping uploads nothing and keeps the saved mark and the old version 5, so the survey
		// is still waiting to be sent.
		assertTrue(app.survey("1001").saved);
		assertEquals("5", app.survey("1001").getVersionid());
	}
}
