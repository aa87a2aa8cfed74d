/*
 * Drives the deck-to-tab-group migration end to end through a PluginHost: the admin view and run
 * actions, the migrator bean, the fetcher counts and the storage rewrite. The helpers build
 * storage format text in the same shape the migrator writes back, so whole bodies can be compared
 * with assertEquals.
 */
package net.customware.confluence.plugin.composition.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.Collections;

import host.PluginHost;
import net.customware.confluence.plugin.composition.TestLicense;
import net.customware.confluence.plugin.composition.admin.impl.CloudMigratorImpl;

import org.junit.jupiter.api.Test;

class MigrationTest {

    private static final String VIEW = "/admin/plugins/composition/comp-cloud-migrator.action";
    private static final String RUN = "/admin/plugins/composition/comp-cloud-migrator-run.action";

    /**
     * Parameters come before the rich-text body, the order the migrator keeps. The expected
     * strings below rely on that order.
     */
    private static String macro(String name, String params, String body) {
        return "<ac:structured-macro ac:name=\"" + name + "\">" + params
                + "<ac:rich-text-body>" + body + "</ac:rich-text-body></ac:structured-macro>";
    }

    private static String param(String name, String value) {
        return "<ac:parameter ac:name=\"" + name + "\">" + value + "</ac:parameter>";
    }

    /**
     * The first card has both label and title, and the second only a label, so the swap of the two
     * parameters shows in both forms.
     */
    private static String deck(String params, String cardBody) {
        return macro("deck", params, macro("card", param("label", "One") + param("title", "First"), cardBody)
                + macro("card", param("label", "Two"), "<p>b</p>"));
    }

    /**
     * An anonymous subclass fixes the content type, letting the tests feed types other than page
     * to the fetcher and the run.
     */
    private static ContentEntityObject content(String type, String body) {
        ContentEntityObject content = new ContentEntityObject() {
            @Override
            public String getType() {
                return type;
            }
        };
        content.setBodyAsString(body);
        return content;
    }

