package net.customware.confluence.plugin.composition.admin;

import com.atlassian.confluence.search.v2.SearchResult;

import java.util.List;

/**
 * Finds the content still to migrate from deck and card to tab-group and tab, and counts it.
 */
public interface CloudMigrationItemsFetcher {

    List<SearchResult> fetchUnmigrated();

    int fetchMigratedCount();

    int fetchUnmigratedCount();
}
