// Stand-in for Google's GCMRegistrar: there is nothing to register with.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String senderId) {
    }
}
