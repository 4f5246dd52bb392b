// Stand-in for the Flurry SDK's AppCircleCallback.
package com.flurry.android;

public interface c {
    void a(d event);
}
