/*
 * Reads the balance through BalanceResponse, then the "@count" and "@points" of a "winkBombResult"
 * object; both stay 0 when that object is absent.
 */
package com.talbevan.meet.response;

import org.json.JSONObject;

public final class WinkBombResponse extends BalanceResponse {

    private int count;
    private int points;

    public void parseNode(JSONObject node) {
        super.parseNode(node);
        JSONObject resultNode = node.optJSONObject("winkBombResult");
        if (resultNode != null) {
            count = resultNode.optInt("@count");
            points = resultNode.optInt("@points");
        }
    }

    public int getCount() {
        return count;
    }
}
