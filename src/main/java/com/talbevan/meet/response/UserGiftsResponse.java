package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.Gift;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UserGiftsResponse extends ListResponse {

    /**
     * Reads "gift" entries under "userGifts" as model.Gift objects, not response.Gift. items is
     * rebuilt on every call.
     */
    public void parseNode(JSONObject jo) {
        JSONObject userGiftsNode = getObject(jo, "userGifts");
        items = new ArrayList();
        JsonUtils.fillListFromField(userGiftsNode, "gift", items, new Gift());
    }
}
