package com.talbevan.meet.response;

import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Photo;

import org.json.JSONObject;

public final class PhotoResponse extends ApiResponse {

    private Photo photo;

    /**
     * Takes the photo from "photo" or, failing that, from "file". With neither present, photo
     * keeps its previous value, which is null on a new instance.
     */
    public void parseNode(JSONObject jo) {
        super.parseNode(jo);
        JSONObject o = jo.optJSONObject("photo");
        if (o == null) {
            o = jo.optJSONObject("file");
        }
        if (o != null) {
            photo = new Photo();
            photo.parseNode(o);
        }
    }

    public Photo getPhoto() {
        return photo;
    }
}
