/*
 * Records timed user actions in a static text buffer and writes them to a sessions.txt file for
 * each profile and survey, with a session header in front. startSession must run first: putAction
 * records nothing while the buffer is null, and appendSessionData would dereference it. Records
 * use ASCII control characters: FS opens a session header, GS separates header parts, US separates
 * fields and RS ends a record.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.FileHelper;

public class TrackingManager {

	@SuppressWarnings("unused")
	private static final String TAG = TrackingManager.class.getName();

	private final static char RS = '\u001e';
	private final static char US = '\u001f';
	private final static char FS = '\u001c';
	private final static char GS = '\u001d';

	/**
	 * Static state shared by the whole process; one session is recorded at a time.
	 */
	static private StringBuilder trackData = null;
	static private long timeStart;
	static private long lastAction = 0;

	static public void startSession() {
		trackData = new StringBuilder();
		timeStart = System.currentTimeMillis();
		lastAction = timeStart;
	}

	static public void putAction(String actionName, String additional) {
		if (MobiAuditApplication.shouldRecordSession && trackData != null) {
			long timeNow = System.currentTimeMillis();
			trackData.append(actionName);
			// The milliseconds since the previous action or the session start follow the name with
			// no separator. Action X logged 250 ms after start with empty extra data becomes X250
			// followed by RS.
			trackData.append(timeNow - lastAction);

			if (!"".equals(additional)) {
				trackData.append(US);
				trackData.append(additional);
			}
			trackData.append(RS);

			lastAction = timeNow;
		}
	}

	static public void appendSessionData(String profileId, String surveyId) {
		long timeEnd = System.currentTimeMillis();
		StringBuilder session = new StringBuilder();
		session.append(FS);
		// Start and end appear twice in the header: first in whole seconds, then in milliseconds
		// in the A0 record.
		session.append(Long.toString(timeStart / 1000));
		session.append(GS);
		session.append(Long.toString(timeEnd / 1000));
		session.append(GS);
		session.append("A0");
		session.append(US);
		session.append(Long.toString(timeStart));
		session.append(US);
		session.append(Long.toString(timeEnd));
		session.append(RS);

		// The header is inserted at the front so the session's chunk starts with FS before its
		// actions.
		trackData.insert(0, session);

		String filename = MobiAuditApplication.getAppDir() + profileId + "/" + surveyId + "/sessions.txt";
		FileHelper.write(filename, trackData.toString(), true);

		// Only the buffer is reset; timeStart and lastAction stay, so a later header reuses the
		// old start time unless startSession runs again.
		trackData = new StringBuilder();
	}

	static public void updateSessionData(String profileId, String surveyId, String sessionData) {
		String filename = MobiAuditApplication.getAppDir() + profileId + "/" + surveyId + "/sessions.txt";
		// Passes false where appendSessionData passes true, with the same per-survey file path.
		FileHelper.write(filename, sessionData, false);
	}

	static public String getSessionData(String profileId, String surveyId) {
		String filename = MobiAuditApplication.getAppDir() + profileId + "/" + surveyId + "/sessions.txt";
		return FileHelper.read(filename);
	}

	static public void clearSessionData(String profileId, String surveyId) {
		String filename = MobiAuditApplication.getAppDir() + profileId + "/" + surveyId + "/sessions.txt";
		FileHelper.delete(filename);
	}
}
