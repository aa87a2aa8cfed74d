// Stand-in for the host's (Confluence) PageUpdateEvent: published when a page is saved again.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageUpdateEvent {

    private final ContentEntityObject newContent;
    private final ContentEntityObject oldContent;

    public PageUpdateEvent(ContentEntityObject newContent, ContentEntityObject oldContent) {
        this.newContent = newContent;
        this.oldContent = oldContent;
    }

    public ContentEntityObject getNew() {
        return newContent;
    }

    /** The version before the update, or null. */
    public ContentEntityObject getOld() {
        return oldContent;
    }
}
