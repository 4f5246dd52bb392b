/*
 * Displays an image through a matrix that the user can pan with one finger, pinch-zoom with two,
 * and switch between fit and fill scaling with a double tap. updateMatrix rebuilds the base matrix
 * from the view and drawable sizes. It runs on every layout and every new drawable, which also
 * resets any pan or zoom. onTouchEvent copies the matrix into savedMatrix when a gesture starts
 * and rebuilds it from that copy on each move, so offsets never accumulate. Zoom is tracked as a
 * displayed width so the image cannot shrink below its fitted size.
 */
package com.talbevan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	private static final String TAG = ResizableImageView.class
			.getSimpleName();

	// Touch modes
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * The gesture in progress: NONE, DRAG or ZOOM.
	 */
	private int touchMode = NONE;
	/**
	 * Where the last single-finger press landed; it is both the drag origin and the reference
	 * point for the double-tap distance check.
	 */
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance when the pinch began; the zoom factor is divided by it.
	 */
	private float oldSpacing = 1;

	/**
	 * Width the image would have after the current pinch; it is copied into currentWidth only when
	 * a finger lifts.
	 */
	private int pendingWidth;
	private Matrix matrix;
	private Matrix savedMatrix;

	private int viewWidth = 1;
	private int viewHeight = 1;

	/**
	 * Drawable sizes start at 1 so updateMatrix never divides by zero before an image is set.
	 */
	private int drawableWidth = 1;
	private int drawableHeight = 1;

	private int touchSlop;
	private int doubleTapSlop;
	private int doubleTapTimeout;
	private long lastTapTime;
	
	/**
	 * Displayed image width in pixels after the last finished pinch; minWidth is the width at fit
	 * scale.
	 */
	private int currentWidth;
	private int minWidth;
	private boolean fitToView;
	
	/**
	 * Distance between the first two pointers; it is called only on events that carry at least two
	 * pointers.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	public ResizableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ResizableImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		doubleTapSlop = vc.getScaledDoubleTapSlop();
		doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		
		fitToView = true;
	}

	private void updateMatrix() {
		float initScale = 1.0f;
		float initDx = 0;
		float initDy = 0;
		float scaleToFit = Math.min((float) viewWidth / (float) drawableWidth,
				(float) viewHeight / (float) drawableHeight);

		// Fit mode scales the whole image into the view and centers it on both axes.
		if (fitToView) {
			initScale = scaleToFit;
			initDx = (viewWidth - drawableWidth * scaleToFit) * 0.5f;
			initDy = (viewHeight - drawableHeight * scaleToFit) * 0.5f;
		} else {
			// Fill mode compares aspect ratios by cross-multiplying and scales to cover the view.
			// For example, a 400x200 drawable in a 200x200 view gives 80000 > 40000, so the scale
			// is 200/200 = 1.0 and dx = (200 - 400) * 0.5 = -100, and the sides overflow.
			if ((drawableWidth * viewHeight) > (viewWidth * drawableHeight)) {
				initScale = viewHeight / (float) drawableHeight;
				initDx = (viewWidth - drawableWidth * initScale) * 0.5f;
			} else {
				initScale = viewWidth / (float) drawableWidth;
				initDy = (viewHeight - drawableHeight * initScale) * 0.5f;
			}
		}
		
		// Fresh matrices drop any pan or zoom. savedMatrix starts equal, so a move before the next
		// press has a valid base.
		matrix = new Matrix();
		matrix.setScale(initScale, initScale);
		matrix.postTranslate(initDx, initDy);
		savedMatrix = new Matrix();
		savedMatrix.set(matrix);

		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		
		// For example, a 400 px drawable with scaleToFit 0.5 gives minWidth 200, and currentWidth
		// 200 in fit mode.
		minWidth = (int) (drawableWidth * scaleToFit);
		currentWidth = (int) (drawableWidth * initScale);
	}
	
	/**
	 * Only sets the flag; it takes effect at the next updateMatrix, on layout or when a new
	 * drawable is set.
	 */
	public final void enableFitToView() {
		fitToView = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// The content area excludes padding. Because every layout pass recomputes the matrix, it
		// also discards the user's zoom.
		viewWidth = right - left - getPaddingLeft() - getPaddingRight();
		viewHeight = bottom - top - getPaddingTop() - getPaddingBottom();

		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			long time = System.currentTimeMillis();
			// A second press within the double-tap timeout and slop of the previous one toggles
			// fit and fill. lastTapTime is cleared so a third quick tap starts fresh, and NONE
			// makes the following moves do nothing.
			if (time - lastTapTime <= doubleTapTimeout
					&& Math.abs(ev.getX() - lastPoint.x) < doubleTapSlop
					&& Math.abs(ev.getY() - lastPoint.y) < doubleTapSlop) {
				fitToView = !fitToView;
				updateMatrix();
				
				lastTapTime = 0;
				touchMode = NONE;
			} else {
				lastTapTime = time;
				
				// Snapshots the matrix and touch origin so each move is applied relative to the
				// start of the drag.
				savedMatrix.set(matrix);
				lastPoint.set(ev.getX(), ev.getY());
				touchMode = DRAG;
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldSpacing = spacing(ev);
			// Starting from currentWidth means a pinch that never moves commits the width
			// unchanged.
			pendingWidth = currentWidth;
			// A zoom starts only when the fingers are farther apart than the touch slop, which
			// keeps the later division away from tiny spacings. The parent is then told not to
			// intercept, so it cannot take the pinch.
			if (oldSpacing > touchSlop) {
				savedMatrix.set(matrix);
				midPoint.set((ev.getX(0) + ev.getX(1)) / 2,
						(ev.getY(0) + ev.getY(1)) / 2);
				touchMode = ZOOM;
				((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger commits the pinch width and stops both zoom and drag, even for
			// the finger still down.
			currentWidth = pendingWidth;
			touchMode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(ev.getX() - lastPoint.x, ev.getY()
						- lastPoint.y);
			} else if (touchMode == ZOOM) {
				float newSpacing = spacing(ev);
				if (newSpacing > touchSlop) {
					// The scale is relative to the pinch start and is applied to savedMatrix. For
					// example, spacing going from 100 to 150 gives 1.5, and a currentWidth of 200
					// becomes 300.
					float newScale = newSpacing / oldSpacing;
					int newWidth = (int) (currentWidth * newScale);
					
					// A scale that would go below the fitted width is refused, and the matrix
					// keeps its last accepted scale.
					if (newWidth >= minWidth) {
						matrix.set(savedMatrix);
						matrix.postScale(newScale, newScale, midPoint.x, midPoint.y);
						pendingWidth = newWidth;
					}
				}
			}
			break;
		}

		// The matrix is applied after every event, including events that change nothing.
		setImageMatrix(matrix);

		// Consumes every event so that the later pointer and move events keep arriving.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);

		if (drawable != null) {
			drawableWidth = drawable.getIntrinsicWidth();
			drawableHeight = drawable.getIntrinsicHeight();

			updateMatrix();
		}

	}

	@Override
	public void setImageResource(int resId) {
		// Goes through setImageDrawable so size tracking and the matrix update also run for
		// resources.
		setImageDrawable(getResources().getDrawable(resId));
	}

}
