/*
 * Static helpers that read typed values from DOM elements: dates, ints, longs and booleans from
 * attributes, and text and nested models from descendant elements. A missing or empty attribute
 * gives a default (0, false or null), so callers get a value without checking for presence.
 */
package com.talbevan.xml;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class XmlParser {

    /**
     * A date that fails to parse is logged and returns null, the same as a missing attribute.
     */
    public static Date parseDate(Element element, String attrName, DateFormat dateFormat) {
        String dateStr = element.getAttribute(attrName);
        Date date = null;
        if (dateStr != null && dateStr.length() > 0) {
            try {
                date = dateFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public static Element findElement(Element parent, String name) {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children. So the first match may be nested deeper.
        NodeList nodes = parent.getElementsByTagName(name);
        Element child = null;
        if (nodes.getLength() > 0) {
            child = (Element) nodes.item(0);
        }
        return child;
    }

    public static void parseChild(Element parent, String name, XmlModel handler) {
        Element node = findElement(parent, name);
        if (node != null) {
            // The handler is only called when a matching element exists. Otherwise the model is
            // left untouched.
            handler.parseXml(node);
        }
    }

    public static String getText(Element element, String name) {
        String text;
        Element child = findElement(element, name);
        if (child != null && child.hasChildNodes()) {
            // Only the first child node's value is returned. Text split across several nodes, or a
            // first child that is an element, gives an incomplete result or null.
            text = child.getFirstChild().getNodeValue();
        } else {
            text = null;
        }
        return text;
    }

    public static int getInt(Element element, String attrName) {
        String str = element.getAttribute(attrName);
        int result = 0;
        if (str != null && str.length() > 0) {
            // Non-numeric text makes Integer.parseInt throw NumberFormatException. Only empty
            // input falls back to 0.
            result = Integer.parseInt(str);
        }
        return result;
    }

    public static long getLong(Element element, String name) {
        String attr = element.getAttribute(name);
        long result = 0;
        if (attr != null && attr.length() > 0) {
            result = Long.parseLong(attr);
        }
        return result;
    }

    public static boolean getBoolean(Element element, String attr) {
        String str = element.getAttribute(attr);
        boolean result = false;
        if (str != null && str.length() > 0) {
            // Boolean.parseBoolean is true only for "true" in any case. Every other non-empty
            // value gives false.
            result = Boolean.parseBoolean(str);
        }
        return result;
    }
}
