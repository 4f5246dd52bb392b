/*
 * Builds the item list from the "user" entries of the "users" object as UserProfile objects. The
 * list is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UsersResponse extends ListResponse {

    public void parseNode(JSONObject jo) {
        JSONObject usersNode = getObject(jo, "users");
        items = new ArrayList();
        JsonUtils.fillListFromField(usersNode, "user", items, new UserProfile());
    }
}
