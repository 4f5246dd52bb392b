// Stand-in for the Flurry SDK's FlurryAgent: analytics calls do nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
    public static void enableAppCircle() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static AppCircle getAppCircle() {
        return new AppCircle();
    }

    public static void clearUserCookies() {
    }

    public static void addUserCookie(String name, String value) {
    }

    /**
     * Events are dropped in this stub, whereas Flurry's FlurryAgent records them for its
     * analytics.
     */
    public static void onEvent(String event, Map<String, String> params) {
    }
}
