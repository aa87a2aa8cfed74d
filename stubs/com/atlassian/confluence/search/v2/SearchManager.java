// Stand-in for the host's (Confluence) SearchManager: evaluates a query over the stand-in content store.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SearchManager {

    private final PageManager pageManager;

    public SearchManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    /** The matching contents in id order, from the search's offset up to its limit. */
    public SearchResults search(ISearch search) throws InvalidSearchException {
        if (search.getQuery() == null || search.getStartOffset() < 0 || search.getLimit() < 0) {
            throw new InvalidSearchException("A search needs a query, an offset and a limit");
        }
        List<SearchResult> hits = pageManager.getContents().stream()
                .filter(search.getQuery()::matches)
                .map(content -> new SearchResult(content.getId()))
                .collect(Collectors.toList());
        int from = Math.min(search.getStartOffset(), hits.size());
        int to = (int) Math.min((long) from + search.getLimit(), hits.size());
        return new DefaultSearchResults(hits.subList(from, to), hits.size(), from);
    }

    /** Loads the contents the hits name; hits whose content is gone are left out. */
    public List<Searchable> convertToEntities(List<SearchResult> results) {
        return results.stream()
                .map(result -> (ContentEntityObject) pageManager.getById(result.getContentId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
