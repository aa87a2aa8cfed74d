/*
 * Admin action behind the migration page. It shows counts and status, and its run action starts
 * the migrator on another thread unless a run is already marked in progress. Page counts come from
 * the items fetcher, progress and the last-run time come from the migrator, and the page URL comes
 * from the global base URL. The three services are set by setter injection and must be present
 * before any action or getter is called.
 */
package net.customware.confluence.plugin.composition.admin;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Display the migration notice page.
 */
public class CloudMigratorAction extends ConfluenceActionSupport {

  private static final Logger LOG = LoggerFactory.getLogger(CloudMigratorAction.class);
  private static final String ACTION_RESPONSE_SUCCESS = "success";
  private static final String ACTION_RESPONSE_VIEW = "view";
  private static final String ACTION_MIGRATION_START = "start";
  
  
  /**
   * Marked transient so the injected services are left out of any serialized form of the action.
   */
  private transient CloudMigrationItemsFetcher cloudMigrationItemsFetcher;
  private transient CloudMigrator cloudMigrator;
  private transient ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;

  public String doViewMigration() {
    LOG.debug("{} visited pre-migration page", AuthenticatedUserThreadLocal.get().getFullName());
    return ACTION_RESPONSE_VIEW;
  }

  public String doRunMigration() {
    // Returns the view without starting anything when the migrator reports a run in progress. The
    // migrator checks again under its own lock, so a race past this check still starts only one
    // run.
    if (getMigrationProgressState()) {
      return ACTION_RESPONSE_VIEW;
    }

    //  Run migration in a separate thread, as the user who asked for it
    CompletableFuture.runAsync(threadLocalDelegateExecutorFactory.createRunnable(cloudMigrator::start));
    // The action returns at once; runAsync with no executor uses the default async pool, and the
    // outcome of the run is not tracked here.
    return ACTION_RESPONSE_SUCCESS;
  }

  // get API
  public int getUnmigratedPagesCount() {
    return cloudMigrationItemsFetcher.fetchUnmigratedCount();
  }

  public String getMigrationPageURL() {
    return GeneralUtil.getGlobalSettings().getBaseUrl() + "/admin/plugins/composition/comp-cloud-migrator.action";
  }

  /**
   * True only when the request's "start" parameter is exactly "true".
   */
  public boolean isMigrationTriggered() {
    final String startMigration = getCurrentRequest().getParameter(ACTION_MIGRATION_START);
    return "true".equals(startMigration);
  }

  //get API
  public int getMigratedPagesCount() {
    return cloudMigrationItemsFetcher.fetchMigratedCount();
  }

  public boolean getMigrationProgressState() {
    return cloudMigrator.isInProgress();
  }

  public long getLastMigrationTimestamp() {
    return cloudMigrator.getLastMigrationTimestamp();
  }

  @Autowired
  public void setCompositionCloudMigrationItemsFetcher(CloudMigrationItemsFetcher cloudMigrationItemsFetcher) {
    this.cloudMigrationItemsFetcher = cloudMigrationItemsFetcher;
  }
  
  @Autowired
  public void setCompositionCloudMigrator(CloudMigrator cloudMigrator) {
    this.cloudMigrator = cloudMigrator;
  }

  @Autowired
  public void setThreadLocalDelegateExecutorFactory(ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory) {
    this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
  }
}
