package com.talbevan.meet.response;

import org.json.JSONObject;

public final class WinkBombResponse extends BalanceResponse {

    private int count;
    private int points;

    public void parseNode(JSONObject node) {
        // BalanceResponse parses the balance first. "winkBombResult" then gives the count, which
        // stays 0 when that object is absent.
        super.parseNode(node);
        JSONObject bNode = node.optJSONObject("winkBombResult");
        if (bNode != null) {
            count = bNode.optInt("@count");
            points = bNode.optInt("@points");
        }
    }

    public int getCount() {
        return count;
    }
}
