package com.talbevan.meet.model;

import com.talbevan.xml.XmlParser;

import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A page of a list. Subclasses fill items; getObject and getElement, which every subclass calls
 * first, also parse the base status and read the list node's totalCount.
 */
public class ListResponse extends ApiResponse {

	protected List items;
	private int totalCount;

	protected JSONObject getObject(JSONObject root, String key) {
		super.parseNode(root);
		JSONObject node = root.optJSONObject(key);
		if (node != null) {
			totalCount = node.optInt("@totalCount");
		}
		return node;
	}

	protected Element getElement(Element root, String name) {
		super.parseXml(root);
		Element e = name.equals(root.getNodeName()) ? root : XmlParser.findElement(root, name);
		if (e != null) {
			totalCount = XmlParser.getInt(e, "totalCount");
		}
		return e;
	}

	public List getItems() {
		return items;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * The size announced by the server, used only to presize a list.
	 */
	protected int getCount() {
		return totalCount;
	}
}
