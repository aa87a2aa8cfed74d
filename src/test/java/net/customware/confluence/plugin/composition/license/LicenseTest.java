/*
 * Checks licence handling of the composition plugin through a PluginHost that is built either
 * without a licence or with a licence manager from TestLicense. The tests assert the error block
 * each macro renders when unlicensed or for each UPM licence error, and the licence admin page's
 * results for install and uninstall. They also assert the map of licence details handed to
 * analytics, and the identify and track calls recorded when licence added or removed events are
 * published. Each test opens its host in try-with-resources so the host is closed before the next
 * one starts, and the calls helper reads the recorded calls only after its host is closed.
 */
package net.customware.confluence.plugin.composition.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.pages.Page;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;
import com.atlassian.upm.api.util.Option;
import com.servicerocket.analytics.confluence.AnalyticsService;

import host.PluginHost;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.customware.confluence.plugin.composition.TestLicense;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class LicenseTest {

    /**
     * Path of the licence admin action run through host.runAction; both page tests post their form
     * parameters to it.
     */
    private static final String PAGE = "/admin/plugins/composition/license.action";
    /**
     * Key the host registers the plugin under; the licence events and expected analytics strings
     * are built from it, and events for any other key must record nothing.
     */
    private static final String KEY = PluginHost.PLUGIN_KEY;

    @Test
    void everyMacroShowsTheLicenceMessageWithoutALicence() throws Exception {
        // The no-argument host has no licence, so every macro must take the unlicensed path.
        try (PluginHost host = new PluginHost()) {
            // Each of the nine macro names is executed directly with no parameters, an empty body
            // and a null conversion context, and the name is passed as the assertion message so a
            // failure says which macro broke.
            for (String name : new String[] {"banner", "card", "cloak", "composition-setup", "deck", "float",
                    "showcase", "tab-group", "tab"}) {
                assertEquals("<div class=\"aui-message error\"><p class=\"title\"><strong>Invalid licence</strong></p>"
                        + "<p>Page composition macros is not licensed. Ask your administrator to install a licence for it.</p></div>",
                        host.macro(name).execute(new HashMap<String, String>(), "", null).trim(), name);
            }
        }
    }

    @Test
    void aLicensedMacroRendersItsBody() throws Exception {
        // The float macro is rendered inside a page through the "display" view rather than
        // executed directly, so the licensed path is checked through the page renderer.
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            String out = host.view(new Page("DEMO", "P", "<ac:structured-macro ac:name=\"float\">"
                    + "<ac:rich-text-body>floated</ac:rich-text-body></ac:structured-macro>"), "display");
            // One assertion covers both conditions: the body text reaches the output and no error
            // block does.
            assertTrue(out.contains("floated") && !out.contains("aui-message error"), out);
        }
    }

    @Test
    void aUpmLicenceErrorGivesItsOwnTitleAndMessage() throws Exception {
        // The loop below runs over every LicenseError value and String.contains throws on a null
        // argument, so each constant needs an entry here or the test fails.
        Map<LicenseError, String> expected = new EnumMap<>(LicenseError.class);
        // Each expected text spans the end of the title, the closing tags and the start of the
        // message, so it proves title and message sit together in one block; "Licensed
        // composition" is the name the test licence carries.
        expected.put(LicenseError.EXPIRED, "Licence expired</strong></p><p>The licence of Licensed composition has expired.");
        // Unlike the other errors, the type-mismatch title starts with the licence name and the
        // message names the licence type.
        expected.put(LicenseError.TYPE_MISMATCH, "Licensed composition: licence type mismatch</strong></p>"
                + "<p>The COMMERCIAL licence of Licensed composition does not match");
        // The user-limit and edition messages both quote the 25-user size of the test licence but
        // differ in wording and title.
        expected.put(LicenseError.USER_MISMATCH, "Licence user limit exceeded</strong></p>"
                + "<p>The licence of Licensed composition is for 25 users, fewer");
        expected.put(LicenseError.EDITION_MISMATCH, "Invalid licence</strong></p>"
                + "<p>The licence of Licensed composition is for 25 users, which does not match");
        expected.put(LicenseError.VERSION_MISMATCH, "Licence not valid for this version</strong></p>"
                + "<p>The licence of Licensed composition does not cover");
        for (LicenseError error : LicenseError.values()) {
            // A fresh host per error keeps one error's state out of the next iteration.
            try (PluginHost host = new PluginHost(TestLicense.withError(error))) {
                // Only cloak is executed here, again with a null context, since the first test
                // already shows all macros share the licence check.
                String out = host.macro("cloak").execute(new HashMap<String, String>(), "", null);
                assertTrue(out.contains(expected.get(error)), out);
            }
        }
    }

    @Test
    void licencePageRefusesAMadeUpKey() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("install", "Install");
        // The key is valid Base64 of a made-up text, so it decodes but is not a real licence; the
        // page must still render, with a refusal message and both status lines reading no.
        params.put("licenseKey", Base64.getEncoder().encodeToString("made-up".getBytes("UTF-8")));
        try (PluginHost host = new PluginHost()) {
            String out = host.runAction(PAGE, params);
            assertTrue(out.contains("<h2>Page composition macros licence</h2>"), out);
            assertTrue(out.contains("<div class=\"aui-message error\"><p>The licence key was refused"), out);
            assertTrue(out.contains("Licence valid: no"), out);
            assertTrue(out.contains("Licence installed in the plugin manager: no"), out);
            // The end-user and documentation links both point at the UPM manage page for this
            // plugin's key.
            assertTrue(out.contains("<a href=\"/plugins/servlet/upm/manage/all#manage/" + KEY + "\">End-user"), out);
            assertTrue(out.contains("<a href=\"/plugins/servlet/upm/manage/all#manage/" + KEY + "\">Documentation"), out);
        }
    }

    @Test
    void licencePageUninstallsAndShowsAUpmLicence() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Only the uninstall button is posted, as a one-entry map.
            String out = host.runAction(PAGE, Collections.singletonMap("uninstall", "Uninstall"));
            assertTrue(out.contains("The licence was uninstalled."), out);
            // After the uninstall message the page still reports a valid licence installed in the
            // plugin manager, so the UPM licence from TestLicense.valid() stays in force.
            assertTrue(out.contains("Licence valid: yes"), out);
            assertTrue(out.contains("Licence installed in the plugin manager: yes"), out);
        }
    }

    @Test
    void licenceInfoForAnalyticsComesFromUpmOrIsEmpty() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            Map<String, Object> info = host.bean(LicenseChecker.class).getLicenseInfoForAnalytics();
            // Comparing toString pins both the values and the order the map iterates them; the
            // start date is printed through Date.toString in the local zone, and the end date
            // shows n/a for the valid test licence.
            assertEquals("{APP_LICENSE_MARKETPLACE=atl, APP_LICENSE_SEN=SEN-1, APP_LICENSE_TYPE=COMMERCIAL, "
                    + "APP_LICENSE_TIER=500, APP_LICENSE_STARTDATE=" + new DateTime(2026, 1, 1, 0, 0).toDate()
                    + ", APP_LICENSE_ENDDATE=n/a}", info.toString());
        }
        try (PluginHost host = new PluginHost()) {
            // Without a licence the result is an empty map, not a map of placeholder values.
            assertEquals(Collections.emptyMap(), host.bean(LicenseChecker.class).getLicenseInfoForAnalytics());
        }
    }

    @Test
    void aLicenceAddedForThisPluginIsIdentifiedAndTracked() throws Exception {
        // An added event for this plugin with analytics enabled must yield exactly two calls,
        // identify first and track second.
        List<String> calls = calls(TestLicense.valid(), true, new PluginLicenseAddedEvent(KEY));
        assertEquals(2, calls.size(), calls.toString());
        // Identify properties use lower-case apps_composition_license_ keys, while the track call
        // carries the upper-case APP_LICENSE_ keys also returned by getLicenseInfoForAnalytics.
        assertTrue(calls.get(0).startsWith("identify for " + KEY + " {apps_composition_license_marketplace=atl"));
        assertTrue(calls.get(1).startsWith("track composition.license.commercial.started for " + KEY
                + " {APP_LICENSE_MARKETPLACE=atl"), calls.get(1));
        // Added and removed events for another plugin key together record no call at all.
        assertEquals(0, calls(TestLicense.valid(), true, new PluginLicenseAddedEvent("other.plugin"),
                new PluginLicenseRemovedEvent("other.plugin")).size());
    }

    @Test
    void theStartedEventFollowsTheLicenceKind() throws Exception {
        PluginLicense license = TestLicense.valid().getLicense().get();
        // Dynamic proxy that answers TRUE for isEvaluation and forwards every other method to the
        // valid licence, so only the evaluation flag differs.
        PluginLicense evaluation = (PluginLicense) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PluginLicense.class},
                (proxy, method, args) -> "isEvaluation".equals(method.getName()) ? Boolean.TRUE : method.invoke(license, args));
        // The track event name follows the licence kind: commercial for the valid licence,
        // evaluation for the proxy, and others when the manager returns Option.none.
        assertTrue(calls(() -> Option.some(evaluation), true, new PluginLicenseAddedEvent(KEY)).get(1)
                .startsWith("track composition.license.evaluation.started "));
        assertTrue(calls(Option::none, true, new PluginLicenseAddedEvent(KEY)).get(1)
                .startsWith("track composition.license.others.started "));
    }

    @Test
    void aRemovedLicenceIsTrackedUnlessAnalyticsIsOff() throws Exception {
        // A removed event records a single track call with no identify before it.
        List<String> calls = calls(TestLicense.valid(), true, new PluginLicenseRemovedEvent(KEY));
        assertEquals(1, calls.size(), calls.toString());
        assertTrue(calls.get(0).startsWith("track composition.license.removed for " + KEY), calls.get(0));
        // With analytics disabled for the key, neither an added nor a removed event records
        // anything.
        assertEquals(0, calls(TestLicense.valid(), false, new PluginLicenseAddedEvent(KEY),
                new PluginLicenseRemovedEvent(KEY)).size());
    }

    /**
     * Builds a host with the given licence manager, sets the analytics flag, publishes each event
     * through the licence event registry and returns the recorded calls; the service is kept past
     * the try so calls made until the host closes are included.
     */
    private static List<String> calls(PluginLicenseManager manager, boolean enabled, Object... events) throws Exception {
        AnalyticsService analytics;
        try (PluginHost host = new PluginHost(manager)) {
            analytics = host.bean(AnalyticsService.class);
            // Set before publishing, since the listeners consult this flag when each event
            // arrives.
            analytics.setAnalyticsEnabled(KEY, enabled);
            for (Object event : events) {
                host.bean(PluginLicenseEventRegistry.class).publish(event);
            }
        }
        return analytics.getCalls();
    }
}
