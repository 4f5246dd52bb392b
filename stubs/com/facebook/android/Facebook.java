// Stand-in for the Facebook Android SDK's Facebook class: nobody is signed in unless a test hands on a code.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
    private static String handedCode;
    private String accessToken;

    public Facebook(String appId) {
    }

    /** Test hook: the next authorize signs in and hands this code to its listener. */
    public static void handOnCode(String code) {
        handedCode = code;
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        if (handedCode == null) {
            listener.onCancel();
            return;
        }
        accessToken = handedCode;
        handedCode = null;
        Bundle values = new Bundle();
        values.putString("code", accessToken);
        values.putString("response", "{}");
        listener.onComplete(values);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public interface DialogListener {
        void onCancel();

        void onComplete(Bundle values);

        void onError(DialogError error);

        void onFacebookError(FacebookError error);
    }
}
