// Stand-in for the Flurry SDK's FlurryAgent: analytics calls do nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class f {
    public static void a() {
    }

    public static void a(Context context, String apiKey) {
    }

    public static void a(Context context) {
    }

    public static b b() {
        return new b();
    }

    public static void c() {
    }

    public static void a(String name, String value) {
    }

    public static void a(String event, Map<String, String> params) {
    }
}
