package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A server popup over the current screen; a tap confirms it and opens its deep link. JSON keys
 * carry an "@" prefix, XML uses the same names as attributes; the user is a child object in both.
 */
public final class PopupInfo implements JsonItemHandler, XmlModel {
	private String id;
	private String text;
	private int duration;
	private String link;
	private UserProfile user;

	@Override
	public final JsonItemHandler createChild() {
		return new PopupInfo();
	}

	@Override
	public final void parseNode(JSONObject node) {
		id = node.optString("@id", null);
		text = node.optString("@text", null);
		duration = node.optInt("@duration");
		link = node.optString("@link", null);
		if (!node.isNull("user")) {
			user = new UserProfile();
			JsonUtils.parseObject(node, "user", user);
		}
	}

	@Override
	public final void parseXml(Element e) {
		id = e.getAttribute("id");
		text = e.getAttribute("text");
		duration = XmlParser.getInt(e, "duration");
		link = e.getAttribute("link");
		Element userElement = XmlParser.findElement(e, "user");
		if (userElement != null) {
			user = new UserProfile();
			user.parseXml(userElement);
		}
	}

	public final String getId() {
		return id;
	}

	public final String getText() {
		return text;
	}

	/**
	 * In seconds.
	 */
	public final int getDuration() {
		return duration;
	}

	public final String getLink() {
		return link;
	}

	/**
	 * The deep link opened on a tap, the same as getLink.
	 */
	public final String getAction() {
		return link;
	}

	public final UserProfile getTarget() {
		return user;
	}
}
