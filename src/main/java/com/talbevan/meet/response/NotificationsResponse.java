/*
 * Reads notifications into Notification2 items, either from a JSON "notifications" object or from
 * an XML "notifications" element.
 */
package com.talbevan.meet.response;

import com.talbevan.json.JsonUtils;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.meet.model.Notification2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NotificationsResponse extends ListResponse {

    public void parseNode(JSONObject jo) {
        JSONObject node = getObject(jo, "notifications");
        items = new ArrayList();
        // Only the field names in MESSAGE_TYPES are read. Each item is built with its type name,
        // and the items end up grouped by type in that array's order.
        for (String type : Notification2.MESSAGE_TYPES) {
            JsonUtils.fillListFromField(node, type, items, new Notification2(type));
        }
    }

    public void parseXml(Element el) {
        el = getElement(el, "notifications");
        // When the element is missing, items keeps its earlier value.
        if (el != null) {
            items = new ArrayList();
            NodeList nodes = el.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    Notification2 notification = new Notification2();
                    notification.parseXml((Element) node);
                    items.add(notification);
                }
            }
        }
    }

    /**
     * Never returns null: a missing list is replaced by an empty one, which is then kept in items.
     */
    public List getItems() {
        if (items == null)
            items = new ArrayList(0);
        return items;
    }
}
