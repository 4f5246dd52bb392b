/*
 * Email registration form. The register button builds an AuthRequest from the typed fields and
 * passes it on through register. The request is kept in a field so that onResume can send the same
 * request again after a captcha is solved.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.talbevan.meet.model.Gender;
import com.talbevan.meet.request.AuthRequest;

import java.util.Calendar;

public class Registration extends MeetActivity implements View.OnClickListener {
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText nameEdit;
    private RadioGroup genderGroup;
    private DatePicker birthdayPicker;
    private Button registerButton;

    /**
     * Null until the first tap on register; onResume relies on this to send nothing before then.
     */
    private AuthRequest registrationRequest;

    public Registration() {
        super(false);
    }

    // posted to users/login like a login: the "reg" key makes the server register, and the answer
    // starts the session; CAPTCHA_NEED opens Captcha, and onResume sends again once it is solved
    private void register() {
        new LoginManager(this, true, true, false).login(registrationRequest);
    }

    @Override
    public void onClick(View v) {
        if (v == registerButton) {
            registrationRequest = buildClientInfoRequest(true, emailEdit.getText().toString(),
                    passwordEdit.getText().toString());
            registrationRequest.setName(nameEdit.getText().toString());
            // fromCodes gets the checked radio id, the ids of the two choices and a final 0. When
            // nothing is checked, getCheckedRadioButtonId returns -1.
            registrationRequest.setGender(Gender.fromCodes(genderGroup.getCheckedRadioButtonId(),
                    R.id.man_btn, R.id.woman_btn, 0));
            final Calendar calendar = Calendar.getInstance();
            // clear() drops the time-of-day fields, so the birthday falls at midnight of the
            // chosen date in the default time zone. DatePicker months are zero-based like
            // Calendar's, so 2000, 0, 15 gives 15 January 2000.
            calendar.clear();
            calendar.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
            registrationRequest.setBirthday(calendar.getTime());
            register();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration);
        emailEdit = (EditText) findViewById(R.id.email_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        birthdayPicker = (DatePicker) findViewById(R.id.birthday_date);
        registerButton = (Button) findViewAndSetClickListener(R.id.register_btn, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MeetApp app = MeetApp.getInstance();
        // The flag is cleared before the request is sent again, so a later resume without a new
        // solve does not send it a second time.
        if (registrationRequest != null && app.isCaptchaSolved()) {
            app.setCaptchaSolved(false);
            register();
        }
    }
}
