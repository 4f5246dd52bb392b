/*
 * Parses one buzz feed entry from an XML element whose tag name is its type. Distance, date and
 * user are read for every entry. The type then decides whether a photo, a gift or a status
 * attribute is also read. The is* checks compare the stored tag name, so they all return false
 * until parseXml has run.
 */
package com.talbevan.meet.model;

import com.talbevan.meet.MeetApp;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import java.util.Date;

import org.w3c.dom.Element;

public final class BuzzItem implements XmlModel {
	private String type;

	private long distance;
	private Date date;
	private UserProfile user;
	private Photo photo;
	private Gift gift;

	private String status;

	public final Date getDate() {
		return date;
	}

	@Override
	public final void parseXml(Element e) {
		type = e.getNodeName();
		distance = XmlParser.getLong(e, "distance");
		date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		user = new UserProfile();
		XmlParser.parseChild(e, "user", user);

		if (isAddPhoto()) {
			photo = new Photo();
			XmlParser.parseChild(e, "photo", photo);

		} else if (isSentGift()) {
			gift = new Gift();
			XmlParser.parseChild(e, "gift", gift);

		} else if (isChangeStatus()) {
			// Status comes from an attribute of the entry itself, not from a child element.
			status = e.getAttribute("status");
		}


	}

	public final UserProfile getUser() {
		return user;
	}

	public final Photo getPhoto() {
		return photo;
	}

	public final Gift getGift() {
		return gift;
	}

	public final String getStatus() {
		return status;
	}

	public final boolean isAddPhoto() {
		return "buzzAddPhoto".equals(type);
	}

	public final boolean isSentGift() {
		return "buzzSentGift".equals(type);
	}

	public final boolean isChangeStatus() {
		return "buzzChangeStatus".equals(type);
	}

	public final boolean isRegistration() {
		return "buzzReg".equals(type);
	}
}
