/*
 * Shows a date picker that cannot be dismissed by touching outside it, with Cancel and Clear
 * buttons. setStuff supplies the date listener, the cancel and clear listeners and the starting
 * date before the fragment is shown, and onCreateDialog builds a DatePickerDialog from them. The
 * Cancel button and the back key both report a cancel through cancelListener.onCancel(null).
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.ixravan.IRCount.R;

import java.util.Calendar;
import java.util.Locale;

public class DialogDatePicker extends DialogFragment {
	protected static final String TAG = DialogDatePicker.class.getName();
	
	DatePickerDialog.OnDateSetListener listener;
	int year;
	int month;
	int day;
	DialogInterface.OnCancelListener cancelListener;
	DialogInterface.OnClickListener clearListener;
	
	protected DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelListener.onCancel(null);
		}
	};
	
	/**
	 * The month is passed straight to DatePickerDialog, which counts months from 0, so January is
	 * 0.
	 */
	public void setStuff(final DatePickerDialog.OnDateSetListener listener, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnClickListener clearListener, final int year, final int month, final int day) {
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.day = day;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (cancelListener == null) {
			// restored by the system without setStuff: the activity that showed it listens
			listener = (DatePickerDialog.OnDateSetListener) getActivity();
			cancelListener = (DialogInterface.OnCancelListener) getActivity();
		}
		DatePickerDialog dialog;
		// Falls back in turn to the given date, then today's date from a US-locale Calendar, then
		// 0, 0, 0 if building the dialog throws.
		try {
			dialog = new DatePickerDialog(getActivity(), listener, year, month, day);
		} catch (Exception e1) {
			try {
				final Calendar c = Calendar.getInstance(Locale.US);
				dialog = new DatePickerDialog(getActivity(), listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			} catch (Exception e2) {
				dialog = new DatePickerDialog(getActivity(), listener, 0, 0, 0);
			}
		}
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelBtnListener);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), clearListener);
		// Because the dialog is not cancelable, back does not cancel it by itself; the key
		// listener below reports the cancel instead.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Checking for ACTION_UP gives one cancel per back press instead of one for the
				// press and another for the release; returning false leaves the key event
				// unconsumed.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					cancelListener.onCancel(null);
				}
				
				return false;
			}
		});
		return dialog;
	}
}
