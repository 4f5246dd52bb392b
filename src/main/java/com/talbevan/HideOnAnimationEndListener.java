/*
 * Animation listener that sets the given view to GONE once the animation ends. Start and repeat
 * events leave the view as it is.
 */
package com.talbevan;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEndListener implements Animation.AnimationListener {

	private final View view;
	private final int hiddenVisibility;

	public HideOnAnimationEndListener(View view) {
		this.view = view;
		this.hiddenVisibility = View.GONE;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(hiddenVisibility);		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {		
	}

	@Override
	public void onAnimationStart(Animation animation) {		
	}
}
