/*
 * Shows the Google Play services error dialog for an error code. The overloaded setArguments packs
 * the error code and request code into the arguments bundle, and onCreateDialog reads them back to
 * build the dialog.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * A fragment to display an error dialog
 */
public final class GooglePlayServicesErrorDialogFragment extends DialogFragment
{
	
	private static final String ARG_ERROR_CODE = "errorCode";
	
	private static final String ARG_REQUEST_CODE = "requestCode";
	
	public GooglePlayServicesErrorDialogFragment()
	{
		super();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		// The request code is used if the dialog starts a resolution activity, whose result goes
		// back to the host activity.
		return GooglePlayServicesUtil.getErrorDialog(args.getInt(ARG_ERROR_CODE),
				getActivity(), args.getInt(ARG_REQUEST_CODE));
	}
	
	/**
	 * Must be called before the fragment is shown, because onCreateDialog reads these values from
	 * getArguments.
	 */
	public void setArguments(int resultCode, int googleServicesConnectionFailureResolutionRequest)
	{
		
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_ERROR_CODE, resultCode);
		bundle.putInt(ARG_REQUEST_CODE, googleServicesConnectionFailureResolutionRequest);
		
		setArguments(bundle);
		
	}
}
