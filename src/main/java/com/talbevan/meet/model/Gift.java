/*
 * Holds a sent gift's image, send date and user. parseNode fills these from JSON and parseXml
 * fills the same fields from XML. Both parsers replace user and image with new objects on every
 * call, so the null checks in getImageUrl and getUserName matter only before any parse.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.meet.MeetApp;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class Gift implements JsonItemHandler, XmlModel {
	private Photo image;
	private Date sendDate;
	private UserProfile user;

	@Override
	public final JsonItemHandler createChild() {
		return new Gift();
	}

	@Override
	public final void parseNode(JSONObject node) {
		user = new UserProfile();
		JsonUtils.parseObject(node, "user", user);

		image = new Photo();
		JsonUtils.parseObject(node, "image", image);

		// In JSON the date sits under the "@sendDate" key, while the XML path looks it up under
		// "sendDate".
		sendDate = JsonUtils.optDate(node, "@sendDate", MeetApp.DATE_TIME_FORMAT);
	}

	@Override
	public final void parseXml(Element e) {
		user = new UserProfile();
		XmlParser.parseChild(e, "user", user);

		image = new Photo();
		XmlParser.parseChild(e, "image", image);

		sendDate = XmlParser.parseDate(e, "sendDate", MeetApp.DATE_TIME_FORMAT);
	}

	public final String getImageUrl() {
		return image != null ? image.getUrl() : null;
	}

	public final UserProfile getUser() {
		return user;
	}

	public final String getUserName() {
		return user != null ? user.getName() : null;
	}

	public final Date getSendDate() {
		return sendDate;
	}
}