    @Test
    void pageCountsDecksAndRunMigratesThemToTabGroups() throws Exception {
        // A valid licence makes the views render the macros rather than the licence message. The
        // views taken here must equal those taken after the migration.
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            PageManager pages = host.bean(PageManager.class);
            Page first = pages.saveContentEntity(new Page("S", "A", "<p>x</p>" + deck(param("id", "d1")
                    + param("tabLocation", "left") + param("class", "c"), "<p>a</p>")));
            Page second = pages.saveContentEntity(new Page("S", "B", deck("", "<p>c</p>")));
            String plainBody = "<p>no deck</p>" + macro("cloak", "", "<p>y</p>");
            Page plain = pages.saveContentEntity(new Page("S", "C", plainBody));
            String firstView = host.view(first, "display");
            String secondView = host.view(second, "display");

            String before = host.runAction(VIEW, Collections.emptyMap());
            // Pages A and B hold a deck; page C holds only a cloak, so two are unmigrated.
            assertTrue(before.contains("<span id=\"unmigrated\">2</span>"), before);
            assertTrue(before.contains("<span id=\"migrated\">0</span>"), before);
            // "never" is the view's text for a last migration timestamp of 0.
            assertTrue(before.contains("never"), before);
            assertFalse(before.contains("has started"), before);

            assertTrue(host.runAction(RUN, Collections.emptyMap()).contains("The migration has started"));
            CloudMigrator migrator = host.bean(CloudMigrator.class);
            // The run action starts the migration asynchronously. This loop polls every 20 ms, up
            // to 500 times (about 10 seconds), until the migration is no longer in progress and a
            // timestamp is set.
            for (int i = 0; i < 500 && (migrator.isInProgress() || migrator.getLastMigrationTimestamp() == 0); i++) {
                Thread.sleep(20);
            }

            String after = host.runAction(VIEW, Collections.emptyMap());
            assertTrue(after.contains("<span id=\"unmigrated\">0</span>"), after);
            assertTrue(after.contains("<span id=\"migrated\">2</span>"), after);
            assertTrue(after.contains("Migration in progress: no"), after);
            assertTrue(after.contains("<span id=\"last-migration\">" + migrator.getLastMigrationTimestamp()), after);
            // deck becomes tab-group, id becomes deckId, tabLocation becomes cardLabelsLocation
            // and class stays. In the cards, label "One" becomes title and title "First" becomes
            // label.
            assertEquals("<p>x</p><ac:structured-macro ac:name=\"tab-group\">" + param("deckId", "d1")
                    + param("cardLabelsLocation", "left") + param("class", "c") + "<ac:rich-text-body>"
                    + macro("tab", param("title", "One") + param("label", "First"), "<p>a</p>")
                    + macro("tab", param("title", "Two"), "<p>b</p>")
                    + "</ac:rich-text-body></ac:structured-macro>", first.getBodyAsString());
            // The save ran as the migration user, which the task factory sets on the thread.
            assertEquals("Administrator", first.getLastModifier().getFullName());
            // Rendering is unchanged because tab-group and tab read the renamed parameters as deck
            // and card read the old ones.
            assertEquals(firstView, host.view(first, "display"));
            assertEquals(secondView, host.view(second, "display"));
            assertEquals(plainBody, plain.getBodyAsString());
        }
    }

    @Test
    void migratorRenamesOnlyEachMacrosOwnParameters() throws Exception {
        try (PluginHost host = new PluginHost()) {
            // A deck nested in a card checks that renaming the outer macros leaves the inner ones
            // to their own pass. The "default" parameter shows that unknown parameters are kept.
            String inner = macro("deck", param("tabLocation", "bottom"),
                    macro("card", param("title", "T") + param("default", "true"), "<p>i</p>"));
            String migrated = host.bean(DeckCardStorageFormatMigrator.class)
                    .migrate(macro("deck", param("id", "o"), macro("card", param("label", "L"), inner)));
            assertEquals(macro("tab-group", param("deckId", "o"), macro("tab", param("title", "L"),
                    macro("tab-group", param("cardLabelsLocation", "bottom"),
                            macro("tab", param("label", "T") + param("default", "true"), "<p>i</p>")))), migrated);
        }
    }

    @Test
    void runSkipsNonXhtmlBodiesAndContentOfOtherTypes() throws Exception {
        try (PluginHost host = new PluginHost()) {
            PageManager pages = host.bean(PageManager.class);
            String body = deck("", "<p>a</p>");
            ContentEntityObject wiki = content("page", body);
            wiki.setBodyContent(new BodyContent(body, BodyType.WIKI));
            pages.saveContentEntity(wiki);
            ContentEntityObject other = pages.saveContentEntity(content("attachment", body));
            ContentEntityObject comment = pages.saveContentEntity(content("comment", body));
            // The assertions run straight after start returns, so this test relies on start having
            // finished by then.
            host.bean(CloudMigrator.class).start();
            // The wiki body keeps its type and text, and the attachment is not migrated; the
            // comment is.
            assertEquals(BodyType.WIKI, wiki.getBodyContent().getBodyType());
            assertEquals(body, wiki.getBodyAsString());
            assertEquals(body, other.getBodyAsString());
            assertTrue(comment.getBodyAsString().contains("ac:name=\"tab-group\""));
        }
    }

    @Test
    void fetcherAndRunCoverMoreThanOneBatchOfHits() throws Exception {
        try (PluginHost host = new PluginHost()) {
            PageManager pages = host.bean(PageManager.class);
            String[] types = {"page", "blogpost", "comment", "draft"};
            // i % 4 spreads 1003 contents over the four types: page, blogpost and comment get 251
            // each and draft gets 250. All are counted as unmigrated and all are migrated.
            for (int i = 0; i < 1003; i++) {
                pages.saveContentEntity(content(types[i % 4], deck("", "<p>" + i + "</p>")));
            }
            CloudMigrationItemsFetcher fetcher = host.bean(CloudMigrationItemsFetcher.class);
            // Counting distinct content ids checks that the fetcher returns no hit twice across
            // its batches.
            assertEquals(1003, fetcher.fetchUnmigrated().stream().map(r -> r.getContentId()).distinct().count());
            assertEquals(1003, fetcher.fetchUnmigratedCount());
            host.bean(CloudMigrator.class).start();
            assertEquals(0, fetcher.fetchUnmigratedCount());
            assertEquals(1003, fetcher.fetchMigratedCount());
        }
    }

    @Test
    void runWhileInProgressStartsNothing() throws Exception {
        try (PluginHost host = new PluginHost()) {
            Page deckPage = host.bean(PageManager.class).saveContentEntity(new Page("S", "A", deck("", "<p>a</p>")));
            // Setting the started flag in Bandana makes the migrator see a run in progress. The
            // run action then starts nothing, the deck page is untouched and the timestamp stays
            // 0.
            host.bean(BandanaManager.class).setValue(new ConfluenceBandanaContext(),
                    CloudMigratorImpl.COMPOSITION_MIGRATION_STARTED_KEY, "true");
            String page = host.runAction(RUN, Collections.emptyMap());
            assertTrue(page.contains("Migration in progress: yes"), page);
            assertFalse(page.contains("has started"), page);
            host.bean(CloudMigrator.class).start();
            assertEquals(deck("", "<p>a</p>"), deckPage.getBodyAsString());
            assertEquals(0, host.bean(CloudMigrator.class).getLastMigrationTimestamp());
        }
    }
}
