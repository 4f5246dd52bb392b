/*
 * Holds the status, numeric code and message of a server reply, read from a JSON object by
 * parseNode or from an XML element by parseXml. isError judges the reply from status alone, and
 * the JSON route keeps the whole source object only when that reply is an error.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ApiResponse implements JsonItemHandler, XmlModel {

	private String status;
	private int code;
	private String message;
	
	private JSONObject rawJson;
	
	@Override
	public final JsonItemHandler createChild() {
		return null;
	}
	
	@Override
	public void parseNode(JSONObject obj) {
		status = obj.optString("@status");
		code = obj.optInt("code", 0);
		message = obj.optString("message");

		// Must come after status is assigned, because isError reads it.
		if (isError()) {
			rawJson = obj;
		}
	}
	
	@Override
	public void parseXml(Element e) {
		status = e.getAttribute("status");
		String strCode = XmlParser.getText(e, "code");
		// A missing or empty code gives 0, and non-numeric text throws NumberFormatException.
		code = (strCode != null && strCode.length() > 0) ? Integer.parseInt(strCode) : 0;
		message = XmlParser.getText(e, "message");
	}
	
	public String getVersion() {
		return null;
	}
	
	public final boolean isError() {
		// The match ignores case. A null status, which only happens before either parse runs,
		// counts as an error.
		return status == null ? true : "error".equals(status.toLowerCase());
	}

	public final int getCode() {
		return code;
	}

	public final String getMessage() {
		return message;
	}
	
	public final JSONObject getRawJson() {
		return rawJson;
	}

}
