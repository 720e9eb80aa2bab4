/*
 * Asks the user to confirm, in a dialog with a title, a message, an alert icon and confirm and
 * cancel buttons. The confirm button calls the static onClickListener, which every instance
 * shares, so setOnClickListener must be called before the dialog is built. The texts are saved in
 * onSaveInstanceState and read back in onCreateDialog only when the instance has no title. Cancel
 * has no listener and only dismisses.
 */
package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogConfirm extends DialogFragment
{
	
	private static final String BUNDLEKEY_TITLE = "TITLE";
	
	private static final String BUNDLEKEY_MESSAGE = "MESSAGE";
	
	private static final String BUNDLEKEY_OK = "OKBUTTON";
	
	private static final String BUNDLEKEY_CANCEL = "CANCELBUTTON";
	
	String title;
	
	String message;
	
	String okButton = "Confirm";
	
	String cancelButton = "Cancel";
	
	public static DialogConfirm newInstance()
	{
		return new DialogConfirm();
		
	}
	
	/**
	 * Static: the last listener set is used by every DialogConfirm built afterwards.
	 */
	static DialogInterface.OnClickListener onClickListener;
	
	/**
	 * Static identifier exposed through its getter and setter; nothing in this class reads it.
	 */
	public static String dialogId;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// If the fields still hold values on this instance, they are kept rather than replaced
			// by the saved ones.
			if (title == null)
			{
				title = savedInstanceState.getString(BUNDLEKEY_TITLE);
				message = savedInstanceState.getString(BUNDLEKEY_MESSAGE);
				okButton = savedInstanceState.getString(BUNDLEKEY_OK);
				cancelButton = savedInstanceState.getString(BUNDLEKEY_CANCEL);
			}
		}
		
		// The builder's show() displays the dialog right away and returns it.
		Dialog confirmDialog = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(okButton, onClickListener)
				.setNegativeButton(cancelButton, null)
				.show();
		
		
		return confirmDialog;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putString(BUNDLEKEY_TITLE, title);
		bundle.putString(BUNDLEKEY_MESSAGE, message);
		bundle.putString(BUNDLEKEY_OK, okButton);
		bundle.putString(BUNDLEKEY_CANCEL, cancelButton);
		super.onSaveInstanceState(bundle);
	}
	
	/*
	 * Getters and Setters
	 */
	
	public String getOkButton()
	{
		return okButton;
	}
	
	public void setOkButton(String okButton)
	{
		this.okButton = okButton;
	}
	
	public String getCancelButton()
	{
		return cancelButton;
	}
	
	public void setCancelButton(String cancelButton)
	{
		this.cancelButton = cancelButton;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public static DialogInterface.OnClickListener getOnClickListener()
	{
		return onClickListener;
	}
	
	public static void setOnClickListener(DialogInterface.OnClickListener clickListener)
	{
		onClickListener = clickListener;
	}
	
	public static String getDialogId()
	{
		return dialogId;
	}
	
	public static void setDialogId(String id)
	{
		dialogId = id;
	}
	
}
