/*
 * Holds the current user's search filters in a preferences file named by user id. load must run
 * before the getters, since every field is unset until then; missing keys take defaults from the
 * user's own profile. save writes all fields and commits synchronously. It needs every object
 * field set first, because it calls getValue on each. The user and prefs fields are transient, so
 * a deserialized copy has neither.
 */
package com.talbevan.meet;

import android.content.Context;
import android.content.SharedPreferences;

import com.talbevan.meet.model.Ethnicity;
import com.talbevan.meet.model.Gender;
import com.talbevan.meet.model.LocationType;
import com.talbevan.meet.model.UserProfile;

import java.io.Serializable;

public final class SearchSettings implements Serializable {
    private transient final UserProfile user;
    private transient final SharedPreferences prefs;

    private Gender gender;
    private Gender interestedIn;
    private int ageFrom;
    private int ageTo;
    private boolean onlyOnline;
    private boolean withPhoto;
    private LocationType location;
    private Ethnicity ethnicity;

    public SearchSettings(MeetApp app) {
        user = app.getCurrentUser();
        prefs = app.getSharedPreferences("Search_" + user.getUserId(), Context.MODE_PRIVATE);
    }

    public void load() {
        gender = Gender.fromValue(prefs.getInt("gender", user.getGender().getValue()));
        interestedIn = Gender.fromValue(prefs.getInt("interested", user.getInterestedIn().getValue()));
        location = LocationType.fromValue(prefs.getString("location", LocationType.CITY.getValue()));

        // The lower bound defaults to eight below the user's age but not under 13, and any result
        // of 60 or more becomes 52. For example, age 30 gives 22, age 16 gives 13, and age 70
        // gives 62, which becomes 52.
        int defaultAge = Math.max(user.getAge() - 8, 13);
        if (defaultAge >= 60) {
            defaultAge = 52;
        }
        ageFrom = prefs.getInt("ageFrom", defaultAge);

        // The upper bound defaults to eight above the user's age, capped at 60, and a result of 13
        // or less becomes 21. For example, age 30 gives 38, age 55 gives 60, and age 5 gives 13,
        // which becomes 21.
        defaultAge = Math.min(user.getAge() + 8, 60);
        if (defaultAge <= 13) {
            defaultAge = 21;
        }
        ageTo = prefs.getInt("ageTo", defaultAge);

        // Both switches default to on when nothing has been saved.
        onlyOnline = prefs.getBoolean("onlyOnline", true);
        withPhoto = prefs.getBoolean("withPhoto", true);

        // A missing ethnicity falls back to the value of UNDEFINED.
        ethnicity = Ethnicity.fromValue(prefs.getInt("ethnicity", Ethnicity.UNDEFINED.getValue()));
    }

    public void save() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gender", gender.getValue());
        editor.putInt("interested", interestedIn.getValue());
        editor.putString("location", location.getValue());
        editor.putInt("ageFrom", ageFrom);
        editor.putInt("ageTo", ageTo);
        editor.putBoolean("onlyOnline", onlyOnline);
        editor.putBoolean("withPhoto", withPhoto);
        editor.putInt("ethnicity", ethnicity.getValue());
        editor.commit();
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public Gender getInterestedIn() {
        return interestedIn;
    }

    public void setInterestedIn(Gender interestedIn) {
        this.interestedIn = interestedIn;
    }

    public int getAgeFrom() {
        return ageFrom;
    }

    public void setAgeFrom(int ageFrom) {
        this.ageFrom = ageFrom;
    }

    public int getAgeTo() {
        return ageTo;
    }

    public void setAgeTo(int ageTo) {
        this.ageTo = ageTo;
    }

    public boolean isOnlyOnline() {
        return onlyOnline;
    }

    public void setOnlyOnline(boolean onlyOnline) {
        this.onlyOnline = onlyOnline;
    }

    public boolean isWithPhoto() {
        return withPhoto;
    }

    public void setWithPhoto(boolean withPhoto) {
        this.withPhoto = withPhoto;
    }

    public Ethnicity getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(Ethnicity ethnicity) {
        this.ethnicity = ethnicity;
    }
}
