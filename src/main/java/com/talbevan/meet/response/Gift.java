/*
 * Holds one gift's id, point cost and image URLs, read from a JSON object whose keys carry an "@"
 * prefix.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonItemHandler;

import org.json.JSONObject;

public final class Gift implements JsonItemHandler {
    private int costInPoints;

    private long id;

    private String smallUrl;

    private String largeUrl;

    public JsonItemHandler createChild() {
        return new Gift();
    }

    /**
     * Missing keys leave 0 for the numbers and an empty string for the URLs.
     */
    public void parseNode(JSONObject jo) {
        costInPoints = jo.optInt("@costInPoints");
        id = jo.optLong("@id");
        smallUrl = jo.optString("@smallUrl");
        largeUrl = jo.optString("@largeUrl");
    }

    public int getCostInPoints() {
        return costInPoints;
    }

    public long getId() {
        return id;
    }

    public String getSmallUrl() {
        return smallUrl;
    }
}
