// Stand-in for the host's (Confluence) ContentSearch: a search over content.
package com.atlassian.confluence.search.v2;

/**
 * The sort argument is ignored in this stub, unlike Confluence, which keeps it and orders hits by
 * it.
 */
public class ContentSearch implements ISearch {

    private final SearchQuery query;
    private final int startOffset;
    private final int limit;

    public ContentSearch(SearchQuery query, SearchSort sort, int startOffset, int limit) {
        this.query = query;
        this.startOffset = startOffset;
        this.limit = limit;
    }

    @Override
    public SearchQuery getQuery() {
        return query;
    }

    @Override
    public int getStartOffset() {
        return startOffset;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
