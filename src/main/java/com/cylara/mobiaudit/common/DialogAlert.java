/*
 * Shows an alert with a title, an HTML-formatted message and a single dismiss button. Callers set
 * the title and message through the setters before showing it. onSaveInstanceState stores all
 * three texts, and onCreateDialog reads them back when the fragment is recreated.
 */
package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;

import com.ixravan.IRCount.R;

public class DialogAlert extends DialogFragment
{
	
	private static final String BUNDLEKEY_MESSAGE = "BUNDLEKEY_MESSAGE";
	
	private static final String BUNDLEKEY_OKBUTTON = "BUNDLEKEY_OKBUTTON";
	
	private static final String BUNDLEKEY_TITLE = "BUNDLEKEY_TITLE";
	
	String title = "";
	
	String message = "";
	
	String okButton = "OK";
	
	public static DialogAlert newInstance()
	{
		return new DialogAlert();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putString(BUNDLEKEY_MESSAGE, message);
		bundle.putString(BUNDLEKEY_OKBUTTON, okButton);
		bundle.putString(BUNDLEKEY_TITLE, title);

		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The string resource replaces any label given through setOkButton; after recreation the
		// saved label replaces it in turn.
		okButton = getString(R.string.button_ok);
		if (savedInstanceState != null)
		{
			message = savedInstanceState.getString(BUNDLEKEY_MESSAGE);
			okButton = savedInstanceState.getString(BUNDLEKEY_OKBUTTON);
			title = savedInstanceState.getString(BUNDLEKEY_TITLE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Html.fromHtml renders tags in the message; the button has a null listener, so tapping it
		// only dismisses the dialog.
		builder.setMessage(Html.fromHtml(message))
				.setCancelable(true)
				.setNegativeButton(okButton, null)
				.setTitle(title);
		return builder.create();
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public String getOkButton()
	{
		return okButton;
	}
	
	public void setOkButton(String okButton)
	{
		this.okButton = okButton;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
}
