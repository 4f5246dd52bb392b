/*
 * Reads a Photo from the "photo" object of a response, falling back to a "file" object.
 */
package com.talbevan.meet.response;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Photo;

import org.json.JSONObject;

public final class PhotoResponse extends ApiResponse {

    private Photo photo;

    public void parseNode(JSONObject jo) {
        super.parseNode(jo);
        JSONObject photoNode = jo.optJSONObject("photo");
        // "photo" wins when both objects are present; when neither is present, photo stays null.
        if (photoNode == null) {
            photoNode = jo.optJSONObject("file");
        }
        if (photoNode != null) {
            photo = new Photo();
            photo.parseNode(photoNode);
        }
    }

    public Photo getPhoto() {
        return photo;
    }
}
