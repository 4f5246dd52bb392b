/*
 * Shows a date as relative text from the app's formatTimeAgo and sets the view's top margin in the
 * same call.
 */
package com.talbevan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbevan.meet.MeetApp;

import java.util.Date;

public class TimeView extends TextView {
	public TimeView(Context context) {
		super(context);
	}

	public TimeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public final void setTime(Date time, int topMargin) {
		setText(MeetApp.getInstance().formatTimeAgo(time));
		// The layout params must already be MarginLayoutParams, so the view needs a parent that
		// supplies them. requestLayout then applies the new margin.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		lp.topMargin = topMargin;
		requestLayout();
	}
}
