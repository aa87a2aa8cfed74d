// Stand-in for the host's (Confluence) DefaultSearchResults.
package com.atlassian.confluence.search.v2;

import java.util.List;

public class DefaultSearchResults implements SearchResults {

    private final List<SearchResult> results;
    private final int unfilteredResultsCount;
    private final int startOffset;

    public DefaultSearchResults(List<SearchResult> results, int unfilteredResultsCount) {
        this(results, unfilteredResultsCount, 0);
    }

    public DefaultSearchResults(List<SearchResult> results, int unfilteredResultsCount, int startOffset) {
        this.results = results;
        this.unfilteredResultsCount = unfilteredResultsCount;
        this.startOffset = startOffset;
    }

    @Override
    public List<SearchResult> getAll() {
        return results;
    }

    @Override
    public boolean isLastPage() {
        return startOffset + results.size() >= unfilteredResultsCount;
    }

    @Override
    public int getUnfilteredResultsCount() {
        return unfilteredResultsCount;
    }
}
