package com.cylara.mobiaudit.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;

public class SyncProgressDialog extends DialogFragment 
{
	private boolean receiverRegistered = false;
	private final Handler handler = new Handler();
	ProgressBar syncDialogProgressBar;
	TextView syncDialogProfiles;
	TextView syncDialogLine1;
	TextView syncDialogLine2;
	public boolean dismissed = false;
	private Bundle initWith;

	public static SyncProgressDialog newInstance() {
		return new SyncProgressDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{

		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.sync_dialog);
		dialog.setTitle("");
		dialog.setCancelable(false);
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		this.syncDialogProfiles = (TextView) dialog.findViewById(R.id.syncTextProfiles);
		this.syncDialogLine1 = (TextView) dialog.findViewById(R.id.syncTextLine1);
		this.syncDialogLine2 = (TextView) dialog.findViewById(R.id.syncTextLine2);
		this.syncDialogProgressBar = (ProgressBar)dialog.findViewById(R.id.syncDialogProgressBar);
		
		
		this.syncDialogProfiles.setText(Html.fromHtml("<b>Synchronization</b>"));
		
		if(savedInstanceState != null)
		{
			setState(savedInstanceState);
		}
		
		if(this.initWith != null)
		{
			setState(this.initWith);
			this.initWith = null;
		}
		
		return dialog;
	}
	
	
	@Override
	public void onCancel(DialogInterface dialog) {
		((MobiAudit)getActivity()).syncProcessCanceled();
		super.onCancel(dialog);
	}
	

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		bundle.putString("BROADCAST_SYNC_PROFILES", this.syncDialogProfiles.getText().toString());
		bundle.putString("BROADCAST_SYNC_LINE1", this.syncDialogLine1.getText().toString());
		bundle.putString("BROADCAST_SYNC_LINE2", this.syncDialogLine2.getText().toString());
		bundle.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", this.syncDialogProgressBar.getProgress());
		bundle.putInt("BROADCAST_SYNC_TOTAL_PROGRESS", this.syncDialogProgressBar.getMax());
		super.onSaveInstanceState(bundle);
	}
	
	private void setState(Bundle bundle)
	{
		if(bundle != null)
		{
			String s = bundle.getString("BROADCAST_SYNC_PROFILES");
			if(s != null)
			{
				this.syncDialogProfiles.setText(Html.fromHtml(s));
			}
			s = bundle.getString("BROADCAST_SYNC_LINE1");
			if(s != null)
			{
				this.syncDialogLine1.setText(Html.fromHtml(s));
			}
			s = bundle.getString("BROADCAST_SYNC_LINE2");
			if(s != null)
			{
				this.syncDialogLine2.setText(Html.fromHtml(s));
			}
			if(bundle.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS"))
			{
				this.syncDialogProgressBar.setMax(bundle.getInt("BROADCAST_SYNC_TOTAL_PROGRESS", 1));
				this.syncDialogProgressBar.setProgress(bundle.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0));
			}
		}
	}
	
	 private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
	    	@Override
			public void onReceive(Context context, Intent intent) 
			{
				if (intent.getAction().equals("BROADCAST_SYNC_INTENT_ACTION")) 
				{
					Bundle bundle = intent.getExtras();
					if (bundle != null) 
					{
						if(bundle.containsKey("BROADCAST_SYNC_CURRENT_PROGRESS"))
						{
							bundle.putInt("BROADCAST_SYNC_CURRENT_PROGRESS", bundle.getInt("BROADCAST_SYNC_CURRENT_PROGRESS", 0) + 1);
						}
						setState(bundle);
					}
				}

			}
		};
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentToReceiveFilter = new IntentFilter();
		intentToReceiveFilter.addAction("BROADCAST_SYNC_INTENT_ACTION");
		Context c = MobiAuditApplication.getAppContext();
		c.registerReceiver(this.intentReceiver, intentToReceiveFilter, null, this.handler);
		this.receiverRegistered = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		Context c = MobiAuditApplication.getAppContext();
		if (this.receiverRegistered) 
		{
			c.unregisterReceiver(this.intentReceiver);
			this.receiverRegistered = false;
		}
	}

	@Override
	public void dismiss()
	{
		this.dismissed = true;
		super.dismiss();
	}
	
	public void setProgress(Intent broadcastIntent)
	{
		this.initWith = broadcastIntent.getExtras();
	}
}
