/*
 * LinearLayout that skips measuring its children again when it is asked to measure with the same
 * width and height specs as last time. It remembers the last specs and the size they produced, and
 * replays that size unless a child has requested layout.
 */
package com.talbevan.meet;

import android.content.Context;
import android.widget.LinearLayout;

final class MeasureCacheLayout extends LinearLayout {

    /**
     * Starting values that make the first onMeasure take the full path.
     */
    private int lastHeightSpec = -1;

    private int lastWidthSpec = -1;

    private int cachedHeight;

    private int cachedWidth;

    public MeasureCacheLayout(Context context) {
        super(context);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same specs: children are not measured again, unless one of them has asked for a layout.
        if (lastWidthSpec == widthMeasureSpec && lastHeightSpec == heightMeasureSpec && !childLayoutRequested()) {
                setMeasuredDimension(cachedWidth, cachedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastHeightSpec = heightMeasureSpec;
            lastWidthSpec = widthMeasureSpec;

            // Saved after super.onMeasure so a later cache hit replays exactly this result.
            cachedWidth = getMeasuredWidth();
            cachedHeight = getMeasuredHeight();
        }
    }

    /**
     * Returns true as soon as any child has a pending layout request.
     */
    private boolean childLayoutRequested() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).isLayoutRequested()) {
                return true;
            }
        }
        return false;
    }

}
