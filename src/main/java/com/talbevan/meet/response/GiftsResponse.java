/*
 * Builds the item list from the "gift" entries of the "gifts" object as response Gift objects. The
 * list is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public final class GiftsResponse extends ListResponse {

    public void parseNode(JSONObject jo) {
        JSONObject giftsNode = getObject(jo, "gifts");
        items = new ArrayList();
        JsonUtils.fillListFromField(giftsNode, "gift", items, new Gift());
    }
}
