package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Message2;

import org.json.JSONObject;

public final class MessageResponse extends ApiResponse {

    private Message2 message2;

    public MessageResponse() {
    }

    public MessageResponse(Message2 message2) {
        this.message2 = message2;
    }

    /**
     * Parses into the Message2 passed to the constructor, if any, so a caller can fill an existing
     * object. Only the no-argument form creates one.
     */
    public void parseNode(JSONObject node) {
        super.parseNode(node);
        if (message2 == null)
            message2 = new Message2();
        JsonUtils.parseObject(node, "message", message2);
    }
}
