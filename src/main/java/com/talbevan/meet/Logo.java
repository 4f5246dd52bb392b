package com.talbevan.meet;

import android.os.Bundle;

public class Logo extends MeetActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);
    }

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
