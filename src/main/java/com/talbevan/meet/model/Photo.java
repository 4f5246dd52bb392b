package com.talbevan.meet.model;

import com.talbevan.RecyclableBitmapDrawable;
import com.talbevan.json.JsonItemHandler;
import com.talbevan.xml.XmlModel;
import com.talbevan.xml.XmlParser;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A photo on the server, or a local preview of one being sent. The preview drawable is not saved
 * with the object. equals and hashCode stay identity-based: photos are page keys (PhotoPagerAdapter).
 */
public final class Photo implements JsonItemHandler, XmlModel, Serializable {
	private long id;
	private String url;
	private int commentCount;
	private boolean commentsDisabled;

	private transient RecyclableBitmapDrawable drawable;

	public Photo() {
	}

	public Photo(RecyclableBitmapDrawable drawable) {
		this.drawable = drawable;
	}

	@Override
	public final JsonItemHandler createChild() {
		return new Photo();
	}

	@Override
	public final void parseNode(JSONObject node) {
		id = node.optLong("@id", 0);
		url = node.optString("@url", null);
		commentCount = node.optInt("@commentsCount");
		commentsDisabled = node.optBoolean("@commentsDisabled");
	}

	@Override
	public final void parseXml(Element e) {
		id = XmlParser.getLong(e, "id");
		url = e.getAttribute("url");
		commentCount = XmlParser.getInt(e, "commentsCount");
		commentsDisabled = XmlParser.getBoolean(e, "commentsDisabled");
	}

	public final long getId() {
		return id;
	}

	/**
	 * The id as the string the image requests send.
	 */
	public final String getImageId() {
		return Long.toString(id);
	}

	public final String getUrl() {
		return url;
	}

	public final int getCommentCount() {
		return commentCount;
	}

	public final boolean isCommentsDisabled() {
		return commentsDisabled;
	}

	public final RecyclableBitmapDrawable getCachedDrawable() {
		return drawable;
	}

	/**
	 * The image cache is keyed by url.
	 */
	public final String getCacheKey() {
		return url;
	}
}
