/*
 * Holds the user's login, password and optional profile fields, and writes them as the JSON that
 * AuthRequest nests under "reg" or "user".
 */
package com.talbevan.meet.request;

import com.talbevan.meet.MeetApp;
import com.talbevan.meet.model.Gender;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Credentials implements Serializable {

    private String login;
    private Gender gender;
    private String password;
    private String name;
    private Date birthday;

    public String getLogin() {
        return login;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * Builds a new object from the current fields on each call. Login and password are put
     * unconditionally. Name, gender and birthday are added only when non-null; gender goes in as
     * gender.getValue() and birthday is formatted with MeetApp.DATE_FORMAT.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("login", login);
        jo.put("password", password);
        if (name != null) jo.put("name", name);
        if (gender != null) jo.put("gender", gender.getValue());
        if (birthday != null) jo.put("birthday", MeetApp.DATE_FORMAT.format(birthday));
        return jo;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }
}
