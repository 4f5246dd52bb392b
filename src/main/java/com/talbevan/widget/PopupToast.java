/*
 * Shows a short centered text message in a non-focusable popup window over an anchor view and
 * closes it after a set delay. show measures the text inside the given box, sizes the popup to fit
 * and posts a DismissRunnable, which reads the package-visible popup field. hide or a click can
 * close it sooner. Set the text and duration before show, since show uses whatever is current at
 * that moment.
 */
package com.talbevan.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.talbevan.meet.R;

public final class PopupToast implements OnClickListener {

	/**
	 * Delay in milliseconds before the automatic dismiss; it stays 0 until setDisplayDuration is
	 * called, so the dismiss is then posted with no delay.
	 */
	private int displayDuration;

	private TextView textView;
	/**
	 * Package-private so DismissRunnable can check and dismiss it.
	 */
	PopupWindow popup;
	private OnClickListener clickListener;

	public PopupToast(Context context) {
		this.textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundResource(android.R.drawable.toast_frame);

		popup = new PopupWindow(textView);
		popup.setAnimationStyle(R.style.popup_fade);
		// Not focusable, so the window underneath keeps input focus, but touchable so taps reach
		// the text view.
		popup.setFocusable(false);
		popup.setTouchable(true);
	}

	public final void hide() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	public final void setDisplayDuration(int duration) {
		this.displayDuration = duration;
	}

	public final void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
		// Clicks are routed through this object so onClick can forward them and then hide the
		// popup.
		textView.setOnClickListener(this);
	}

	public final void show(View anchor, int width, int height) {
		
		// Width is forced to the given width while height may shrink up to the given height, so
		// the text wraps within the box.
		textView.measure(
				MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		int actualWidth = textView.getMeasuredWidth();
		int actualHeight = textView.getMeasuredHeight();
		
		// Half of any leftover width, which centers the popup within the requested box.
		int xOff = (width - actualWidth) / 2;
		
		popup.setWidth(actualWidth);
		popup.setHeight(actualHeight);
		// A y offset of -height lifts the popup from below the anchor by the box height.
		popup.showAsDropDown(anchor, xOff, -height);

		// Each call to show posts its own dismiss on a Handler tied to the calling thread's
		// looper.
		new Handler().postDelayed(new DismissRunnable(this), displayDuration);
	}

	public final void setOnDismissListener(OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}

	public final void setText(String text) {
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
	}

	@Override
	public final void onClick(View v) {
		// Forwards the click to the listener given to setOnClickListener, then closes the popup.
		clickListener.onClick(v);
		hide();
	}
}
