// Stand-in for the host's (Confluence) Page.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public class Page extends ContentEntityObject {

    private final String spaceKey;

    public Page(String spaceKey, String title, String body) {
        this.spaceKey = spaceKey;
        setTitle(title);
        setBodyAsString(body);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    @Override
    public String getType() {
        return "page";
    }
}
