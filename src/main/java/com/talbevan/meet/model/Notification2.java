/*
 * Models one server notification whose type string decides which fields are filled. JSON input is
 * a wrapper object whose single key names the type, while XML input is an element whose tag name
 * is the type. Both parsers branch through the same chain of is* checks and fill only that type's
 * fields, leaving the rest null or zero. createChild hands the current type on, which decides
 * whether a child unwraps its node.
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

public final class Notification2 implements JsonItemHandler, XmlModel {
	/**
	 * Holds 17 names, one for each is* check except "dialog".
	 */
	public static final String[] ALL_TYPES = new String[] {
			"anotherLongPoll",
			"clientClosed",
			"noSession",
			"throwUser",
			"timeOut",
			"newMessage",
			"serviceOrdered",
			"serviceExpired",
			"systemMessage",
			"sentGift",
			"purchasePoints",
			"userFavMe",
			"userWatchMe",
			"serverUnderMaintenance",
			"infoMessage",
			"popupNotification",
			"newBuzz"
	};

	/**
	 * A subset of ALL_TYPES; when parsed, each of these six types gets a date plus message text, a
	 * gift, points or a user.
	 */
	public static final String[] MESSAGE_TYPES = new String[] {
			"systemMessage",
			"sentGift",
			"purchasePoints",
			"userFavMe",
			"userWatchMe",
			"infoMessage"
	};

	/**
	 * Stays null until the constructor or a parser sets it; while it is null, parseNode reads the
	 * type from the JSON wrapper.
	 */
	private String type;
	private long contactId;
	private Message2 message;
	private int unreadCount;
	private int contactUnreadCount;
	private String serviceName;
	private Date date;
	private String messageText;
	private Gift gift;
	private UserProfile user;
	private int points;

	private DialogInfo dialog;
	private PopupInfo popup;
	private int count;

	public Notification2() {

	}

	/**
	 * Presetting the type makes parseNode treat the given node as the body itself, without
	 * unwrapping.
	 */
	public Notification2(String type) {
		this.type = type;
	}

	public final boolean isServerUnderMaintenance() {
		return "serverUnderMaintenance".equals(type);
	}

	public final boolean isInfoMessage() {
		return "infoMessage".equals(type);
	}

	public final boolean isDialog() {
		return "dialog".equals(type);
	}

	public final boolean isPopupNotification() {
		return "popupNotification".equals(type);
	}

	public final boolean isNewBuzz() {
		return "newBuzz".equals(type);
	}




	@Override
	public final JsonItemHandler createChild() {
		// Copies the type, so children of an untyped parent unwrap their own nodes while children
		// of a typed parent read the node directly.
		return new Notification2(type);
	}

	@Override
	public final void parseNode(JSONObject node) {
		if (type == null) {
			// The first key names the type and its value is the body. For example, {"newBuzz":
			// {"@count": 3}} sets type to newBuzz and reads count 3 from the inner object.
			type = node.names().optString(0);
			node = node.optJSONObject(type);
		}

		// A type without a branch here, such as anotherLongPoll, leaves every field at its
		// default.
		if (isNewMessage()) {
			contactId = node.optLong("contactId");
			message = new Message2();
			JsonUtils.parseObject(node, "message", message);

			JSONObject unreadObj = node.optJSONObject("unreadMessages");
			// A missing unread object leaves the matching count at 0.
			if (unreadObj != null)
				unreadCount = unreadObj.optInt("@count");

			unreadObj = node.optJSONObject("contactUnreadMessages");
			if (unreadObj != null)
				contactUnreadCount = unreadObj.optInt("@count");

		} else if (isServiceOrdered() || isServiceExpired()) {
			serviceName = node.optString("@serviceName");

		} else if (isSystemMessage()) {
			messageText = node.optString("@message");
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

		} else if (isSentGift()) {
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

			gift = new Gift();
			JsonUtils.parseObject(node, "gift", gift);

		} else if (isPurchasePoints()) {
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

			points = node.optInt("points");
			messageText = node.optString("@message");

		} else if (isUserFavMe()) {
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

			// isNull is true for a missing key and for an explicit JSON null, so user stays null
			// in both cases.
			if (!node.isNull("user")) {
				user = new UserProfile();
				JsonUtils.parseObject(node, "user", user);
			}

		} else if (isUserWatchMe()) {
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

			if (!node.isNull("user")) {
				user = new UserProfile();
				JsonUtils.parseObject(node, "user", user);
			}

		} else if (isInfoMessage()) {
			messageText = node.optString("@message");
			date = JsonUtils.optDate(node, "@date", MeetApp.DATE_TIME_FORMAT);

		} else if (isDialog()) {
			dialog = new DialogInfo();
			// DialogInfo and PopupInfo are handed the unwrapped body and parse it themselves.
			dialog.parseNode(node);

		} else if (isPopupNotification()) {
			popup = new PopupInfo();
			popup.parseNode(node);

		} else if (isNewBuzz()) {
			count = node.optInt("@count");
		}
	}

	@Override
	public final void parseXml(Element e) {
		// The type is always taken from the tag name, overwriting any type set by the constructor.
		type = e.getNodeName();

		if (isNewMessage()) {
			String strContactId = XmlParser.getText(e, "contactId");
			// Null or empty text gives 0; non-numeric text makes Long.parseLong throw
			// NumberFormatException.
			contactId = strContactId != null && strContactId.length() > 0 ? Long.parseLong(strContactId) : 0;

			message = new Message2();
			XmlParser.parseChild(e, "message", message);

			Element unreadElement = XmlParser.findElement(e, "unreadMessages");
			if (unreadElement != null) unreadCount = XmlParser.getInt(unreadElement, "count");

			unreadElement = XmlParser.findElement(e, "contactUnreadMessages");
			if (unreadElement != null) contactUnreadCount = XmlParser.getInt(unreadElement, "count");

		} else if (isServiceOrdered() || isServiceExpired()) {
			// In XML these values are attributes named without the "@" prefix that the JSON keys
			// use.
			serviceName = e.getAttribute("serviceName");

		} else if (isSystemMessage()) {
			messageText = e.getAttribute("message");
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

		} else if (isSentGift()) {
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			gift = new Gift();
			XmlParser.parseChild(e, "gift", gift);

		} else if (isPurchasePoints()) {
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			points = XmlParser.getInt(e, "points");
			messageText = e.getAttribute("message");

		} else if (isUserFavMe()) {
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			// The user is found as a child element and parsed directly; if there is none, user
			// stays null.
			Element userElement = XmlParser.findElement(e, "user");
			if (userElement != null) {
				user = new UserProfile();
				user.parseXml(userElement);
			}

		} else if (isUserWatchMe()) {
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

			Element userElement = XmlParser.findElement(e, "user");
			if (userElement != null) {
				user = new UserProfile();
				user.parseXml(userElement);
			}

		} else if (isInfoMessage()) {
			messageText = e.getAttribute("message");
			date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);

		} else if (isDialog()) {
			dialog = new DialogInfo();
			// The element itself, not a child, goes to DialogInfo, matching the JSON path, which
			// passes the unwrapped body.
			dialog.parseXml(e);

		} else if (isPopupNotification()) {
			popup = new PopupInfo();
			popup.parseXml(e);

		} else if (isNewBuzz()) {
			count = XmlParser.getInt(e, "count");
		}

	}


	public final String getServiceName() {
		return serviceName;
	}

	public final Message2 getMessage() {
		return message;
	}

	public final long getContactId() {
		return contactId;
	}

	public final int getUnreadCount() {
		return unreadCount;
	}

	public final int getContactUnreadCount() {
		return contactUnreadCount;
	}

	public final Date getDate() {
		return date;
	}

	public final String getMessageText() {
		return messageText;
	}

	public final Gift getGift() {
		return gift;
	}

	public final UserProfile getUser() {
		return user;
	}

	public final DialogInfo getDialog() {
		return dialog;
	}

	public final PopupInfo getPopup() {
		return popup;
	}

	public final int getCount() {
		return count;
	}

	public final boolean isAnotherLongPoll() {
		return "anotherLongPoll".equals(type);
	}

	public final boolean isClientClosed() {
		return "clientClosed".equals(type);
	}

	public final boolean isNoSession() {
		return "noSession".equals(type);
	}

	public final boolean isThrowUser() {
		return "throwUser".equals(type);
	}

	public final boolean isTimeOut() {
		return "timeOut".equals(type);
	}

	public final boolean isNewMessage() {
		return "newMessage".equals(type);
	}

	public final boolean isServiceOrdered() {
		return "serviceOrdered".equals(type);
	}

	public final boolean isServiceExpired() {
		return "serviceExpired".equals(type);
	}

	public final boolean isSystemMessage() {
		return "systemMessage".equals(type);
	}

	public final boolean isSentGift() {
		return "sentGift".equals(type);
	}

	public final boolean isPurchasePoints() {
		return "purchasePoints".equals(type);
	}

	public final boolean isUserFavMe() {
		return "userFavMe".equals(type);
	}

	public final boolean isUserWatchMe() {
		return "userWatchMe".equals(type);
	}
}
