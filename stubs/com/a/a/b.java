// Stand-in for the Facebook Android SDK's Facebook class: nobody is signed in unless a test hands on a code.
package com.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class b {
    private static String handedCode;
    private String accessToken;

    public b(String appId) {
    }

    /** Test hook: the next authorize signs in and hands this code to its listener. */
    public static void handOnCode(String code) {
        handedCode = code;
    }

    public boolean a() {
        return accessToken != null;
    }

    public String b() {
        return accessToken;
    }

    public void a(Activity activity, String[] permissions, d listener) {
        if (handedCode == null) {
            listener.a();
            return;
        }
        accessToken = handedCode;
        handedCode = null;
        Bundle values = new Bundle();
        values.putString("code", accessToken);
        values.putString("response", "{}");
        listener.a(values);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
