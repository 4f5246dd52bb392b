/*
 * Splash screen that routes by session state and then finishes itself.
 */
package com.talbevan.meet;

import android.os.Bundle;

public class Logo extends MeetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);
    }

    /** Shown again while the session is still valid, it moves on as after a login. */
    @Override
    protected void onResume() {
        super.onResume();
        if (MeetApp.getInstance().isSessionValid()) {
            onLoginFinished();
        }
    }

    /**
     * With no valid session it opens the sign-in screen. With a valid session, a user with no
     * location whose location is hidden goes to location selection, and anyone else goes to the
     * flirts list. finish() runs in every branch.
     */
    public final void onLoginFinished() {
        final MeetApp app = MeetApp.getInstance();
        if (!app.isSessionValid()) {
            AppNavigator.openLogReg(this, false);
        } else if (app.getLocation() == null && app.getCurrentUser().isLocationHidden()) {
            AppNavigator.openSelectLocation(this);
        } else {
            AppNavigator.openFlirtsList(this);
        }
        finish();
    }
}
