/*
 * Reads the point balance and its availability from a response's "balance" object, after the base
 * parsing in ApiResponse.
 */
package com.talbevan.meet.response;

import com.talbevan.meet.model.ApiResponse;

import org.json.JSONObject;

public class BalanceResponse extends ApiResponse {

    private int points;
    private boolean available = true;

    public void parseNode(JSONObject node) {
        super.parseNode(node);
        JSONObject balanceNode = node.optJSONObject("balance");
        if (balanceNode != null) {
            available = !balanceNode.optBoolean("@unavailable");
            points = balanceNode.optInt("@points");
        }
    }

    public int getPoints() {
        return points;
    }

    public boolean isAvailable() {
        return available;
    }
}
