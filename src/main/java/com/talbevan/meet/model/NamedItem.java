/*
 * An id and name pair that parseNode reads from the JSON keys "@id" and "@name"; toString returns
 * the name. withName builds an item with id -1, whereas parseNode gives 0 when "@id" is missing.
 */
package com.talbevan.meet.model;

import com.talbevan.json.JsonItemHandler;

import org.json.JSONObject;

public final class NamedItem implements JsonItemHandler {
	private long id;
	private String name;

	public static NamedItem withName(String name) {
		NamedItem namedItem = new NamedItem();
		namedItem.id = -1;
		namedItem.name = name;

		return namedItem;
	}

	@Override
	public final JsonItemHandler createChild() {
		return new NamedItem();
	}

	@Override
	public final void parseNode(JSONObject node) {
		id = node.optLong("@id");
		name = node.optString("@name");
	}

	public final long getId() {
		return id;
	}

	@Override
	public final String toString() {
		return name;
	}
}
