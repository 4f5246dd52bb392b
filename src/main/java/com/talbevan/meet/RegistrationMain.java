/*
 * Chooser between registering by email, which opens the form, and registering by Facebook, which
 * goes straight to the Facebook login with the same flags LogReg uses. Like the other pre-login
 * screens, it passes false to MeetActivity.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class RegistrationMain extends MeetActivity implements View.OnClickListener {
    private Button emailButton;
    private Button facebookButton;

    public RegistrationMain() {
        super(false);
    }

    @Override
    public void onClick(View v) {
        if (v == emailButton) {
            AppNavigator.openRegistration(this);
        } else if (v == facebookButton) {
            AppNavigator.loginWithFacebook(this, true, true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_main);
        emailButton = (Button) findViewAndSetClickListener(R.id.email_btn, this);
        facebookButton = (Button) findViewAndSetClickListener(R.id.facebook_btn, this);
    }
}
