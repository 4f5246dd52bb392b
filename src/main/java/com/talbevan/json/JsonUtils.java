/*
 * Static helpers that read optional fields from org.json trees without throwing, and fill lists
 * through a chain of JsonItemHandler objects.
 */
package com.talbevan.json;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils
{
	/**
	 * Returns null when the key is absent, empty or cannot be parsed; a parse failure only prints
	 * a stack trace.
	 */
	public static Date optDate(JSONObject node, String key, DateFormat dateFormat)
	{
		Date date = null;
		String dateStr = node.optString(key);
		if(dateStr != null && dateStr.length() > 0)
		{
			try
			{
				date = dateFormat.parse(dateStr);
			}
			catch(ParseException pe)
			{
				pe.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Accepts a field holding either an array or a single object: {"a":{"x":1}} yields a
	 * one-element array with that object, and a missing or scalar field yields null.
	 */
	public static JSONArray optArray(JSONObject node, String field)
	{
		JSONArray list = node.optJSONArray(field);
		if(list == null)
		{
			final JSONObject elem = node.optJSONObject(field);
			if(elem != null)
			{
				list = new JSONArray();
				list.put(elem);
			}
		}
		return list;
	}

	public static JSONArray optNestedArray(JSONObject node, String objectField, String field)
	{
		JSONObject elem = node.optJSONObject(objectField);
		return elem != null ? optArray(elem, field) : null;
	}

	/**
	 * Each object element is parsed into the current handler, which is itself added to the list;
	 * createChild then supplies the handler for the next element. Non-object entries are skipped,
	 * so [obj, 5, obj] adds two handlers.
	 */
	public static void fillList(JSONArray jsonArray, List list, JsonItemHandler handler)
	{
		if(jsonArray != null)
		{
			final int count = jsonArray.length();
			for(int i = 0; i < count; i++)
			{
				final JSONObject elem = jsonArray.optJSONObject(i);
				if(elem != null)
				{
					handler.parseNode(elem);
					list.add(handler);
					handler = handler.createChild();
				}
			}
		}
	}

	public static void parseObject(JSONObject node, String field, JsonItemHandler handler)
	{
		final JSONObject elem = node.optJSONObject(field);
		if(elem != null)
		{
			handler.parseNode(elem);
		}
	}

	public static void fillListFromField(JSONObject node, String field, List list, JsonItemHandler itemHandler)
	{
		if(node != null)
		{
			fillList(optArray(node, field), list, itemHandler);
		}
	}
}
