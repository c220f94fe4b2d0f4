package com.renranor.datalock_resources.endpoints;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the server's XML answers.
 */
public class XmlParser {

    /**
     * The parsed document; an empty one when the text is not XML.
     */
    public Document parseXml(String xml) {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // Configuration failure is treated as unrecoverable.
            throw new IllegalStateException(e);
        }
        try {
            // A null text throws from StringReader, and that exception is not caught here.
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException e) {
            // Malformed text gives an empty document whose getDocumentElement is null.
            return builder.newDocument();
        }
    }

    /**
     * The text of the first element with the tag under the given one; "" when there is none.
     */
    public String getChildText(Element element, String tag) {
        if (element == null) {
            return "";
        }
        // Searches all descendants, not only direct children. The first match in document order
        // wins.
        NodeList nodes = element.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        // Returns the text of all nested nodes joined together.
        return nodes.item(0).getTextContent();
    }
}
