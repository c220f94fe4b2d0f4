package com.renranor.datalock_resources.endpoints;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads the server's XML answers.
 */
public class XmlParser {

    /**
     * The parsed document; an empty one when the text is not XML.
     */
    public Document parseXml(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                return factory.newDocumentBuilder().newDocument();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of the first element with the tag under the given one; "" when there is none.
     */
    public String getChildText(Element element, String tag) {
        if (element == null) {
            return "";
        }
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        return nodes.item(0).getTextContent();
    }
}
