/*
 * Runs the storage-format migration of deck and card content. It fetches the unmigrated search
 * results and wraps them in a batch work source of 100 items, using a transformer that maps each
 * hit to a content object. The work source goes to a four-thread batch runner together with a
 * migration task created for the current user. An in-progress flag and the last start time are
 * kept in Bandana under the global Confluence context, where the status getters read them. start
 * sets the flag before any work and clears it in finally, so a failed run does not leave the flag
 * set.
 */
package net.customware.confluence.plugin.composition.admin.impl;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.content.render.xhtml.migration.BatchTask;
import com.atlassian.confluence.content.render.xhtml.migration.BatchableWorkSource;
import com.atlassian.confluence.content.render.xhtml.migration.macro.SearchResultsBatchWorkSource;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.base.Function;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.customware.confluence.plugin.composition.admin.CloudContentMigrationTaskFactory;
import net.customware.confluence.plugin.composition.admin.CloudMigrationItemsFetcher;
import net.customware.confluence.plugin.composition.admin.CloudMigrator;
import net.customware.confluence.plugin.composition.admin.DeckCardStorageFormatMigrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudMigratorImpl implements CloudMigrator {

  /**
   * Bandana keys: the flag is stored as the string "true" or "false", and the timestamp as a long
   * of epoch milliseconds.
   */
  public static final String COMPOSITION_MIGRATION_STARTED_KEY = "net.customware.confluence.plugin.composition-cloud-migration-started";
  public static final String COMPOSITION_LAST_MIGRATION_TIMESTAMP = "net.customware.confluence.plugin.composition-cloud-last-migration-timestamp";

  private static final Logger LOG = LoggerFactory.getLogger(CloudMigratorImpl.class);
  private final BandanaContext bandanaContext;
  private final BandanaManager bandanaManager;
  private final CloudContentMigrationTaskFactory cloudContentMigrationTaskFactory;
  private final CloudMigrationItemsFetcher cloudMigrationItemsFetcher;
  private final DeckCardStorageFormatMigrator deckCardStorageFormatMigrator;
  private final SearchManager searchManager;
  private static final String THREAD_NAME = "composition-macro-migrator";
  private static final int BATCH_SIZE = 100;
  private static final int NUM_THREADS = 4;
  private final TransactionTemplate transactionTemplate;

  @Autowired
  public CloudMigratorImpl(CloudMigrationItemsFetcher cloudMigrationItemsFetcher,
                           SearchManager searchManager,
                           DeckCardStorageFormatMigrator deckCardStorageFormatMigrator,
                           BandanaManager bandanaManager,
                           CloudContentMigrationTaskFactory cloudContentMigrationTaskFactory,
                           TransactionTemplate transactionTemplate) {
    this.cloudMigrationItemsFetcher = cloudMigrationItemsFetcher;
    this.searchManager = searchManager;
    this.deckCardStorageFormatMigrator = deckCardStorageFormatMigrator;
    this.bandanaManager = bandanaManager;
    this.cloudContentMigrationTaskFactory = cloudContentMigrationTaskFactory;
    this.transactionTemplate = transactionTemplate;
    this.bandanaContext = new ConfluenceBandanaContext();
  }

  @Override
  public void start() {
    // The flag is checked and stored under one lock before any work begins, so a second start that
    // arrives while a run is under way does nothing. The timestamp marks the start of a run.
    synchronized (this) {
      if (isInProgress()) {
        return;
      }
      setMigrationStarted(true);
    }
    // Recorded after the flag is set and before fetching, so it holds the start time of the run,
    // not its end.
    recordLastMigration(System.currentTimeMillis());
    try {
      List<SearchResult> unmigratedContents = cloudMigrationItemsFetcher.fetchUnmigrated();

      BatchableWorkSource<ContentEntityObject> workSource =
              new SearchResultsBatchWorkSource(searchManager,
                      unmigratedContents,
                      BATCH_SIZE,
                      searchableToCEOTransformer);

      BatchTask<ContentEntityObject> batchTask = cloudContentMigrationTaskFactory.create(deckCardStorageFormatMigrator,
              AuthenticatedUserThreadLocal.get());
      CustomWorkSourceBatchRunner<ContentEntityObject> batchRunner =
              new CustomWorkSourceBatchRunner<>(THREAD_NAME, NUM_THREADS, transactionTemplate);

      // run returns the per-item failures; each one is logged separately and the method then
      // carries on normally.
      batchRunner.run(workSource, batchTask)
              .forEach(e -> LOG.error("Migration for Composition Cloud failed for a content", e));
      LOG.debug("update tasks done for {} number of contents", unmigratedContents.size());
    } catch (InterruptedException e) {
      LOG.error("Migration for Composition Cloud interrupted", e);
      // Restores the interrupt status that catching the exception cleared, so code further up the
      // thread can still see it.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      LOG.error("Migration for Composition Cloud has execution error", e);
    } catch (Exception e) {
      LOG.error("Migration for Composition Cloud encountered an error", e);
    } finally {
      // Runs on success and after every caught failure, so a stale flag never blocks the next
      // start.
      setMigrationStarted(false);
    }
  }

  @Override
  public long getLastMigrationTimestamp() {
    // A null stored value becomes the string "null", which fails to parse and yields 0.
    String storedTimestamp = String.valueOf(bandanaManager.getValue(bandanaContext, COMPOSITION_LAST_MIGRATION_TIMESTAMP));
    try {
      return Long.parseLong(storedTimestamp);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  @Override
  public boolean isInProgress() {
    String storedState = String.valueOf(bandanaManager.getValue(bandanaContext, COMPOSITION_MIGRATION_STARTED_KEY));
    // Likewise, a null value becomes "null", which parseBoolean reads as false, so no stored flag
    // means not in progress.
    return Boolean.parseBoolean(storedState);
  }

  private void recordLastMigration(long timestamp) {
    bandanaManager.setValue(bandanaContext, COMPOSITION_LAST_MIGRATION_TIMESTAMP, timestamp);
  }

  private void setMigrationStarted(boolean state) {
    bandanaManager.setValue(bandanaContext, COMPOSITION_MIGRATION_STARTED_KEY, Boolean.toString(state));
  }

  /**
   * Maps a search hit to the content to migrate. Anything that is not a ContentEntityObject, or
   * whose body type is not XHTML, maps to null; otherwise the object itself is returned.
   */
  private static final Function<Searchable, ContentEntityObject> searchableToCEOTransformer = from -> {
    if (!(from instanceof ContentEntityObject)) {
      return null;
    } else {
      BodyContent bodyContent = ((ContentEntityObject) from).getBodyContent();
      if (!bodyContent.getBodyType().equals(BodyType.XHTML)) {
        return null;
      }
      return (ContentEntityObject) from;
    }
  };


}
