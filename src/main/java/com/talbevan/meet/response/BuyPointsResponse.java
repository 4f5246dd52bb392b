/*
 * Reads the "Buy" object of a response into a version string and a list of Product entries taken
 * from its "BuyPoints" array.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BuyPointsResponse extends ApiResponse {

    private String version;
    private List buyPoints;


    public void parseNode(JSONObject node) {
        super.parseNode(node);
        // The list is created before the check. So when "Buy" is missing, getBuyPoints returns an
        // empty list rather than null, while version stays null.
        buyPoints = new ArrayList(5);
        JSONObject buyPointsNode = node.optJSONObject("Buy");
        if (buyPointsNode != null) {
            version = buyPointsNode.optString("@version");
            JsonUtils.fillList(JsonUtils.optArray(buyPointsNode, "BuyPoints"), buyPoints, new Product());
        }
    }

    public List getBuyPoints() {
        return buyPoints;
    }

    public String getVersion() {
        return version;
    }
}
