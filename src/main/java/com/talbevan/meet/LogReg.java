/*
 * Entry screen for signing in. Its buttons lead to the login form, the registration choice or a
 * Facebook login. When started with the "logout" extra set, it first clears the saved login,
 * password, Facebook flag and user, and ends the session, before building the screen.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LogReg extends MeetActivity implements View.OnClickListener {
    private Button loginButton;
    private Button registrationButton;
    private Button facebookButton;

    /**
     * Passes false to MeetActivity, as Login, Registration, RegistrationMain and Maintenance do;
     * the signed-in screens here keep the implicit no-argument constructor.
     */
    public LogReg() {
        super(false);
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            AppNavigator.openLogin(this);
        } else if (v == registrationButton) {
            AppNavigator.openRegistrationMain(this);
        } else if (v == facebookButton) {
            AppNavigator.loginWithFacebook(this, true, true, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the logout path clears state; a plain start leaves saved credentials untouched.
        if (getIntent().getBooleanExtra("logout", false)) {
            final MeetApp app = MeetApp.getInstance();
            app.saveLogin(null);
            app.savePassword(null);
            app.setFbLogin(false);
            app.setUser(null);
            app.endSession();
        }

        setContentView(R.layout.log_reg);
        loginButton = (Button) findViewAndSetClickListener(R.id.login_btn, this);
        registrationButton = (Button) findViewAndSetClickListener(R.id.registration_btn, this);
        facebookButton = (Button) findViewAndSetClickListener(R.id.facebook_btn, this);
    }
}
