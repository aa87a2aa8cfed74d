/*
 * Finds content that still uses the deck and card macros (unmigrated) or already uses the
 * tab-group and tab macros (migrated), limited to blog posts, drafts, pages and comments. Full
 * lists are gathered by paging through the search in batches of 500. Counts instead run a
 * one-result search and read the total match count. Each search object is built by reflection, so
 * the same code can call whichever ContentSearch constructor the running Confluence version has.
 * Search or reflection failures are logged and produce an empty or partial list or a count of
 * zero, not an exception.
 */
package net.customware.confluence.plugin.composition.admin.impl;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.DefaultSearchResults;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.util.GeneralUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.customware.confluence.plugin.composition.admin.CloudMigrationItemsFetcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudMigrationItemsFetcherImpl implements CloudMigrationItemsFetcher {
  private static final Logger LOG = LoggerFactory.getLogger(CloudMigrationItemsFetcherImpl.class);

  /**
   * The content-type filter applied to both combined queries, so matches in other content types
   * are left out of both lists and counts.
   */
  private static final Collection<ContentTypeEnum> TYPES_TO_SEARCH =
          Arrays.asList(ContentTypeEnum.BLOG, ContentTypeEnum.DRAFT, ContentTypeEnum.PAGE, ContentTypeEnum.COMMENT);
  private static final SearchQuery DECK_SEARCH_QUERY = new MacroUsageQuery("deck");
  private static final SearchQuery CARD_SEARCH_QUERY = new MacroUsageQuery("card");
  private static final SearchQuery TAB_GROUP_SEARCH_QUERY = new MacroUsageQuery("tab-group");
  private static final SearchQuery TAB_SEARCH_QUERY = new MacroUsageQuery("tab");
  /**
   * Matches content that contains a deck or a card macro and is one of the searched types.
   */
  private static final SearchQuery DECK_AND_CARD_SEARCH_QUERY =
          BooleanQuery.andQuery(
                  BooleanQuery.orQuery(DECK_SEARCH_QUERY, CARD_SEARCH_QUERY),
                  new ContentTypeQuery(TYPES_TO_SEARCH));
  private static final SearchQuery TAB_GROUP_AND_TAB_SEARCH_QUERY =
          BooleanQuery.andQuery(
                  BooleanQuery.orQuery(TAB_GROUP_SEARCH_QUERY, TAB_SEARCH_QUERY),
                  new ContentTypeQuery(TYPES_TO_SEARCH));
  private final SearchManager searchManager;
  /**
   * Page size for fetchUnmigrated only; the count methods ask for a single result.
   */
  private static final int MAX_RESULTS = 500;
  private static final String ERROR_MESSAGE = "Error while generating search query via reflection";

  @Autowired
  public CloudMigrationItemsFetcherImpl(SearchManager searchManager) {
    this.searchManager = searchManager;
  }

  @Override
  public List<SearchResult> fetchUnmigrated() {
    SearchResults results;
    List<SearchResult> unmigratedPages = new ArrayList<>();

    int offset = 0;
    // Each pass asks for the next page starting at offset. With 1,120 matches, passes start at 0,
    // 500 and 1,000 and return 500, 500 and 120 results.
    do {
      try {
        ISearch searchCriteria = getContentSearchClass(DECK_AND_CARD_SEARCH_QUERY,
                offset,
                MAX_RESULTS);
        results = searchManager.search(searchCriteria);
        final List<SearchResult> batchedSearchResults = results.getAll();
        unmigratedPages.addAll(batchedSearchResults);
        // Advances by the number actually returned rather than by MAX_RESULTS, so a short page
        // does not skip results.
        offset += batchedSearchResults.size();
      } catch (InvalidSearchException e) {
        // An empty result is assigned so the loop condition has a value to test; pages gathered
        // before the failure stay in the returned list.
        results = new DefaultSearchResults(Collections.emptyList(), 0);
        LOG.error("Error encountered while searching for pages with Deck & Cards macros to migrate", e);
      } catch (ReflectiveOperationException e) {
        results = new DefaultSearchResults(Collections.emptyList(), 0);
        LOG.error(ERROR_MESSAGE, e);
      }

    } while (!results.isLastPage());

    return unmigratedPages;
  }


  @Override
  public int fetchMigratedCount() {
    try {
      // A limit of 1 keeps the fetched page minimal; the count comes from the unfiltered total,
      // not from the single result.
      ISearch searchQuery = getContentSearchClass(TAB_GROUP_AND_TAB_SEARCH_QUERY, 0, 1);
      SearchResults searchResults = searchManager.search(searchQuery);
      return searchResults.getUnfilteredResultsCount();
    } catch (InvalidSearchException e) {
      LOG.error("Error encountered while searching for pages with Tab Group & Tab macros", e);
      return 0;
    } catch (ReflectiveOperationException e) {
      LOG.error(ERROR_MESSAGE, e);
      return 0;
    }
  }

  @Override
  public int fetchUnmigratedCount() {
    try {
      ISearch searchQuery = getContentSearchClass(DECK_AND_CARD_SEARCH_QUERY, 0, 1);
      SearchResults searchResults = searchManager.search(searchQuery);
      return searchResults.getUnfilteredResultsCount();
    } catch (InvalidSearchException e) {
      LOG.error("Error encountered while searching for pages with Deck & Cards macros to migrate", e);
      return 0;
    } catch (ReflectiveOperationException e) {
      LOG.error(ERROR_MESSAGE, e);
      return 0;
    }
  }


  /**
   * Chooses the constructor by version prefix only: any version string starting with "7" takes the
   * five-argument path, and every other version takes the four-argument one.
   */
  private boolean isConfluence7() {
    return GeneralUtil.getVersionNumber().startsWith("7");
  }

  private ISearch getContentSearchClass(SearchQuery searchQuery,
                                        int startOffSet,
                                        int limit) throws ReflectiveOperationException {
    Class<?> contentSearchClass = Class.forName("com.atlassian.confluence.search.v2.ContentSearch");
    if (isConfluence7()) {
      Class<?> searchFilterClass = Class.forName("com.atlassian.confluence.search.v2.SearchFilter");
      Constructor<?> constructor = contentSearchClass.getConstructor(SearchQuery.class, SearchSort.class,
              searchFilterClass, int.class, int.class);
      // Sort and filter are passed as null; the arguments are positional, so their order must
      // match the constructor looked up above.
      return (ContentSearch) constructor.newInstance(searchQuery, null, null, startOffSet, limit);
    } else {
      Constructor<?> constructor = contentSearchClass.getConstructor(SearchQuery.class, SearchSort.class,
              int.class, int.class);
      return (ContentSearch) constructor.newInstance(searchQuery, null, startOffSet, limit);
    }

  }
}
