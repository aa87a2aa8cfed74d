// Stand-in for the host's (Confluence) SearchResults: one page of hits.
package com.atlassian.confluence.search.v2;

import java.util.List;

public interface SearchResults {

    List<SearchResult> getAll();

    boolean isLastPage();

    /** How many contents match in all. */
    int getUnfilteredResultsCount();
}
