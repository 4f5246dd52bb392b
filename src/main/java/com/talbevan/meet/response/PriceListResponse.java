/*
 * Reads the "priceList" object into a version string and a list of PaidService entries taken from
 * its "price" array.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.PaidService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PriceListResponse extends ApiResponse {

    private String version;
    private List prices;

    public void parseNode(JSONObject node) {
        super.parseNode(node);
        JSONObject priceListNode = node.optJSONObject("priceList");
        // Unlike BuyPointsResponse, both version and prices stay null when "priceList" is missing,
        // so callers of getPrices must handle null.
        if (priceListNode != null) {
            version = priceListNode.optString("@version");
            prices = new ArrayList();
            JsonUtils.fillList(JsonUtils.optArray(priceListNode, "price"), prices, new PaidService());
        }
    }

    public List getPrices() {
        return prices;
    }

    public String getVersion() {
        return version;
    }
}
