/*
 * Builds the item list from the "guest" entries of the "guests" object as Guest objects. The list
 * is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public final class GuestsResponse extends ListResponse {

    public void parseNode(JSONObject jo) {
        JSONObject guestsNode = getObject(jo, "guests");
        items = new ArrayList();
        JsonUtils.fillListFromField(guestsNode, "guest", items, new Guest());
    }
}
