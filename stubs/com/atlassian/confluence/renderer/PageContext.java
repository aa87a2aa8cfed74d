// Stand-in for the host's (Confluence) PageContext: the content a render is for and its output type.
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageContext {

    private final ContentEntityObject entity;
    private String outputType = "display";

    public PageContext(ContentEntityObject entity) {
        this.entity = entity;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    /** "display" on a page; "pdf" or "word" in an export. */
    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
