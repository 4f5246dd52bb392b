/*
 * Edits, saves and applies the user's search filters. onCreate loads SearchSettings into the
 * fields and widgets. Spinner picks update ageFrom, ageTo and ethnicity as they happen, but the
 * radio groups and checkboxes are read only when search is clicked. The click writes every field
 * back, saves, and opens the flirts screen. The exception is when the user filters by ethnicity
 * while their own ethnicity is undefined: a yes/no dialog then either opens profile editing or
 * resets the ethnicity filter.
 */
package com.talbevan.meet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.talbevan.meet.model.Ethnicity;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.UserProfile;

public class Search extends MeetActivity
    implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private RadioButton manRadio;
    private RadioButton womanRadio;
    private RadioButton interestedManRadio;
    private RadioButton interestedWomanRadio;
    private RadioButton interestedBothRadio;
    private RadioGroup genderGroup;
    private RadioGroup interestedGroup;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private Spinner ethnicitySpinner;
    private CheckBox onlineCheckBox;
    private CheckBox withPhotoCheckBox;
    private Button searchButton;

    /**
     * ageFrom, ageTo and ethnicity are kept current by onItemSelected, while gender, interestedIn,
     * onlineOnly and withPhotoOnly are refreshed from the widgets only in onClick(View).
     */
    private Gender gender;
    private Gender interestedIn;
    private int ageFrom;
    private int ageTo;
    private boolean onlineOnly;
    private boolean withPhotoOnly;
    private Ethnicity ethnicity;
    private SearchSettings searchPreferences;

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        // Yes opens profile editing. No moves the spinner to UNDEFINED. That works because spinner
        // positions equal Ethnicity ordinals, and onItemSelected then sets ethnicity back, so the
        // next search click passes the check.
        if (pWhich == DialogInterface.BUTTON_POSITIVE) {
            AppNavigator.openEdit(this, true);
        }
        else {
            ethnicitySpinner.setSelection(Ethnicity.UNDEFINED.ordinal());
        }
    }

    @Override
    public void onClick(View pView) {
        // In onCreate this listener is registered only on the search button, so the view is not
        // checked.
        final UserProfile user = MeetApp.getInstance().getCurrentUser();

        // A concrete ethnicity filter is only accepted once the current user has an ethnicity set,
        // so the search is held until the dialog is answered.
        if (ethnicity != Ethnicity.UNDEFINED && user.getEthnicity() == Ethnicity.UNDEFINED) {
            final AlertDialog.Builder confirmDlg = new AlertDialog.Builder(this);
            confirmDlg.setIcon(android.R.drawable.ic_dialog_alert);
            confirmDlg.setTitle(R.string.your_eth_undef_title);
            confirmDlg.setMessage(R.string.your_eth_undef_mess);
            confirmDlg.setPositiveButton(android.R.string.yes, this);
            confirmDlg.setNegativeButton(android.R.string.no, this);
            confirmDlg.show();
            return;
        }

        // The gender group has no "both" button, so -1 fills the slot where the interested group
        // passes its both-button id.
        gender = Gender.fromCodes(genderGroup.getCheckedRadioButtonId(), R.id.man_btn, R.id.woman_btn, -1);
        interestedIn = Gender.fromCodes(interestedGroup.getCheckedRadioButtonId(),
                            R.id.interested_man_btn, R.id.interested_woman_btn, R.id.interested_both_btn);
        onlineOnly = onlineCheckBox.isChecked();
        withPhotoOnly = withPhotoCheckBox.isChecked();

        searchPreferences.setGender(gender);
        searchPreferences.setInterestedIn(interestedIn);
        searchPreferences.setAgeFrom(ageFrom);
        searchPreferences.setAgeTo(ageTo);
        searchPreferences.setOnlyOnline(onlineOnly);
        searchPreferences.setWithPhoto(withPhotoOnly);
        searchPreferences.setEthnicity(ethnicity);
        // Every setter runs before save, so the stored settings and the settings passed to
        // openFlirts match.
        searchPreferences.save();

        AppNavigator.openFlirts(this, searchPreferences);
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        setContentView(R.layout.search);

        manRadio = (RadioButton) findViewById(R.id.man_btn);
        womanRadio = (RadioButton) findViewById(R.id.woman_btn);
        interestedManRadio = (RadioButton) findViewById(R.id.interested_man_btn);
        interestedWomanRadio = (RadioButton) findViewById(R.id.interested_woman_btn);
        interestedBothRadio = (RadioButton) findViewById(R.id.interested_both_btn);

        genderGroup = (RadioGroup) findViewById(R.id.gender_group);
        interestedGroup = (RadioGroup) findViewById(R.id.interested_group);

        onlineCheckBox = (CheckBox) findViewById(R.id.online);
        withPhotoCheckBox = (CheckBox) findViewById(R.id.with_photo);

        searchButton = (Button) findViewAndSetClickListener(R.id.search_btn, this);

        searchPreferences = new SearchSettings(MeetApp.getInstance());
        searchPreferences.load();

        gender = searchPreferences.getGender();
        interestedIn = searchPreferences.getInterestedIn();
        ageFrom = searchPreferences.getAgeFrom();
        ageTo = searchPreferences.getAgeTo();
        onlineOnly = searchPreferences.isOnlyOnline();
        withPhotoOnly = searchPreferences.isWithPhoto();
        ethnicity = searchPreferences.getEthnicity();

        // Any stored gender other than MAN checks the woman button.
        if (gender == Gender.MAN) {
            manRadio.setChecked(true);
        }
        else {
            womanRadio.setChecked(true);
        }

        // Any value other than MAN or WOMAN checks the "both" button.
        if (interestedIn == Gender.MAN) {
            interestedManRadio.setChecked(true);
        }
        else if (interestedIn == Gender.WOMAN) {
            interestedWomanRadio.setChecked(true);
        }
        else {
            interestedBothRadio.setChecked(true);
        }

        // The age list runs from 13 to 60 (48 entries, i = 0 gives 13 and i = 47 gives 60), so the
        // spinner position is age - 13, for example 25 maps to 12.
        final Integer[] ages = new Integer[48];
        for (int i = 0; i < ages.length; ++i) {
            ages[i] = i + 13;
        }
        final ArrayAdapter ageAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item, ages);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Both age spinners share one adapter, so a position means the same age in either spinner.
        fromSpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.from, this);
        fromSpinner.setAdapter(ageAdapter);
        // Stored ages must lie between 13 and 60 for these positions to be in range.
        fromSpinner.setSelection(ageFrom - 13);

        toSpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.to, this);
        toSpinner.setAdapter(ageAdapter);
        toSpinner.setSelection(ageTo - 13);

        final View ethLabel = findViewById(R.id.ethnicity_lbl);
        ethnicitySpinner = (Spinner) findAdapterViewAndSetSelectedListener(R.id.ethnicity_edit, this);

        // When ethnicity is hidden the spinner gets no adapter and never reports a selection, so
        // ethnicity keeps the value loaded from settings.
        if (MeetApp.getInstance().isShowEthnicity()) {
            final Ethnicity[] eths = Ethnicity.values();
            final String[] ethNames = new String[eths.length];
            // Falls back to the first entry when no value matches the stored ethnicity.
            int selItemPos = 0;
            for (int i = 0; i < ethNames.length; i++) {
                final Ethnicity eth = eths[i];
                ethNames[i] = eth.getName(getResources());
                if (eth == ethnicity) {
                    selItemPos = i;
                }
            }
            final ArrayAdapter ethAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ethNames);
            ethAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ethLabel.setVisibility(View.VISIBLE);

            ethnicitySpinner.setVisibility(View.VISIBLE);
            ethnicitySpinner.setAdapter(ethAdapter);
            ethnicitySpinner.setSelection(selItemPos);
        }
        else {
            ethLabel.setVisibility(View.GONE);
            ethnicitySpinner.setVisibility(View.GONE);
        }

        onlineCheckBox.setChecked(onlineOnly);
        withPhotoCheckBox.setChecked(withPhotoOnly);
    }

    @Override
    public void onItemSelected(AdapterView pAdapter, View pView, int pPosition, long pId) {
        // Keeps ageFrom <= ageTo. Picking from = 30 (position 17) while to is 25 raises ageTo to
        // 30 and moves the to spinner to position 17 as well. The to branch below mirrors this by
        // lowering ageFrom.
        if (pAdapter == fromSpinner) {
             ageFrom = pPosition + 13;
             if (ageFrom > ageTo) {
                 ageTo = ageFrom;
                 toSpinner.setSelection(pPosition);
             }
        }
        else if (pAdapter == toSpinner) {
             ageTo = pPosition + 13;
             if (ageTo < ageFrom) {
                 ageFrom = ageTo;
                 fromSpinner.setSelection(pPosition);
             }
        }
        else if (pAdapter == ethnicitySpinner) {
            // This is valid because the ethnicity adapter was built from Ethnicity.values() in
            // order.
            ethnicity = Ethnicity.values()[pPosition];
        }
    }

    @Override
    public void onNothingSelected(AdapterView pAdapterView) {
    }
}
