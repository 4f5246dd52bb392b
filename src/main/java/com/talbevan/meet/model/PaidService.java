/*
 * Describes a purchasable service read from a JSON object's "@"-prefixed keys. A missing key
 * leaves 0 for the numeric fields and an empty string for the text fields, since optString
 * defaults to "" and the numeric reads default to 0.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;

import java.io.Serializable;

import org.json.JSONObject;

public final class PaidService implements JsonItemHandler, Serializable {

	private long id;
	private String serviceName, durationUnits;
	private int duration, costInPoints;
	
	@Override
	public JsonItemHandler createChild() {
		return new PaidService();
	}

	@Override
	public void parseNode(JSONObject obj) {
		id = obj.optLong("@id", 0);
		serviceName = obj.optString("@serviceName"); 
		durationUnits = obj.optString("@durationUnits");
		duration = obj.optInt("@duration", 0);
		costInPoints = obj.optInt("@costInPoints", 0);
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getDurationUnits() {
		return durationUnits;
	}

	public int getDuration() {
		return duration;
	}

	public int getCostInPoints() {
		return costInPoints;
	}

	public long getId() {
		return id;
	}

}
