// Stand-in for the host's (Confluence) BooleanQuery: all or any of several queries.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Arrays;

public final class BooleanQuery {

    private BooleanQuery() {
    }

    public static SearchQuery andQuery(SearchQuery... queries) {
        return (ContentEntityObject content) -> Arrays.stream(queries).allMatch(q -> q.matches(content));
    }

    public static SearchQuery orQuery(SearchQuery... queries) {
        return (ContentEntityObject content) -> Arrays.stream(queries).anyMatch(q -> q.matches(content));
    }
}
