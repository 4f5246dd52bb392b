// Stand-in for the Flurry SDK's AppCircleCallback.
package com.flurry.android;

public interface AppCircleCallback {
    void onAdsUpdated(CallbackEvent event);
}
