/*
 * Clips an image to a rounded rectangle inside its padding and can draw a border around it. init
 * reads the corner radii and border color from styled attributes, or uses fixed defaults when
 * there are none. onLayout rebuilds the clip path for the current size, and onDraw clips and
 * draws. The rounded clip is used only when the canvas is not hardware accelerated.
 */
package com.talbevan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbevan.meet.AttrIds;

public class RoundedImageView extends ImageView {

    private boolean borderEnabled;
    private int cornerRadiusX;
    private int cornerRadiusY;
    private Path path;
    private RectF rect;
    private Paint paint;

    public RoundedImageView(Context context) {
        super(context);
        init(null);
    }

    public RoundedImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(attributes);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attributes) {
        int color;
        if (attributes != null) {
            // Indexes 0, 1 and 2 of AttrIds.values are read as the horizontal radius, vertical
            // radius and border color. Radii default to 0 and the color to black when absent.
            TypedArray a = getContext().obtainStyledAttributes(attributes, AttrIds.values);
            cornerRadiusX = a.getDimensionPixelSize(0, 0);
            cornerRadiusY = a.getDimensionPixelSize(1, 0);
            color = a.getColor(2, Color.BLACK);
            a.recycle();
        } else {
            // Without attributes, both radii are 5 pixels and the border is black.
            cornerRadiusX = 5;
            cornerRadiusY = 5;
            color = Color.BLACK;
        }
        path = new Path();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        // The 2 pixel stroke is centered on the rect edge, so in the clipped branch its outer half
        // falls outside the clip.
        paint.setStrokeWidth(2);
        paint.setColor(color);
        // On API levels above 10 the view draws into a software layer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // rewind clears the old shape before the rounded rect for the new bounds is added; rect is
        // kept for drawing the border.
        path.rewind();
   	    rect = new RectF(getPaddingLeft(), getPaddingTop(),
   			getWidth() - getPaddingRight(),
   			getHeight() - getPaddingBottom());
   	    path.addRoundRect(rect, cornerRadiusX, cornerRadiusY, Path.Direction.CW);
    }

    /**
     * Takes effect on the next draw, since it does not invalidate the view.
     */
    public final void setBorderEnabled(boolean enabled) {
        borderEnabled = enabled;
    }

    @SuppressLint("ObsoleteSdkInt")
	@Override
    protected void onDraw(Canvas canvas) {
        // isHardwareAccelerated exists only from API 11, so older versions are treated as not
        // accelerated.
        final boolean hardwareAccelerated = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                ? isHardwareAccelerated()
                : false;
        if (!hardwareAccelerated) {
            // Saving before the clip and restoring after keeps the rounded clip limited to this
            // view's image and border.
            final int state = canvas.save();
            canvas.clipPath(path);
            super.onDraw(canvas);
            if (borderEnabled) {
                canvas.drawRoundRect(rect, cornerRadiusX, cornerRadiusY, paint);
            }
            canvas.restoreToCount(state);
        } else {
            // On this branch the image is drawn unclipped and the border is a plain rectangle.
            super.onDraw(canvas);
            if (borderEnabled) {
                canvas.drawRect(rect, paint);
            }
        }
    }

}
