/*
 * An EditText whose pre-IME key hook ends the edit through the activity field. Nothing in this
 * class sets that field. addEndEvent logs the closing "E" action.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.cylara.mobiaudit.model.TrackingManager;

/**
 * The text box's field: Back while the keyboard is up ends the edit, as Done does.
 */
public class MyEditText extends EditText
{
	/**
	 * Null until the owning activity sets it; while it is null, Back keeps its usual effect of
	 * closing the keyboard.
	 */
	TextBoxActivity activity;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MyEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public MyEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyEditText(Context context)
	{
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event)
	{
		// Only the key-up is taken. The down event still reaches the normal handling, and the edit
		// ends once per press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && activity != null)
		{
			activity.returnResult();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Records the end of the text entry that TextBoxActivity opened with "C".
	 */
	public void addEndEvent()
	{
		TrackingManager.putAction("E", "");
	}
}
