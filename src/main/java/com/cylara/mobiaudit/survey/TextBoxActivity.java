package com.cylara.mobiaudit.survey;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.ixravan.IRCount.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.TrackingManager;

public class TextBoxActivity extends SherlockActivity implements MyLinearLayout.OnMeasureListener
{
	MyEditText textBox;
	MyLinearLayout root;
	boolean keyboardIsUp = false;
	private long reorientation = 0;
	private TextView title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		setContentView(R.layout.textbox_activity);
		getSupportActionBar().hide();
		Intent intent = getIntent();
		    
		String value = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_VALUE);
		String titleText = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_TITLE);
		int ruleType = intent.getIntExtra(MobiAuditApplication.EXTRAKEY_RULETYPE, 0);
		String titleSubText = intent.getStringExtra(MobiAuditApplication.EXTRAKEY_TITLE_SUB);
		
		
		if(titleSubText != null)
		{
			titleText += "<br/> <font color=\"#cccccc\">"+titleSubText+"</font>";
		}

		TrackingManager.putAction("C", "");
		
		title = (TextView) findViewById(R.id.title);
		this.root = (MyLinearLayout) findViewById(R.id.root);
		this.root.setListener(this);
		this.title.setText(Html.fromHtml(titleText));		
		
		textBox = (MyEditText) findViewById(R.id.textBox);
		if(ruleType == 6)
		{
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else if(ruleType == 4 || ruleType == 27)
		{
			textBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
		
		
		textBox.getEditableText().clear();
		textBox.getEditableText().append(value);
		try
		{
			textBox.setSelection(value.length());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		textBox.activity = this;
		
		textBox.setOnEditorActionListener(new OnEditorActionListener() {
	         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	             if(actionId == EditorInfo.IME_ACTION_DONE)
	             {
	            	 returnResult();
	             }
				return false;
	         }
	     });
		
		
		textBox.postDelayed(new Runnable(){
			
			@Override 
			public void run()
			{
				InputMethodManager keyboard = (InputMethodManager) TextBoxActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(textBox, 0);
			}
		
			}, 200);
		
		InputMethodManager keyboard = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(this.textBox, 0);
		
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				returnResult();
			}
		});
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onBackPressed() 
	{
		this.returnResult();
    	super.onBackPressed();
    }
	
	public void returnResult()
	   {
		   Intent result = new Intent(MobiAuditApplication.RESULT_ACTION);
		   result.putExtra(MobiAuditApplication.EXTRAKEY_VALUE, textBox.getText().toString().trim());
		   textBox.addEndEvent();
		  this.setResult(RESULT_OK, result);
		  finish();
	   }

	@Override
	public void keyboardHidden() 
	{
		if(keyboardIsUp)
		{
			// Ignore keyboard hides caused by a recent orientation change
			if(reorientation == 0 || SystemClock.uptimeMillis() -reorientation > 1000)
			{
				this.returnResult();
			}
		}
	}


	@Override
	public void keyboardShowen() 
	{
		this.keyboardIsUp = true;
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		this.keyboardIsUp = false;
		reorientation = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onResume()
	{
		MotionEvent down =  MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
		MotionEvent up =  MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
		textBox.dispatchTouchEvent(down);
		textBox.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		super.onResume();
	}

	
	
}
