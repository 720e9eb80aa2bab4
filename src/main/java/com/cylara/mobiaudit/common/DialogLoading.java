/*
 * Shows an indeterminate progress dialog with a message that the user cannot dismiss. The message
 * is saved under "EXTRAKEY_VALUE" and read back when the fragment is recreated.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DialogLoading extends DialogFragment
{
	
	String message;
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putString("EXTRAKEY_VALUE", message);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			message = savedInstanceState.getString("EXTRAKEY_VALUE");
		}
		// ProgressDialog.show builds and displays the dialog at once, with an empty title and an
		// indeterminate spinner.
		ProgressDialog loadingDialog = ProgressDialog.show(getActivity(), "", message, true);
		// Loading dialog cannot be cancelled by the user
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
		return loadingDialog;
	}
}
