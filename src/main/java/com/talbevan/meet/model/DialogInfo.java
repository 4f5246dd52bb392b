package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.json.JsonUtils;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A server dialog asking to confirm a deep link. JSON keys carry an "@" prefix, XML uses the same
 * names as attributes; the user (the target of the link) is a child object in both.
 */
public final class DialogInfo implements JsonItemHandler, XmlModel {
	private String id;
	private String message;
	private String positiveText;
	private String negativeText;
	private String link;
	private UserProfile user;

	@Override
	public final JsonItemHandler createChild() {
		return new DialogInfo();
	}

	@Override
	public final void parseNode(JSONObject node) {
		id = node.optString("@id", null);
		message = node.optString("@message", null);
		positiveText = node.optString("@positiveText", null);
		// Absent means the dialog has no negative button.
		negativeText = node.optString("@negativeText", null);
		link = node.optString("@link", null);
		if (!node.isNull("user")) {
			user = new UserProfile();
			JsonUtils.parseObject(node, "user", user);
		}
	}

	@Override
	public final void parseXml(Element e) {
		id = e.getAttribute("id");
		message = e.getAttribute("message");
		positiveText = e.getAttribute("positiveText");
		negativeText = e.hasAttribute("negativeText") ? e.getAttribute("negativeText") : null;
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

	public final String getMessage() {
		return message;
	}

	public final String getPositiveText() {
		return positiveText;
	}

	public final String getNegativeText() {
		return negativeText;
	}

	public final String getLink() {
		return link;
	}

	public final UserProfile getUser() {
		return user;
	}
}
