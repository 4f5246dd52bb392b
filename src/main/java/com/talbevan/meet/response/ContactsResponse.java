/*
 * Builds the item list from the "contact" entries of the "contacts" object, reading each into a
 * UserProfile. The list is replaced on every call.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ContactsResponse extends ListResponse {

    public void parseNode(JSONObject node) {
        JSONObject contactsNode = getObject(node, "contacts");
        items = new ArrayList();
        JsonUtils.fillListFromField(contactsNode, "contact", items, new UserProfile());
    }
}
