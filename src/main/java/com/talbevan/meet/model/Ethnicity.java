/*
 * Lists ethnicity choices, each pairing a numeric code with a string resource for its display
 * name. fromValue scans the constants in order and maps any unknown code to UNDEFINED instead of
 * null.
 */
package com.talbevan.meet.model;

import android.content.res.Resources;

import com.talbevan.meet.R;

public enum Ethnicity {
	UNDEFINED(0, R.string.eth_undef),
	LATINO(1, R.string.eth_latino),
	BLACK(2, R.string.eth_black),
	NATIVE(3, R.string.eth_native),
	ASIAN(4, R.string.eth_asian),
	INDIAN(5, R.string.eth_indian),
	PACIFIC(6, R.string.eth_pacific),
	WHITE(7, R.string.eth_white),
	EAST(8, R.string.eth_east),
	MIX(9, R.string.eth_mix);

	private int value;
	private int nameRes;

	private Ethnicity(int value, int nameRes) {
		this.value = value;
		this.nameRes = nameRes;
	}

	public static Ethnicity fromValue(int value) {
		for (Ethnicity e : values())
			if (e.value == value)
				return e;

		return UNDEFINED;
	}

	public final int getValue() {
		return value;
	}

	public final String getName(Resources res) {
		return res.getString(nameRes);
	}
}
