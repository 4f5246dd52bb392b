/*
 * Turns a response, given as JSON or XML, into a list of Notification2 events.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ApiResponse;
import com.talbevan.meet.model.Notification2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class EventsResponse extends ApiResponse {

    private List events;

    /**
     * The last step adds an entry unconditionally. So after this method the list always holds at
     * least one event, even for a root with none of the expected fields.
     */
    public void parseNode(JSONObject jo) {
        events = new ArrayList();
        JsonUtils.fillListFromField(jo, "events", events, new Notification2());
        // No "events" list: try each typed field, then treat the root itself as a single event
        if (events.size() == 0) {
            for (String type : Notification2.ALL_TYPES) {
                // Each typed field is read with a Notification2 constructed with that type's name.
                // Every type is tried, so entries from several types are gathered in ALL_TYPES
                // order.
                JsonUtils.fillListFromField(jo, type, events, new Notification2(type));
            }
        }
        if (events.size() == 0) {
            Notification2 notificationObject = new Notification2();
            notificationObject.parseNode(jo);
            events.add(notificationObject);
        }
    }

    /**
     * Every element child of el becomes one Notification2. Unlike parseNode, an element with no
     * element children yields an empty list.
     */
    public void parseXml(Element el) {
        events = new ArrayList();
        NodeList nodes = el.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Notification2 notificationObject = new Notification2();
                notificationObject.parseXml((Element) node);
                events.add(notificationObject);
            }
        }
    }

    public List getEvents() {
        return events;
    }
}
