/*
 * Builds the item list from the "comment" entries of the "comments" object, reading each into a
 * Visit. The list is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.Visit;

import java.util.ArrayList;

import org.json.JSONObject;

public final class CommentsResponse extends ListResponse {

    public void parseNode(JSONObject jo) {
        JSONObject commentsNode = getObject(jo, "comments");
        items = new ArrayList();
        JsonUtils.fillListFromField(commentsNode, "comment", items, new Visit());
    }
}
