/*
 * Shows a time picker that cannot be dismissed by touching outside it, with Cancel and Clear
 * buttons, built the same way as DialogDatePicker. setStuff supplies the listeners and the
 * starting hour and minute before the fragment is shown. The Cancel button and the back key both
 * call cancelListener.onCancel(null).
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import com.ixravan.IRCount.R;

public class DialogTimePicker extends DialogFragment {
	TimePickerDialog.OnTimeSetListener listener;
	int hour;
	int minute;
	DialogInterface.OnCancelListener cancelListener;
	DialogInterface.OnClickListener clearListener;
	
	protected DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelListener.onCancel(null);
		}
	};
	
	public void setStuff(final TimePickerDialog.OnTimeSetListener listener, final DialogInterface.OnCancelListener cancelListener, final DialogInterface.OnClickListener clearListener, final int hour, final int minute) {
		this.listener = listener;
		this.hour = hour;
		this.minute = minute;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (cancelListener == null) {
			// restored by the system without setStuff: the activity that showed it listens
			listener = (TimePickerDialog.OnTimeSetListener) getActivity();
			cancelListener = (DialogInterface.OnCancelListener) getActivity();
		}
		// The clock shows 12-hour or 24-hour time to match the device's time format setting.
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), listener, hour, minute, DateFormat.is24HourFormat(getActivity()));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), cancelBtnListener);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.clear), clearListener);
		// Since back does not cancel the dialog itself, the key listener below reports the cancel.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key release counts, so one back press gives one cancel; returning false
				// leaves the event unconsumed.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					cancelListener.onCancel(null);
				}
				
				return false;
			}
		});
		
		return dialog;
	}
}
