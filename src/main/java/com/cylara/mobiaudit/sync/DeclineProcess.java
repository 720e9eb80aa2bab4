package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

public class DeclineProcess {
	
	private OnDeclineResult onResult;
	private Survey survey;
	
	@SuppressLint("NewApi")
	public void decline(Survey survey, OnDeclineResult res) {
		this.survey = survey;
		this.onResult = res;
		DeclineTask task = new DeclineTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public interface OnDeclineResult {
		void onError();

		void onSuccess(Survey survey);
	}

	private class DeclineTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if (survey == null)
				return false;

			boolean syncing = survey.getKey().equals(
					SyncAsync.getInstance().surveyIdSyncing);
			if (syncing) {
				return false;
			}

			SyncAsync.getInstance().surveyIdSkip = survey.getKey();

			if (!MobiAuditApplication.getTour()) {
				return SMServer.declineSurvey(survey);
			} else {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SyncAsync.getInstance().addTourSubmited(survey);
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SyncAsync.getInstance().surveyIdSkip = null;
			if (result) {
				onResult.onSuccess(survey);
			} else {
				onResult.onError();
			}
			super.onPostExecute(result);
		}

	}
}
