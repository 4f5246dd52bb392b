/*
 * Handles an install-referrer broadcast. When the intent's "referrer" extra starts with the
 * checked prefix (ignoring case), it starts an AdInstaller with the app's package name, the
 * device's Android ID and that referrer.
 */
package com.talbevan.meet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AppiaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getExtras().getString("referrer");
        // A missing extra or any other referrer is ignored. The lowercasing makes the prefix test
        // case-insensitive.
        if (referrer != null && referrer.toLowerCase().startsWith("appia")) {
            String pkgName = context.getPackageName();
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            new AdInstaller(pkgName, androidId, referrer).start();
        }
    }
}
