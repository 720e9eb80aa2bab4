/*
 * Detects the soft keyboard from layout sizing. On each measure pass it compares the height it is
 * offered with its current height and tells the registered OnMeasureListener whether the keyboard
 * seems to have opened or closed. With no listener set, it measures as a plain LinearLayout.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout
{
	private final static String TAG = MyLinearLayout.class.getName();
	
	public OnMeasureListener getListener() {
		return listener;
	}

	public void setListener(OnMeasureListener listener) {
		this.listener = listener;
	}

	OnMeasureListener listener;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public MyLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public MyLinearLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void  onMeasure  (int widthMeasureSpec, int heightMeasureSpec)
	{
		if (listener != null)
		{
			int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
			// getHeight is 0 before the first layout, and that case is skipped. A drop from 1800
			// to 1000 reports keyboardShowen, a rise from 1000 to 1800 reports keyboardHidden, and
			// a rise of 100 reports nothing.
			int actualHeight = getHeight();
			
			Log.e(TAG, "prop: " + proposedheight + " act: " + actualHeight);
			
			// a shrinking layout means the soft keyboard opened, a large growth means it closed
			if(actualHeight != 0)
			{			
				if(actualHeight > proposedheight)
					listener.keyboardShowen();
				else if (proposedheight - actualHeight  > 200)
					listener.keyboardHidden();
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	public interface OnMeasureListener {
		public void keyboardShowen();
		public void keyboardHidden();
	}

}
