/*
 * Fills a Visit from the "comment" object of a response, after the base parsing in ApiResponse.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Visit;

import org.json.JSONObject;

public final class CommentResponse extends ApiResponse {

    private Visit comment;

    public CommentResponse() {
    }

    /**
     * Takes a Visit for parseNode to fill in place; with the no-argument constructor, parseNode
     * creates one instead.
     */
    public CommentResponse(Visit comment) {
        this.comment = comment;
    }

    public void parseNode(JSONObject jo) {
        super.parseNode(jo);
        if (comment == null)
            comment = new Visit();
        JsonUtils.parseObject(jo, "comment", comment);
    }
}
