/*
 * Maps location levels to their wire strings. fromValue turns any string other than "country" or
 * "region", null included, into CITY.
 */
package com.talbevan.meet.model;

public enum LocationType {

	COUNTRY("country"),
	STATE("region"),
	CITY("city");
	
	private final String value;
	
	private LocationType(String value) {
		this.value = value;
	}
	
	public static LocationType fromValue(String value) {
		return (COUNTRY.value.equals(value)) ? COUNTRY :
			   (STATE.value.equals(value)) ? STATE : CITY;
	}
	
	public final String getValue() {
		return value;
	}

}
