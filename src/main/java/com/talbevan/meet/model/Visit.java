/*
 * Records one visit from another member, parsed from JSON only: an id, a time, the visitor's
 * profile and an optional text. The two-argument constructor builds one locally without an id or a
 * time.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet.MeetApp;

import java.util.Date;

import org.json.JSONObject;

public final class Visit implements JsonItemHandler {

	private long id;
	private Date time;
	private UserProfile user;
	private String text;

	public Visit() {}
	
	public Visit(UserProfile user, String text) {
		this.user = user;
		this.text = text;
	}
	
	@Override
	public JsonItemHandler createChild() {
		return new Visit();
	}

	@Override
	public void parseNode(JSONObject obj) {
		id = obj.optLong("@id", 0);
		time = JsonUtils.optDate(obj, "@time", MeetApp.DATE_TIME_FORMAT);
		
		// A new UserProfile is always assigned first, so getUser is non-null after parseNode even
		// when "user" is absent.
		user = new UserProfile();
		JsonUtils.parseObject(obj, "user", user);
		
		text = obj.optString("text");
	}

	public Date getTime() {
		return time;
	}

	public UserProfile getUser() {
		return user;
	}

	public String getText() {
		return text;
	}
	
}
