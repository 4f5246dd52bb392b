/*
 * Email and password form. The login button hands both texts to AppNavigator.login, and the
 * restore link opens the password restore screen.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Login extends MeetActivity implements View.OnClickListener {
    private EditText emailEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private View restorePasswordLink;

    public Login() {
        super(false);
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            // The texts are passed exactly as typed, with no trimming or empty check here. The
            // three flags match the ones passed for Facebook login in LogReg and RegistrationMain
            // and to LoginManager in Registration.
            AppNavigator.login(this, emailEdit.getText().toString(), passwordEdit.getText().toString(),
                    true, true, false);
        } else if (v == restorePasswordLink) {
            AppNavigator.openRestorePassword(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        loginButton = (Button) findViewAndSetClickListener(R.id.login_btn, this);
        // Kept as a plain View, because onClick only compares it by reference.
        restorePasswordLink = findViewAndSetClickListener(R.id.restore_password, this);
    }
}
