// Stand-in for the host's (Confluence) ConversionContext: what a macro knows of the render it runs in.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {

    String getOutputType();

    Object getProperty(String name);

    String getPropertyAsString(String name);

    void setProperty(String name, Object value);

    /** The content being rendered. */
    ContentEntityObject getEntity();
}
