/*
 * Holds one guest entry, built from three keys without an "@" prefix: a UserProfile from "user", a
 * date parsed with MeetApp.DATE_TIME_FORMAT from "date", and an int from "count".
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet.MeetApp;
import com.talbevan.meet.model.UserProfile;

import java.util.Date;

import org.json.JSONObject;

public final class Guest implements JsonItemHandler {
    private UserProfile user;

    private Date date;

    private int count;

    public JsonItemHandler createChild() {
        return new Guest();
    }

    public void parseNode(JSONObject jo) {
        // A new UserProfile is made on every parse, so getUser is non-null after parseNode even
        // when "user" is absent.
        user = new UserProfile();
        JsonUtils.parseObject(jo, "user", user);
        date = JsonUtils.optDate(jo, "date", MeetApp.DATE_TIME_FORMAT);
        count = jo.optInt("count");
    }

    public UserProfile getUser() {
        return user;
    }

    public Date getDate() {
        return date;
    }
}
