/*
 * Renders the composition page macros inside a PluginHost opened with a valid test licence, closed
 * by try-with-resources at the end of each test. Macros run in one of two ways. Either run or
 * setup calls a macro directly with a fresh conversion context, or a page whose storage-format
 * body is built by setupMacro and cloak is saved and then viewed. Assertions look for substrings
 * of the HTML through has, or compare the cloak JSON that cloakConfig pulls out of the output.
 */
package net.customware.confluence.plugin.composition.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import host.PluginHost;
import net.customware.confluence.plugin.composition.TestLicense;

import org.junit.jupiter.api.Test;

class PageMacrosTest {

    /**
     * The exact message that banner and showcase must give for every refused link.
     */
    private static final String INVALID_URL = "Please insert a valid URL with correct protocols.";
    /**
     * Read once when the class loads; attachment links are expected as this prefix, then the
     * container page's id, then the encoded file name.
     */
    private static final String DOWNLOADS = GeneralUtil.getGlobalSettings().getBaseUrl() + "/download/attachments/";
    /**
     * Inline style that marks a cloak as hidden; tests check for its presence or absence.
     */
    private static final String HIDDEN = "style=\"display: none\"";

    @Test
    void bannerRendersItsValuesAndNothingWhenAllBlank() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Setting output-device-type to mobile is expected to add the
            // composition-banner-mobile class.
            ConversionContext mobile = context("display");
            mobile.setProperty("output-device-type", "mobile");
            // Expected output trims the title and link, escapes the description's angle brackets,
            // and writes the link's ampersand as &amp;.
            has(run(host, "banner", mobile, "title", " Sale ", "description", "Up to <50%>", "actionTitle", "Shop",
                    "actionUrl", " https://shop.example/a?b=1&c=2 ", "image", "/img/sale.png"),
                    "composition-banner composition-banner-mobile", ">Sale</h2>", ">Up to &lt;50%&gt;</p>",
                    "href=\"https://shop.example/a?b=1&amp;c=2\">Shop</a>", "src=\"/img/sale.png\"");
            // A blank title and an empty image, with no other parameters, must give an empty
            // string rather than an empty banner.
            assertEquals("", run(host, "banner", mobile, "title", " ", "image", ""));
        }
    }

    @Test
    void showcaseRendersItsValuesWithViewAsDefaultButtonText() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Button text " Go " is expected trimmed to "Go".
            has(run(host, "showcase", context("display"), "title", "Tour", "description", "See it",
                    "image", "/img/tour.png", "button-link", "/display/DEMO/Tour", "button-text", " Go "),
                    "class=\"composition-showcase\"", ">Tour</h3>", ">See it</p>", "<img src=\"/img/tour.png\"",
                    "href=\"/display/DEMO/Tour\">Go</a>");
            // With only a button link, the button text falls back to "View".
            has(run(host, "showcase", context("display"), "button-link", "http://x.example"), ">View</a>");
        }
    }

    @Test
    void refusedLinksFailBannerAndShowcase() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Refused forms: a javascript: scheme, a protocol-relative link, and "http:/x" with a
            // single slash; each must fail in both macros with INVALID_URL.
            for (String link : new String[] {"javascript:alert(1)", "//evil.example/x", "http:/x"}) {
                assertEquals(INVALID_URL, assertThrows(MacroExecutionException.class,
                        () -> run(host, "banner", context("display"), "actionUrl", link)).getMessage());
                assertEquals(INVALID_URL, assertThrows(MacroExecutionException.class,
                        () -> run(host, "showcase", context("display"), "button-link", link)).getMessage());
            }
        }
    }

    @Test
    void floatRendersComputedStylesAndRefusesOtherSides() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Side keeps its case ("Left"); the expected order is float, width, background
            // (default white), border, then margin and padding (default 3px each).
            has(run(host, "float", context("display"), "side", "Left", "width", "200px", "border", "1px solid"),
                    "style=\"float:Left; width:200px; background:white; border:1px solid; margin:3px; padding:3px\"",
                    "<p>Body</p>");
            // Key "0" supplies the side here; the quote in the background becomes &quot;, blank
            // padding falls back to 3px, absent width and border are left out, and pdf output adds
            // page-break-inside.
            has(run(host, "float", context("pdf"), "0", "left", "background", "red\"x", "padding", " "),
                    "style=\"float:left; background:red&quot;x; margin:3px; padding:3px; page-break-inside: avoid\"");
            // Any side other than left or right, such as "top", is refused.
            assertEquals("Please specify which side the content will be floating on (left or right).",
                    assertThrows(MacroExecutionException.class,
                            () -> run(host, "float", context("display"), "side", "top")).getMessage());
        }
    }

    @Test
    void cloakIsHiddenUnlessVisibleNotStartHiddenOrPrinted() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // The id is escaped and prefixed with content_, and a cloak is hidden by default.
            has(run(host, "cloak", context("display"), "id", "a\"b"), "id=\"content_a&quot;b\" " + HIDDEN, "<p>Body</p>");
            assertFalse(run(host, "cloak", context("display"), "visible", "true").contains(HIDDEN));
            // With no id and a fresh context, the generated id is expected to be content_1, and
            // startHidden=false adds the open class.
            String shown = run(host, "cloak", context("display"), "startHidden", "false");
            assertTrue(shown.startsWith("<div class=\"composition-cloak composition-cloak-open\" id=\"content_1\">"), shown);
            // PDF output is never expected to carry the hidden style.
            assertFalse(run(host, "cloak", context("pdf")).contains(HIDDEN));
        }
    }

    @Test
    void compositionSetupWritesStylesheetCloakConfigAndDeckStyle() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Setup body is one key=value per line; " 30 " is expected to parse as 30 despite its
            // spaces.
            String out = setup(host, "import.css=/styles/site.css\ncloak.toggle.open=Show\n"
                    + "cloak.toggle.close=Hide\ncloak.toggle.zone=false\ncloak.memory.duration= 30 \n"
                    + "deck.tab.align=left\ndeck.memory.duration=5", context("display"));
            assertTrue(out.startsWith("<link style=\"display: none;\" rel=\"stylesheet\" type=\"text/css\" "
                    + "href=\"/styles/site.css\"/>"), out);
            // Both sides go through Gson into a Map, so numbers become Double on each side and 30
            // compares equal; memoryPath must be the host's context path.
            assertEquals(new Gson().fromJson("{open:Show, close:Hide, toggleZone:false, memoryDuration:30, memoryPath:'"
                    + host.bean(ContextPathHolder.class).getContextPath() + "'}", Map.class), cloakConfig(out));
            // deck.tab.align=left is expected as margin and text-align rules, and the deck
            // duration as a jQuery assignment.
            has(out, "margin-left: 0px;\nmargin-right: auto;\ntext-align: left;",
                    "jQuery.composition.deck.memoryDuration = 5;");
            // A duration that is not an integer, for either cloak or deck, must fail with a
            // message starting as shown.
            for (String duration : new String[] {"cloak.memory.duration=5m", "deck.memory.duration=soon"}) {
                assertTrue(assertThrows(MacroExecutionException.class, () -> setup(host, duration, context("display")))
                        .getMessage().startsWith("Unable to parse intValue to String."));
            }
        }
    }

    @Test
    void setupValueOverridesCloakDefaultOnTheSameRender() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // card.startHidden=false from setup should leave cloak "shown" open, while the
            // explicit startHidden=true keeps the second hidden; it is numbered content_2, so the
            // counter also advanced for the first cloak despite its own id.
            has(host.view(host.save(new Page("DEMO", "Setup", setupMacro("card.startHidden=false")
                    + cloak("id", "shown", "a") + cloak("startHidden", "true", "b"))), "display"),
                    "id=\"content_shown\">", "id=\"content_2\" " + HIDDEN);
        }
    }

    @Test
    void cloaksWithoutIdAreNumberedInPageOrder() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // An empty id and "*" are both expected to count as no id, numbered 1 and 2 in page
            // order; (?s) lets the regex span line breaks.
            String out = host.view(host.save(new Page("DEMO", "Cloaks", cloak("id", "", "one") + cloak("id", "*", "two"))),
                    "display");
            assertTrue(out.matches("(?s).*id=\"content_1\".*one.*id=\"content_2\".*two.*"), out);
        }
    }

    @Test
    void wikiLinksResolveToAttachmentsInTheSameSpaceOnly() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // The space in the file name is expected as %20 in the link.
            Page styles = host.save(attach(new Page("DEMO", "Styles", ""), "site css.css"));
            host.save(attach(new Page("OTHER", "Theme", ""), "t.css"));
            // "Styles^site css.css" resolves to an attachment of page Styles in the rendering
            // page's space, DEMO.
            has(host.view(host.save(new Page("DEMO", "Home", setupMacro("import.css=Styles^site css.css"))), "display"),
                    "href=\"" + DOWNLOADS + styles.getId() + "/site%20css.css\"");
            // Each must fail: a missing attachment, a page with no ^ part, a missing page, and a
            // page in another space (Theme lives in OTHER while context() renders in DEMO).
            for (String link : new String[] {"Styles^none.css", "Styles", "Nowhere^site css.css", "Theme^t.css"}) {
                assertThrows(MacroExecutionException.class, () -> setup(host, "import.css=" + link, context("display")));
            }
        }
    }

    @Test
    void customToggleIconIsTheCurrentPagesAttachment() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // An empty page part before ^ means the page being rendered.
            Page page = host.save(attach(new Page("DEMO", "Icons",
                    setupMacro("cloak.toggle.type=custom\ncloak.toggle.close=^icon.png")), "icon.png"));
            Map<String, Object> config = cloakConfig(host.view(page, "display"));
            assertEquals("custom", config.get("type"));
            assertEquals(DOWNLOADS + page.getId() + "/icon.png", config.get("close"));
            // The context here is the saved page's own, so only the absent attachment makes this
            // fail.
            assertEquals("Invalid wiki link for the custom close icon: ^missing.png",
                    assertThrows(MacroExecutionException.class, () -> setup(host, "cloak.toggle.type=custom\n"
                            + "cloak.toggle.close=^missing.png", new DefaultConversionContext(page.toPageContext())))
                            .getMessage());
        }
    }

    /**
     * Fails on the first missing part and shows the whole output as the message.
     */
    private static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), out);
        }
    }

    /**
     * Parameters alternate name, value; an odd count throws on params[i + 1], and a repeated name
     * keeps its last value. The body is always "<p>Body</p>".
     */
    private static String run(PluginHost host, String macro, ConversionContext context, String... params)
            throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return host.macro(macro).execute(map, "<p>Body</p>", context);
    }

    /**
     * Runs composition-setup with no parameters; its settings come only from the body text.
     */
    private static String setup(PluginHost host, String body, ConversionContext context) throws Exception {
        return host.macro("composition-setup").execute(new HashMap<>(), body, context);
    }

    /**
     * Builds a context for an unsaved page DEMO/"Page" with id 0, with the output type set on the
     * page context.
     */
    private static ConversionContext context(String outputType) {
        PageContext pageContext = new Page("DEMO", "Page", "").toPageContext();
        pageContext.setOutputType(outputType);
        return new DefaultConversionContext(pageContext);
    }

    private static String setupMacro(String body) {
        return "<ac:structured-macro ac:name=\"composition-setup\"><ac:plain-text-body><![CDATA[" + body
                + "]]></ac:plain-text-body></ac:structured-macro>";
    }

    /**
     * Parameter value and body are inserted without escaping, so callers must pass text that is
     * already valid in storage format.
     */
    private static String cloak(String param, String value, String body) {
        return "<ac:structured-macro ac:name=\"cloak\"><ac:parameter ac:name=\"" + param + "\">" + value
                + "</ac:parameter><ac:rich-text-body><p>" + body + "</p></ac:rich-text-body></ac:structured-macro>";
    }

    /**
     * The attachment points back at the page, so its download path uses the id the page holds when
     * the path is built, which is the id given on save.
     */
    private static Page attach(Page page, String fileName) {
        page.addAttachment(new Attachment(fileName, page));
        return page;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cloakConfig(String out) {
        // The greedy .* before cloak-config makes this take the last config block's text up to the
        // next </script>; with no match, replaceAll returns the whole output and the Gson parse
        // then fails.
        return new Gson().fromJson(out.replaceAll("(?s).*cloak-config\">(.*?)</script>.*", "$1"), Map.class);
    }
}
