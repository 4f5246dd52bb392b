package com.talbevan.meet.response;

import org.json.JSONObject;

/**
 * The answer to a reported purchase: the order's own status ("accepted" once the server takes it)
 * and, when the server sends a balance, the new point count.
 */
public final class AddMoneyResponse extends BalanceResponse {

    private String status;
    private boolean pointsChanged;

    public void parseNode(JSONObject node) {
        super.parseNode(node);
        JSONObject orderNode = node.optJSONObject("order");
        status = orderNode != null ? orderNode.optString("@status", null) : null;
        pointsChanged = node.has("balance");
    }

    public String getStatus() {
        return status;
    }

    public boolean isPointsChanged() {
        return pointsChanged;
    }
}
