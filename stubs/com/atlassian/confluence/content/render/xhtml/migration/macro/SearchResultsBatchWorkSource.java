// Stand-in for the host's (Confluence) SearchResultsBatchWorkSource: search hits loaded in batches.
package com.atlassian.confluence.content.render.xhtml.migration.macro;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.content.render.xhtml.migration.BatchableWorkSource;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SearchResultsBatchWorkSource<T> implements BatchableWorkSource<T> {

    private final SearchManager searchManager;
    private final List<List<SearchResult>> batches;
    private final Function<Searchable, T> transformer;
    private int next;

    public SearchResultsBatchWorkSource(SearchManager searchManager, List<SearchResult> results, int batchSize,
                                        Function<Searchable, T> transformer) {
        this.searchManager = searchManager;
        this.batches = Lists.partition(results, batchSize);
        this.transformer = transformer;
    }

    @Override
    public int numberOfBatches() {
        return batches.size();
    }

    @Override
    public synchronized List<T> getBatch() {
        if (next >= batches.size()) {
            return Collections.emptyList();
        }
        List<T> batch = new ArrayList<>();
        for (Searchable searchable : searchManager.convertToEntities(batches.get(next++))) {
            batch.add(transformer.apply(searchable));
        }
        batch.removeIf(Objects::isNull);
        return batch;
    }
}
