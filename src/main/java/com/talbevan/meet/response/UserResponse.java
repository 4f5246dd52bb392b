/*
 * Fills one UserProfile from the "user" child of a JSON or XML response, after the base parsing.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.UserProfile;
import com.talbevan.xml.XmlParser;

import org.json.JSONObject;
import org.w3c.dom.Element;

public final class UserResponse extends ApiResponse {

    private UserProfile user;

    public UserResponse() {
        user = new UserProfile();
    }

    /**
     * Takes an existing profile that both parse methods then update in place; the no-argument
     * constructor creates a new one up front.
     */
    public UserResponse(UserProfile user) {
        this.user = user;
    }

    public void parseNode(JSONObject jsonObject) {
        super.parseNode(jsonObject);
        JsonUtils.parseObject(jsonObject, "user", user);
    }

    public void parseXml(Element el) {
        super.parseXml(el);
        XmlParser.parseChild(el, "user", user);
    }

    public UserProfile getUser() {
        return user;
    }
}
