// Stand-in for the host's (Confluence) ISearch: a query with the page of hits asked for.
package com.atlassian.confluence.search.v2;

public interface ISearch {

    SearchQuery getQuery();

    int getStartOffset();

    int getLimit();
}
