/*
 * Contract for parsing one JSON object into itself and producing a fresh sibling handler.
 */
package com.talbevan.json;

import org.json.JSONObject;

public interface JsonItemHandler
{
	void parseNode(JSONObject elem);

	JsonItemHandler createChild();
}
