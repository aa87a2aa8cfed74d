/*
 * Checks the analytics the composition plugin sends to the recording AnalyticsService, and the
 * text extractor it supplies for search indexing. Plugin install, upgrade and uninstall events,
 * page saves and updates, and the analytics admin action each drive calls. The tests compare the
 * recorded strings with ones built by identify and track, whose shared properties come from
 * PluginEventData through data(). They cover call order, filtering by plugin key, the on/off
 * setting and dev mode, and that closing the host ends the executors. Expected lists are built
 * while the host is open because data() needs it, and most comparisons run after it is closed.
 */
package net.customware.confluence.plugin.composition.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.plugin.event.events.PluginUpgradedEvent;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;
import com.servicerocket.analytics.confluence.AnalyticsService;

import host.PluginHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.customware.confluence.plugin.composition.TestLicense;
import net.customware.confluence.plugin.composition.analytics.PluginEventData;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class AnalyticsTest {

    private static final String KEY = PluginHost.PLUGIN_KEY;
    /**
     * Deck create properties after param_tabLocation, all false; shared by the update test, whose
     * decks set only id and sometimes tabLocation.
     */
    private static final String DECK_REST = ", param_width=false, param_height=false, param_history=false, "
            + "param_css_class=false, param_startHidden=false, param_loopCards=false, param_nextAfter=false, "
            + "param_effectType=false, param_effectDuration=false";

    @Test
    void pluginEventsSendIdentificationThenTrackingAndStoppingEndsTheWorkers() throws Exception {
        List<String> expected;
        AnalyticsService analytics;
        ThreadLocalDelegateExecutorFactory executors;
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            analytics = host.bean(AnalyticsService.class);
            executors = host.bean(ThreadLocalDelegateExecutorFactory.class);
            // Licence properties sent with each identify; the expiry comes from the test licence,
            // printed through Date.toString.
            String addon = "apps_composition_license_marketplace=atl, apps_composition_license_type=COMMERCIAL, "
                    + "apps_composition_license_expiry_date=" + new DateTime(2027, 1, 1, 0, 0).toDate();
            String data = data(host);
            // Each plugin event sends an identify then a track; the installed flag is true for
            // install and upgrade but false for uninstall, and only the install track carries
            // first_install=true and the licence properties.
            expected = Arrays.asList(identify(true, addon), track("composition.app.installed", "first_install=true", data, addon),
                    identify(true, addon), track("composition.app.updated", data),
                    identify(false, addon), track("composition.app.uninstalled", data));
            // Install, upgrade and uninstalling are published in that order, which fixes the order
            // of the six expected calls.
            publishPluginEvents(host, KEY);
        }
        assertEquals(expected, analytics.getCalls());
        // With a zero timeout awaitTermination returns true only if the executors have already
        // ended, so closing the host must stop them rather than leave work queued.
        assertTrue(executors.awaitTermination(0, TimeUnit.SECONDS));
    }

    @Test
    void newPageSendsOneCreatePerDeckShowcaseAndBanner() throws Exception {
        List<String> expected;
        AnalyticsService analytics;
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            analytics = host.bean(AnalyticsService.class);
            // The cloak adds no call; the deck, showcase and banner each add one create, in page
            // order.
            Page page = host.save(new Page("S", "T", macro("deck", "id", "d", "class", "c", "effectDuration", "1")
                    + macro("cloak") + macro("showcase", "title", "t", "button-link", "l")
                    + macro("banner", "description", "d", "actionUrl", "u", "image", "i")));
            // PAGE_ID uses the id of the saved page, so it is read after save returns.
            String id = "PAGE_ID=" + page.getId();
            String data = data(host);
            // Each parameter flag is true only when the macro sets it; deck "class" is reported as
            // param_css_class, showcase "button-link" as param_button-link and banner "actionUrl"
            // as param_actionURL.
            expected = Arrays.asList(
                    track("composition.deck.create", "param_id=true, param_tabLocation=false, param_width=false, "
                            + "param_height=false, param_history=false, param_css_class=true, param_startHidden=false, "
                            + "param_loopCards=false, param_nextAfter=false, param_effectType=false, "
                            + "param_effectDuration=true", id, data),
                    track("composition.showcase.create", "param_title=true, param_description=false, param_image=false, "
                            + "param_button-text=false, param_button-link=true", id, data),
                    track("composition.banner.create", "param_title=false, param_description=true, "
                            + "param_actionTitle=false, param_actionURL=true, param_image=true", id, data));
        }
        assertEquals(expected, analytics.getCalls());
    }

    @Test
    void analyticsPageTurnsAnalyticsOffAndOn() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            AnalyticsService analytics = host.bean(AnalyticsService.class);
            // The response text and the stored flag are both checked after each save, first off
            // then on.
            assertTrue(setting(host, "false").contains("is off."));
            assertFalse(analytics.isAnalyticsEnabled(KEY));
            assertTrue(setting(host, "true").contains("is on."));
            assertTrue(analytics.isAnalyticsEnabled(KEY));
            String data = data(host);
            // Each change is itself tracked as composition.analytics.<value>, including turning
            // analytics off.
            assertEquals(Arrays.asList(track("composition.analytics.false", data), track("composition.analytics.true", data)),
                    analytics.getCalls());
        }
    }

    @Test
    void extractorIndexesBannerAndShowcaseTitlesAndDescriptions() throws Exception {
        // The host has no licence, so indexing does not depend on one.
        try (PluginHost host = new PluginHost()) {
            Page page = host.save(new Page("S", "T", macro("banner", "title", "A", "description", "B")
                    + macro("card", "title", "X") + macro("showcase", "title", "C")));
            Extractor2 extractor = host.bean(Extractor2.class);
            // Banner title and description and showcase title are extracted in page order, each
            // followed by a space; the card title X is not.
            assertEquals("A B C ", extractor.extractText(page).toString());
            // The extracted fields hold one stored field, compositionMacroText, with the same
            // text.
            assertEquals("[compositionMacroText=A B C  (stored: YES)]", extractor.extractFields(page).toString());
        }
    }

    @Test
    void otherPluginsEventsAreIgnored() throws Exception {
        AnalyticsService analytics;
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            analytics = host.bean(AnalyticsService.class);
            // The same three plugin events for another key must record nothing.
            publishPluginEvents(host, "com.example.other");
        }
        assertEquals(Collections.emptyList(), analytics.getCalls());
    }

    @Test
    void analyticsTurnedOffStopsLaterSends() throws Exception {
        List<String> expected;
        AnalyticsService analytics;
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            analytics = host.bean(AnalyticsService.class);
            // Only the off event itself is recorded; the plugin events and the banner page saved
            // afterwards send nothing.
            setting(host, "false");
            expected = Collections.singletonList(track("composition.analytics.false", data(host)));
            publishPluginEvents(host, KEY);
            host.save(new Page("S", "T", macro("banner", "title", "A")));
        }
        assertEquals(expected, analytics.getCalls());
    }

    @Test
    void devModeSendsNothing() throws Exception {
        AnalyticsService analytics;
        // Set before the host is created and cleared in finally, so dev mode cannot leak into
        // other tests even when the body throws.
        System.setProperty("atlassian.dev.mode", "true");
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            analytics = host.bean(AnalyticsService.class);
            publishPluginEvents(host, KEY);
            host.save(new Page("S", "T", macro("banner", "title", "A")));
            setting(host, "true");
        } finally {
            System.clearProperty("atlassian.dev.mode");
        }
        // In dev mode even the settings change sends nothing.
        assertEquals(Collections.emptyList(), analytics.getCalls());
    }

    @Test
    void updateSendsOnlyNewMacrosAndDecksWithChangedTabLocation() throws Exception {
        List<String> expected;
        List<String> calls;
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            calls = host.bean(AnalyticsService.class).getCalls();
            EventPublisher events = host.bean(EventPublisher.class);
            // Old page shared by the first two updates: deck d without tabLocation, showcase S and
            // banner B.
            Page old = page(macro("deck", "id", "d") + macro("showcase", "title", "S") + macro("banner", "title", "B"));
            // Across these three updates exactly three creates are expected: two decks, one
            // reporting param_tabLocation true and one false, and one showcase; the first update
            // repeats the old showcase and banner, and the last has no old page.
            events.publish(new PageUpdateEvent(page(macro("deck", "id", "d", "tabLocation", "TOP")
                    + macro("showcase", "title", "S") + macro("banner", "title", "B")), old));
            events.publish(new PageUpdateEvent(page(macro("deck", "id", "d", "tabLocation", "LEFT")
                    + macro("deck", "id", "e") + macro("showcase", "title", "S2") + macro("banner", "title", "B")), old));
            events.publish(new PageUpdateEvent(page(macro("banner", "title", "N")), null));
            String data = data(host);
            expected = Arrays.asList(
                    track("composition.deck.create", "param_id=true, param_tabLocation=false" + DECK_REST, "PAGE_ID=7", data),
                    track("composition.deck.create", "param_id=true, param_tabLocation=true" + DECK_REST, "PAGE_ID=7", data),
                    track("composition.showcase.create", "param_title=true, param_description=false, param_image=false, "
                            + "param_button-text=false, param_button-link=false", "PAGE_ID=7", data));
        }
        // Sorting compares the calls without depending on send order; the expected list is already
        // sorted, with the false deck line before the true one and both before showcase.
        List<String> sorted = new ArrayList<>(calls);
        Collections.sort(sorted);
        assertEquals(expected, sorted);
    }

    @Test
    void extractorReadsCommentsButNotOtherContent() throws Exception {
        try (PluginHost host = new PluginHost()) {
            Extractor2 extractor = host.bean(Extractor2.class);
            String body = macro("showcase", "title", "C", "description", "D");
            // A comment's body is extracted as "C D", with no trailing space.
            assertEquals("C D", extractor.extractText(content("comment", body)).toString());
            // Attachment content and a plain String both yield null text and no fields.
            for (Object other : new Object[] {content("attachment", body), body}) {
                assertNull(extractor.extractText(other));
                assertTrue(extractor.extractFields(other).isEmpty());
            }
        }
    }

    private static String setting(PluginHost host, String enabled) throws Exception {
        // Posts enableAnalytics to the analytics save action and returns the rendered page, whose
        // text the callers check.
        return host.runAction("/admin/plugins/composition/analytics-save.action",
                Collections.singletonMap("enableAnalytics", enabled));
    }

    private static void publishPluginEvents(PluginHost host, String pluginKey) {
        EventPublisher events = host.bean(EventPublisher.class);
        events.publish(new PluginInstallEvent(pluginKey));
        // The upgrade and uninstalling events take a lambda that only supplies the key.
        events.publish(new PluginUpgradedEvent(() -> pluginKey));
        events.publish(new PluginUninstallingEvent(() -> pluginKey));
    }

    private static String data(PluginHost host) {
        // build() prints as a brace-wrapped list, for example "{A=1, B=2}", and stripping the
        // first and last character leaves "A=1, B=2" for track to place inside its own braces.
        String data = host.bean(PluginEventData.class).build().toString();
        return data.substring(1, data.length() - 1);
    }

    private static String identify(boolean installed, String addon) {
        // Host version and base URL are read from GeneralUtil when the test runs, so they match
        // whatever the host reports.
        return "identify for " + KEY + " {apps_composition_installed=" + installed + ", " + addon + ", HOST_VERSION="
                + GeneralUtil.getVersionNumber() + ", HOST_BASE_URL=" + GeneralUtil.getGlobalSettings().getBaseUrl() + "}";
    }

    private static String track(String event, String... data) {
        // For example track("x", "a=1", "b=2") gives "track x for " + KEY + " {a=1, b=2}".
        return "track " + event + " for " + KEY + " {" + String.join(", ", data) + "}";
    }

    private static Page page(String body) {
        Page page = new Page("S", "T", body);
        // A fixed id of 7 gives the PAGE_ID=7 seen in the update test's expected calls.
        page.setId(7);
        return page;
    }

    private static ContentEntityObject content(String type, String body) {
        // Anonymous content whose getType returns the given type, so the extractor sees a comment
        // or attachment carrying the given body.
        ContentEntityObject content = new ContentEntityObject() {
            @Override
            public String getType() {
                return type;
            }
        };
        content.setBodyAsString(body);
        return content;
    }

    private static String macro(String name, String... params) {
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        // Parameters come as name, value pairs; an odd count throws at params[i + 1], and values
        // are inserted as given.
        for (int i = 0; i < params.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(params[i]).append("\">").append(params[i + 1])
                    .append("</ac:parameter>");
        }
        return macro.append("</ac:structured-macro>").toString();
    }
}
