/*
 * Form for editing the current user's name, birthday, wanted gender, height, ethnicity and status
 * text. onCreate fills the widgets from the current user's profile. onClick copies the widgets
 * back into that profile object and posts every field to the server in one request. On success the
 * profile is stored as the app's user, and the screen either closes or opens the profile screen,
 * depending on the "finish" intent extra. The height spinner lists a fixed range in inches or
 * centimetres, and heightOffset maps a spinner index to a real height.
 */
package com.talbevan.meet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.talbevan.meet.model.Ethnicity;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.net.ApiRequestTask;

import java.util.Calendar;
import java.util.Date;

public class Edit extends MeetActivity implements View.OnClickListener {

    private EditText nameInput;
    private DatePicker birthdayPicker;
    private Spinner heightSpinner;
    private Spinner ethnicitySpinner;
    private EditText statusInput;
    private Button saveButton;

    private UserProfile profile;
    private ApiRequestTask saveRequest;
    /**
     * Taken from the "finish" extra. When true, a successful save just closes the screen instead
     * of opening the profile.
     */
    private boolean finishAfterSave;

    /** If metric units are selected, value is in centimeters.
     * If imperial units are selected, value is in inches. */
    private int heightOffset; 

    /**
     * Builds the list in Ethnicity.values() order. onClick relies on this when it maps the
     * selected index back into that array. The profile's value is preselected, with index 0 as the
     * fallback when nothing matches.
     */
    private void setupEthnicitySpinner() {
        ethnicitySpinner = (Spinner) findViewById(R.id.ethnicity_edit);

        Ethnicity[] items = Ethnicity.values();
        String[] primitiveItems = new String[items.length];

        int selected = 0;
        for (int i = 0; i < primitiveItems.length; i++) {
            Ethnicity item = items[i];
            primitiveItems[i] = item.getName(getResources());

            if (item == profile.getEthnicity()) {
                selected = i;
            }
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, primitiveItems);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ethnicitySpinner.setAdapter(arrayAdapter);
        ethnicitySpinner.setSelection(selected);
    }

    @Override
    public final void onResponseReceived(ApiRequestTask task, ApiResponse response) {
        if (task == saveRequest) {
            // The profile is stored as the app's user only after the server accepts it.
            MeetApp.getInstance().setUser(profile);
            if (finishAfterSave) {
                finish();
            } else {
                AppNavigator.openProfile(this);
            }
        } else {
            super.onResponseReceived(task, response);
        }
    }

