// Stand-in for the host's (Confluence) DefaultConversionContext: the context of one page render.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {

    private final PageContext pageContext;
    private final Map<String, Object> properties = new HashMap<>();

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    @Override
    public String getOutputType() {
        return pageContext.getOutputType();
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public String getPropertyAsString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }
}
