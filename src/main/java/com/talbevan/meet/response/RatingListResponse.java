/*
 * Builds the item list from the "user" entries of the "ratingList" object as UserProfile objects.
 * The list is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public final class RatingListResponse extends ListResponse {

    @Override
    public void parseNode(JSONObject jo) {
        JSONObject node = getObject(jo, "ratingList");
        items = new ArrayList();
        JsonUtils.fillListFromField(node, "user", items, new UserProfile());
    }
}