    @Override
    protected final void handleFailure(ApiRequestTask task, ApiResponse response) {
        super.handleFailure(task, response);
        // Re-enables the button that onClick disabled, so the user can try again.
        saveButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        if (v == saveButton) {
            // Disabled while the request is pending to prevent a second submit. The failure path
            // enables it again.
            saveButton.setEnabled(false);

            String name = nameInput.getText().toString();
            // An empty name field leaves the existing name unchanged.
            if (name.length() > 0) {
                profile.setName(name);
            }

            // A fresh Calendar keeps the current time of day, and only the date is replaced by the
            // picker's values.
            Calendar calendar = Calendar.getInstance();
            calendar.set(birthdayPicker.getYear(),
                    birthdayPicker.getMonth(),
                    birthdayPicker.getDayOfMonth());
            Date birthday = calendar.getTime();
            profile.setBirthday(birthday);

            RadioGroup interestedGroup = (RadioGroup) findViewById(R.id.interested_group);
            int id = interestedGroup.getCheckedRadioButtonId();
            Gender interestedIn;
            if (id == R.id.interested_man_btn) {
                interestedIn = Gender.MAN;
            } else if (id == R.id.interested_woman_btn) {
                interestedIn = Gender.WOMAN;
            } else {
                interestedIn = Gender.BOTH;
            }
            profile.setInterestedIn(interestedIn);

            int selectedItemPosition = heightSpinner.getSelectedItemPosition();
            // The spinner index plus the offset is the height in the shown unit. It is always
            // stored in centimetres, so imperial values are converted first.
            if (MeetApp.isImperialUnits()) {
                int centimeters = MeetApp.inchesToCm(selectedItemPosition + heightOffset);
                profile.setHeight(centimeters);
            } else {
                profile.setHeight(selectedItemPosition + heightOffset);
            }

            // The index maps back through values(), which works because the spinner was filled in
            // that same order.
            profile.setEthnicity(Ethnicity.values()[ethnicitySpinner.getSelectedItemPosition()]);

            profile.setStatusText(statusInput.getText().toString());

            saveRequest = new ApiRequestTask(this, new ApiResponse());
            saveRequest.addParam("name", this.profile.getName());
            saveRequest.addParam("interestedIn", this.profile.getInterestedIn().getKey());
            saveRequest.addParam("birthday", MeetApp.DATE_FORMAT.format(this.profile.getBirthday()));
            saveRequest.addIntParam("height", this.profile.getHeight());
            saveRequest.addParam("aboutMe", this.profile.getAboutMe());
            saveRequest.addParam("statusText", this.profile.getStatusText());
            saveRequest.addIntParam("ethnicity", this.profile.getEthnicity().getValue());
            saveRequest.getJson(MeetApp.getTransport(), "https://s0.datingapp.example/app/rest/users/saveProfile");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);

        Intent intent = getIntent();
        finishAfterSave = intent.getBooleanExtra("finish", false);

        profile = MeetApp.getInstance().getCurrentUser();

        nameInput = (EditText) findViewById(R.id.name_edit);
        // append puts the cursor after the existing name.
        nameInput.append(profile.getName());

        birthdayPicker = (DatePicker) findViewById(R.id.birthday_date);
        Date birthday = profile.getBirthday();
        if (birthday != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthday);
            birthdayPicker.updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }

        RadioButton radioButton;
        if (profile.isMale()) {
            radioButton = (RadioButton) findViewById(R.id.man_btn);
        } else {
            radioButton = (RadioButton) findViewById(R.id.woman_btn);
        }
        radioButton.setChecked(true);

        Gender interestedIn = profile.getInterestedIn();
        if (interestedIn == Gender.MAN) {
            radioButton = (RadioButton) findViewById(R.id.interested_man_btn);
        } else if (interestedIn == Gender.WOMAN) {
            radioButton = (RadioButton) findViewById(R.id.interested_woman_btn);
        } else {
            radioButton = (RadioButton) findViewById(R.id.interested_both_btn);
        }
        radioButton.setChecked(true);

        heightSpinner = (Spinner) findViewById(R.id.height_edit);

        String[] primitiveHeights;
        int selected;
        // Imperial covers 49 entries, 36 to 84 inches. For example, index 30 is 66 inches, shown
        // as 5' 6". Metric covers 121 entries, 90 to 210 cm.
        if (MeetApp.isImperialUnits()) {
            primitiveHeights = new String[49];
            for (int i = 0; i < primitiveHeights.length; i++) {
                int height = i + 36;
                primitiveHeights[i] = String.format("%d' %d\"", height / 12, height % 12);
            }
            heightOffset = 36;
            // The stored height is in centimetres, so it is converted before the offset is
            // subtracted to get an index.
            selected = MeetApp.cmToInches(profile.getHeight()) - heightOffset;
        } else {
            primitiveHeights = new String[121];
            for (int i = 0; i < primitiveHeights.length; i++) {
                primitiveHeights[i] = Integer.toString(i + 90);
            }
            heightOffset = 90;
            selected = profile.getHeight() - heightOffset;
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, primitiveHeights);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        heightSpinner.setAdapter(arrayAdapter);
        // a height outside the list shows as its nearest end
        heightSpinner.setSelection(Math.max(0, Math.min(selected, primitiveHeights.length - 1)));

        // Runs after profile is set, because it reads the profile's ethnicity to preselect it.
        setupEthnicitySpinner();

        statusInput = (EditText) findViewById(R.id.status_edit);
        String statusText = profile.getStatusText();
        if (statusText != null) {
            statusInput.append(statusText);
        }

        saveButton = (Button) findViewAndSetClickListener(R.id.save_btn, this);
    }
}
