/*
 * Parses an XML "buzzList" element into a hasMore flag and a list of BuzzItem entries, one for
 * each element child.
 */
package com.talbevan.meet.response;

import com.talbevan.meet.model.BuzzItem;
import com.talbevan.meet.model.ListResponse;
import com.talbevan.xml.XmlParser;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BuzzListResponse extends ListResponse {

    private boolean hasMore;

    public void parseXml(Element el) {
        // When getElement returns null, hasMore and items keep whatever values they had before.
        el = getElement(el, "buzzList");
        if (el != null) {
            hasMore = XmlParser.getBoolean(el, "hasMore");
            // Presized with getCount() from ListResponse. The capacity only affects allocation,
            // not how many items are read.
            items = new ArrayList<Object>(getCount());
            NodeList nodes = el.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // Text and comment nodes between the elements are skipped.
                if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    BuzzItem buzzItem = new BuzzItem();
                    buzzItem.parseXml((Element) node);
                    items.add(buzzItem);
                }
            }
        }
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
