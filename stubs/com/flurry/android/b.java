// Stand-in for the Flurry SDK's AppCircle offer wall: it has no offers.
package com.flurry.android;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class b {
    public static boolean a() {
        return false;
    }

    public static List<h> a(String hook) {
        return Collections.emptyList();
    }

    public static void a(Context context, long offerId) {
    }

    public static void a(c callback) {
    }
}
