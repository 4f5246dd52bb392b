// Stand-in for Google's GCMRegistrar: there is nothing to register with.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    public static void a(Context context) {
    }

    public static void a(Context context, String senderId) {
    }
}
