/*
 * Fills a Message2 from the "message" object of a response, after the base parsing in ApiResponse.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Message2;

import org.json.JSONObject;

public final class MessageResponse extends ApiResponse {

    private Message2 message;

    public MessageResponse() {
    }

    /**
     * Takes a Message2 for parseNode to fill in place; with the no-argument constructor, parseNode
     * creates one instead.
     */
    public MessageResponse(Message2 message) {
        this.message = message;
    }

    public void parseNode(JSONObject node) {
        super.parseNode(node);
        if (message == null)
            message = new Message2();
        JsonUtils.parseObject(node, "message", message);
    }
}
