/*
 * Shows a cancelable dialog that lists error messages grouped by key. newInstance puts the map and
 * title into both static fields and the fragment arguments. onCreateDialog sets the title from the
 * arguments, and onCreateView reads the map back from the arguments. It then adds each group's
 * messages as HTML text rows, followed by a thin black separator line, and wires the dismiss
 * button.
 */
package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixravan.IRCount.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ErrorsDialog extends DialogFragment {
	public static String errorsTitle = "";
	/**
	 * Both fields are static, so each newInstance call overwrites them for every instance. The
	 * arguments keep them too, so a dialog that the system restores without newInstance has them.
	 */
	public static HashMap<String, ArrayList<String>> errors = null;
	
	/**
	 * The map goes into the Bundle through putSerializable, which works because HashMap and
	 * ArrayList are both Serializable.
	 */
	static ErrorsDialog newInstance(HashMap<String, ArrayList<String>> errors, String errorsTitle) {
		ErrorsDialog errorsDialog = new ErrorsDialog();
		ErrorsDialog.errors = errors;
		ErrorsDialog.errorsTitle = errorsTitle;
		Bundle args = new Bundle();
		args.putSerializable("errors", errors);
		args.putString("errorsTitle", errorsTitle);
		errorsDialog.setArguments(args);
		return errorsDialog;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Reading from the arguments rather than the static field means a dialog the system
		// recreates from its saved state still shows the same errors.
		errors = (HashMap<String, ArrayList<String>>) getArguments().getSerializable("errors");
		View v = inflater.inflate(R.layout.errors_dialog, container, false);
		// The separator is full width and 2 pixels high, with a 5dp bottom margin converted to
		// pixels; at density 2.0 that is 10 pixels, truncated by the int cast.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
		lp.setMargins(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, this.getResources().getDisplayMetrics()) );
		int sepColor = this.getResources().getColor(R.color.black);
		ViewGroup errorContent = (ViewGroup) v.findViewById(R.id.errorDialogContent);
		// HashMap gives no key order, so groups can appear in any order. Each group, including the
		// last, ends with a separator, and a group with an empty list yields only a separator.
		for (String surveyKey : errors.keySet().toArray(new String[0])) {
			ArrayList<String> newErrors = errors.get(surveyKey);
			for (final String errorString : newErrors) {
				TextView text = new TextView(getActivity());
				// Each message is parsed as HTML, so markup inside it renders as styled text.
				text.setText(Html.fromHtml(errorString));
				errorContent.addView(text);
			}
			View separator = new View(getActivity());
			separator.setBackgroundColor(sepColor);
			separator.setLayoutParams(lp);
			errorContent.addView(separator);
		}
		
		Button buttonDismiss = (Button) v.findViewById(R.id.errorDialogDismiss); 
		buttonDismiss.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				dismiss();
			}
		});
		return v;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        errorsTitle = getArguments().getString("errorsTitle");
        dialog.setTitle(errorsTitle);
        // Cancelable lets the back key close the dialog as well as the dismiss button.
        dialog.setCancelable(true);        
        return dialog;
    }
	
	
}
