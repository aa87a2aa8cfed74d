// Stand-in for the host's (Confluence) ConfluenceEntityObject: anything stored with an id.
package com.atlassian.confluence.core;

public abstract class ConfluenceEntityObject {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }
}
