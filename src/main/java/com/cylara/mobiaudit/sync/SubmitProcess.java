package com.cylara.mobiaudit.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SubmitProcess {

	private OnSubmitResult onResult;
	private ArrayList<Survey> surveys;

	@SuppressLint("NewApi")
	public void submit(ArrayList<Survey> completed, OnSubmitResult res) {
		this.surveys = completed;
		this.onResult = res;
		SubmitTask task = new SubmitTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	public interface OnSubmitResult {
		void onFinish(ArrayList<Survey> successful, ArrayList<Survey> errored);
	}

	private class SubmitTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<Survey> success = new ArrayList<Survey>();
		ArrayList<Survey> errored = new ArrayList<Survey>();

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean tour = MobiAuditApplication.getTour();
			for (Survey s : surveys) {
				boolean syncing = s.getKey().equals(SyncAsync.getInstance().surveyIdSyncing);
				if (syncing) {
					errored.add(s);
					continue;
				}
				if (!tour) {
					if (SMServer.submitSurvey(s)) {
						success.add(s);
					} else {
						errored.add(s);
					}
				} else {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					SyncAsync.getInstance().addTourSubmited(s);
					success.add(s);
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SyncAsync.getInstance().surveyIdSkip = null;
			onResult.onFinish(success, errored);
			super.onPostExecute(result);
		}

	}
}
