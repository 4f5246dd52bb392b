/*
 * A ListView that logs how much thread CPU time each draw, layout and measure pass takes. Each
 * value is in microseconds: nanoseconds divided by 1000.
 */
package com.talbevan.meet;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

public class DebuggableListView extends ListView {

    public DebuggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebuggableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Thread CPU time counts only this thread's work, not time spent waiting. A 2,500,000 ns
        // pass logs as 2500.
        long start = Debug.threadCpuTimeNanos();
        super.dispatchDraw(canvas);
        long end = Debug.threadCpuTimeNanos();
        long d = end - start;
        Log.d("ListView", "dispatchDraw time: " + (d / 1000));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        long start = Debug.threadCpuTimeNanos();
        super.onLayout(changed, l, t, r, b);
        long end = Debug.threadCpuTimeNanos();
        long d = end - start;
        Log.d("ListView", "onLayout time: " + (d / 1000));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long start = Debug.threadCpuTimeNanos();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        long end = Debug.threadCpuTimeNanos();
        long d = end - start;
        Log.d("ListView", "onMeasure time: " + (d / 1000));
    }
}
