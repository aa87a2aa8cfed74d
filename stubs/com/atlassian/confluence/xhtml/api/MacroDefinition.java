// Stand-in for the host's (Confluence) MacroDefinition: one ac:structured-macro of a storage body.
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MacroDefinition {

    private final String name;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    /** Reads the macro's name and its own ac:parameter children. */
    public MacroDefinition(Element macro) {
        this.name = macro.getAttributeNS(XhtmlContent.AC, "name");
        // Only the name and parameters are read in this stub, while Confluence's MacroDefinition
        // also holds the macro's body.
        for (Node child = macro.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "parameter".equals(child.getLocalName())
                    && XhtmlContent.AC.equals(child.getNamespaceURI())) {
                parameters.put(((Element) child).getAttributeNS(XhtmlContent.AC, "name"), child.getTextContent());
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getParameter(String parameterName) {
        return parameters.get(parameterName);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
