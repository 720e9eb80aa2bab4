/*
 * Robolectric tests of the inbox's accept, decline and submit paths, each signing in as auditor
 * and then checking both the local survey list and the record that app.server keeps for the
 * survey. A survey that still needs acceptance does not open when its row is clicked; accepting it
 * clears the flag locally and, after a sync, on the server. Declining goes through the survey
 * page's result code and a reason prompt, and what remains depends on whether the decline is
 * taken. Submitting is checked both for a saved survey with answers and for survey 1002 sent as it
 * stands.
 */
package com.cylara.mobiaudit.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.WithApp;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.ixravan.IRCount.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AcceptDeclineSubmitTest extends WithApp {

	@Test
	public void acceptedSurveyOpens() throws Exception {
		app.signIn("auditor", "secret");
		assertTrue(app.survey("1002").isAcceptanceRequired());
		app.clickRow(app.rowOf("1002"));
		// A survey still needing acceptance must start nothing on click; a null next intent means
		// no activity was launched.
		assertNull(shadowOf(app.activity).getNextStartedActivity());

		app.rowView(app.rowOf("1002"), R.id.surveyAccept).performClick();
		// The local flag is awaited first and then the sync, because the server's
		// AcceptanceRequired field only changes after it; the server keeps the field as the string
		// "0".
		app.waitFor(() -> !app.survey("1002").isAcceptanceRequired());
		app.waitForSync();
		assertEquals("0", app.server.instance("1002").fields.get("AcceptanceRequired"));
		app.clickRow(app.rowOf("1002"));
		Intent open = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1002", open.getStringExtra(MobiAuditApplication.EXTRAKEY_SURVEY_ID));
	}

	/** The survey page's decline, then the reason prompt answered. */
	private void decline(Profile p, String surveyId, String reason) throws Exception {
		app.clickRow(app.rowOf(surveyId));
		Intent open = shadowOf(app.activity).getNextStartedActivity();
		// The activity is paused before the result arrives and resumed after, matching the
		// lifecycle of coming back from the survey page.
		app.controller.pause();
		shadowOf(app.activity).receiveResult(open, MobiAuditApplication.RESULT_CODE_DECLINE_SURVEY, new Intent()
				.putExtra("EXTRAKEY_SURVEY_ID", surveyId).putExtra("EXTRAKEY_PROFILE_ID", p.getId()));
		app.controller.resume();
		app.idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(reason);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Ends once the survey has left the local list or its decline mark has cleared, so it
		// covers both a decline that is taken and one that is refused.
		app.waitFor(() -> app.survey(surveyId) == null || !app.survey(surveyId).decline);
	}

	@Test
	public void declinedSurveyLeavesTheInboxWithItsReason() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		decline(p, "1001", "Store closed");
		assertNull(app.survey("1001"));
		assertEquals("Store closed", app.server.instance("1001").declineReason);
		assertNull(app.server.instance("1001").assignedTo);
	}

	@Test
	public void declineRefusedStaysWithTheErrorShown() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		// With an empty reason the decline fails: the survey stays and the decline-failed message
		// is the latest dialog.
		decline(p, "1001", "");
		assertNotNull(app.survey("1001"));
		assertEquals(app.activity.getString(R.string.message_decline_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// This clears the flag on the local copy only, so the row opens the survey page that
		// decline needs; the server's record is untouched, and the decline is expected to fail,
		// leaving 1002 assigned to auditor.
		app.survey("1002").acceptanceRequired = "0";
		decline(p, "1002", "Too far");
		assertNotNull(app.survey("1002"));
		assertEquals("auditor", app.server.instance("1002").assignedTo);
	}

	@Test
	public void completedSurveyIsSubmittedAfterTheSyncThePageAskedFor() throws Exception {
		Profile p = app.signIn("auditor", "secret");
		Survey s = app.survey("1001");
		s.setParsedXML("&Q1=Yes&Q2=2");
		s.saved = true;
		// These static fields carry a submit request through to the end of the next sync; the test
		// sets them directly and expects the flag to be reset once survey 1001 has been sent and
		// removed.
		MobiAuditApplication.submitAllAfterSync = true;
		MobiAuditApplication.submitAllAfterSyncSurveyId = "1001";
		app.clickSync();
		app.waitFor(() -> app.survey("1001") == null);
		assertTrue(app.server.instance("1001").submitted);
		assertFalse(MobiAuditApplication.submitAllAfterSync);
	}

	@Test
	public void incompleteSurveyIsNotSubmitted() throws Exception {
		app.signIn("auditor", "secret");
		app.activity.submitSurvey(app.survey("1002"));
		// Waits for the submitting mark to clear before checking that the server did not take the
		// survey and that the submit-failed message is shown.
		app.waitFor(() -> !app.survey("1002").submitting);
		assertFalse(app.server.instance("1002").submitted);
		assertEquals(app.activity.getString(R.string.message_submit_failed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
