// Stand-in for the host's (Confluence) PageCreateEvent: published when a page is first saved.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.core.ContentEntityObject;

public class PageCreateEvent {

    private final ContentEntityObject content;

    public PageCreateEvent(ContentEntityObject content) {
        this.content = content;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}
