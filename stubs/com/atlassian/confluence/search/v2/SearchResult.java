// Stand-in for the host's (Confluence) SearchResult: one hit, naming the content found.
package com.atlassian.confluence.search.v2;

public class SearchResult {

    private final long contentId;

    public SearchResult(long contentId) {
        this.contentId = contentId;
    }

    public long getContentId() {
        return contentId;
    }
}
