/*
 * Builds the batch task that the cloud migration runs over each content. The storage body goes
 * through DeckCardStorageFormatMigrator. A changed body is written back and saved through the
 * PageManager, with the given user set as the authenticated user on this thread for the save. The
 * thread's previous user is restored afterwards.
 */
package net.customware.confluence.plugin.composition.admin;

import com.atlassian.confluence.content.render.xhtml.migration.BatchTask;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates the task that migrates one content: its storage body is rewritten by the migrator and,
 * when that changed it, saved as the given user.
 */
public class CloudContentMigrationTaskFactory {

    private final PageManager pageManager;

    @Autowired
    public CloudContentMigrationTaskFactory(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public BatchTask<ContentEntityObject> create(DeckCardStorageFormatMigrator migrator, ConfluenceUser user) {
        // The index and batch size are not read. The boolean returned tells the caller whether
        // this content was rewritten and saved.
        return (content, index, batchSize) -> {
            final String body = content.getBodyAsString();
            final String migrated = migrator.migrate(body);
            // A body the migrator gave back unchanged is never saved, so content without deck or
            // card is left untouched.
            if (migrated.equals(body)) {
                return false;
            }
            // The previous user is kept so that the finally block can put it back, even when the
            // save throws. Without this, the migration user would stay authenticated on the
            // rendering thread.
            final ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
            AuthenticatedUserThreadLocal.set(user);
            try {
                content.setBodyAsString(migrated);
                pageManager.saveContentEntity(content);
            } finally {
                AuthenticatedUserThreadLocal.set(previous);
            }
            return true;
        };
    }
}
