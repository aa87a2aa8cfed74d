// Stand-in for the host's (Confluence) XhtmlContent: reads storage format (XHTML with ac: macros).
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XhtmlContent {

    public static final String AC = "http://atlassian.com/content";
    public static final String RI = "http://atlassian.com/resource/identifier";

    /** Parses a storage body; its nodes are the children of the returned document's root. */
    public static Document parse(String storage) throws XhtmlException {
        String xml = "<!DOCTYPE storage [<!ENTITY nbsp \"&#160;\">]>"
                + "<storage xmlns:ac=\"" + AC + "\" xmlns:ri=\"" + RI + "\">" + storage + "</storage>";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new XhtmlException("Invalid storage format: " + e.getMessage(), e);
        }
    }

    /** Calls the handler for each macro of the body, nested ones too, in document order. */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler)
            throws XhtmlException {
        NodeList macros = parse(storage).getElementsByTagNameNS(AC, "structured-macro");
        for (int i = 0; i < macros.getLength(); i++) {
            handler.handle(new MacroDefinition((Element) macros.item(i)));
        }
    }

    /** The renderer's stand-in: the host renders macro bodies before a macro runs, so storage is given back. */
    public String convertStorageToView(String storage, ConversionContext context)
            throws XMLStreamException, XhtmlException {
        return storage;
    }
}
