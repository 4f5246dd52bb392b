/*
 * Lets a model object read its fields from a DOM element. XmlParser.parseChild hands it the child
 * it finds.
 */
package com.talbevan.xml;

import org.w3c.dom.Element;

public interface XmlModel {

    void parseXml(Element element);

}
