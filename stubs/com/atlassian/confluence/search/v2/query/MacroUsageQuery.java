// Stand-in for the host's (Confluence) MacroUsageQuery: content whose storage body holds a macro.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.HashSet;
import java.util.Set;

public class MacroUsageQuery implements SearchQuery {

    private final String macroName;

    public MacroUsageQuery(String macroName) {
        this.macroName = macroName;
    }

    @Override
    public boolean matches(ContentEntityObject content) {
        Set<String> names = new HashSet<>();
        try {
            new XhtmlContent().handleMacroDefinitions(content.getBodyAsString(), null, m -> names.add(m.getName()));
        } catch (XhtmlException e) {
            // A body that cannot be parsed counts as no match in this stub, while Confluence
            // answers this query from its search index.
            return false;
        }
        return names.contains(macroName);
    }
}
