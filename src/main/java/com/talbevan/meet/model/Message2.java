/*
 * Represents one chat message, filled from JSON by parseNode or from XML by parseXml, with an
 * optional attached Photo parsed by the same format's route. Direction and type are kept as raw
 * strings and are tested against fixed words only by isIncome and isWink.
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

public final class Message2 implements JsonItemHandler, XmlModel {

	private long messageId;
	private String direction, type;
	
	private Date date;
	private String text;
	private Photo attachedFile;
	
	public Message2() {}
	/**
	 * Builds a message holding only text. Id, direction, type and date stay unset, so isIncome and
	 * isWink return false.
	 */
	public Message2(String text) {
		this.text = text;
	}
	
	@Override
	public JsonItemHandler createChild() {
		return new Message2();
	}
	
	@Override
	public void parseNode(JSONObject obj) {
		messageId = obj.optLong("@id", 0);
		direction = obj.optString("@direction");
		type = obj.optString("@type");
		date = JsonUtils.optDate(obj, "@date", MeetApp.DATE_TIME_FORMAT);
		
		text = obj.optString("text");

		// isNull is true both for a missing key and for an explicit JSON null, so a Photo is made
		// only for a real value. Otherwise attachedFile keeps whatever it held before.
		if (!obj.isNull("attachedFile")) {
			 attachedFile = new Photo();
			 JsonUtils.parseObject(obj, "attachedFile", attachedFile);
		}
	}
	
	@Override
	public void parseXml(Element e) {
		messageId = XmlParser.getLong(e, "id");
		direction = e.getAttribute("direction");
		type = e.getAttribute("type");
		date = XmlParser.parseDate(e, "date", MeetApp.DATE_TIME_FORMAT);
		text = XmlParser.getText(e, "text");
		
		Element fileElement = XmlParser.findElement(e, "attachedFile");
		// A missing attachedFile element leaves the field unchanged, as on the JSON path.
		if (fileElement != null) {
			attachedFile = new Photo();
			attachedFile.parseXml(fileElement);
		}
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getText() {
		return text;
	}

	public Photo getAttachedFile() {
		return attachedFile;
	}

	public void setAttachedFile(Photo attachedFile) {
		this.attachedFile = attachedFile;
	}

	public boolean isIncome() {
		return "income".equals(direction);
	}
	
	public boolean isWink() {
		return "wink".equals(type);
	}

}
