/*
 * Shows a dialog with an audio row and an image row, sends a tap on either row to one supplied
 * click listener, and sends a back press or an outside tap to a supplied cancel listener. The
 * caller sets the listeners, question id and callback strings through setFileChooserDialog before
 * showing the dialog, and the getters expose those values to whoever handles the tap. Across a
 * restart only the three strings are kept in the bundle. The listeners are then taken from the
 * host activity, which must implement both interfaces and be a SurveyActivity, or the casts fail.
 */
package com.cylara.mobiaudit.survey;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixravan.IRCount.R;

public class FileChooserDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * Neither listener goes into the bundle; after a restore onCreateView sets both from the
	 * activity.
	 */
	View.OnClickListener clickListener;
	DialogInterface.OnCancelListener cancelListener;
	String qid;
	String callbackWin;
	String callbackFail;
	
	/**
	 * Call this before the dialog is shown, because onCreateView hands the rows whatever
	 * clickListener is held at that moment.
	 */
	public  void setFileChooserDialog(View.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener, String qid, String win, String fail) {
		this.clickListener = clickListener;
		this.cancelListener = cancelListener;
		this.qid = qid;
		this.callbackWin = win;
		this.callbackFail = fail;
	}
	
	public String getQid() {
		return qid;
	}

	public void setQid(String qid) {
		this.qid = qid;
	}

	public String getCallbackWin() {
		return callbackWin;
	}

	public void setCallbackWin(String callbackWin) {
		this.callbackWin = callbackWin;
	}

	public String getCallbackFail() {
		return callbackFail;
	}

	public void setCallbackFail(String callbackFail) {
		this.callbackFail = callbackFail;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// restored by the system: the survey screen listens, and the page's callbacks come back
			clickListener = (View.OnClickListener) getActivity();
			cancelListener = (DialogInterface.OnCancelListener) getActivity();
			qid = savedInstanceState.getString("FileChooserDialog.qid");
			callbackWin = savedInstanceState.getString("FileChooserDialog.callbackWin");
			callbackFail = savedInstanceState.getString("FileChooserDialog.callbackFail");
			((SurveyActivity) getActivity()).fdialog = this;
		}
		// The dialog can be dismissed with back or by tapping outside it, which tells cancelListener.
		this.setCancelable(true);
		View v = inflater.inflate(R.layout.file_chooser, container, false);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.audioLayout);
		// Both rows share one listener, which receives the tapped row view and must tell the rows
		// apart from it.
		ll.setOnClickListener(this.clickListener);
		ll = (LinearLayout) v.findViewById(R.id.imageLayout);
		ll.setOnClickListener(this.clickListener);
		this.getDialog().setTitle(R.string.title_filetype);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("FileChooserDialog.qid", qid);
		outState.putString("FileChooserDialog.callbackWin", callbackWin);
		outState.putString("FileChooserDialog.callbackFail", callbackFail);
		// The key names must match the ones read back in onCreateView.
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// After the fragment's own handling, the cancel is passed on to the caller's listener, or
		// to the activity after a restore.
		cancelListener.onCancel(dialog);
	}
	
	@Override
	public void onClick(View v) {
	}
	
}
