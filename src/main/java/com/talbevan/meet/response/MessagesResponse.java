/*
 * Builds the item list from the "message" entries of the "messages" object as Message2 objects,
 * and reads an unread count.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.Message2;

import java.util.ArrayList;

import org.json.JSONObject;

public final class MessagesResponse extends ListResponse {
    private int unreadMessagesCount;

    public void parseNode(JSONObject jo) {
        JSONObject messagesNode = getObject(jo, "messages");
        items = new ArrayList();
        JsonUtils.fillListFromField(messagesNode, "message", items, new Message2());
        // The count sits under "@count" of the top-level "unreadMessages" object, outside
        // "messages". When that object is absent, the previous value is kept.
        JSONObject unreadNode = jo.optJSONObject("unreadMessages");
        if (unreadNode != null) {
            unreadMessagesCount = unreadNode.optInt("@count");
        }
    }
}
