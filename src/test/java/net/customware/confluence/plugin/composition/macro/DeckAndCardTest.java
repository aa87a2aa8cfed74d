/*
 * Checks the HTML that the card, tab, deck and tab-group macros render, parsed with jsoup. The
 * tests cover pane ids and data attributes, the tab menu, which card is active, error blocks for
 * missing labels, nesting through a saved page, and the flat layout for the "pdf" output type. run
 * builds a parameter map from name, value pairs and executes one macro directly. A deck or
 * tab-group takes the already rendered card or tab output as its body, so the cards are run first
 * with the same context.
 */
package net.customware.confluence.plugin.composition.macro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

import host.PluginHost;

import java.util.HashMap;
import java.util.Map;

import net.customware.confluence.plugin.composition.TestLicense;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.jupiter.api.Test;

class DeckAndCardTest {

    private static ConversionContext context(String outputType) {
        // A blank page in space DEMO supplies the page context; only its output type varies
        // between "display" and "pdf".
        PageContext pageContext = new Page("DEMO", "Deck", "").toPageContext();
        pageContext.setOutputType(outputType);
        return new DefaultConversionContext(pageContext);
    }

    private static String run(PluginHost host, ConversionContext context, String macro, String body,
            String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Parameters come as name, value pairs; a repeated name keeps the last value.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return host.macro(macro).execute(map, body, context);
    }

    private static Element first(String html, String query) {
        // selectFirst returns null when nothing matches, which the missing-label test relies on.
        return Jsoup.parseBodyFragment(html).selectFirst(query);
    }

    @Test
    void cardRendersPaneFromItsParameters() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Every card parameter is set so each one's attribute can be checked on the same pane.
            Element pane = first(run(host, context("display"), "card", "<p>one</p>", "label", "One",
                    "title", "Hover", "class", "wide", "style", "color: red", "accessKey", "o",
                    "effectType", "fade"), "div.tabs-pane");
            // Without an id the pane id is the label's String hashCode, for "One" that is
            // String.valueOf("One".hashCode()).
            assertEquals(String.valueOf("One".hashCode()), pane.id());
            assertEquals("One", pane.attr("data-label"));
            assertEquals("Hover", pane.attr("data-title"));
            // The class parameter is added to the pane, and without default the pane is not
            // active.
            assertTrue(pane.hasClass("wide") && !pane.hasClass("active-pane"));
            assertEquals("color: red", pane.attr("style"));
            assertEquals("o", pane.attr("data-accesskey"));
            assertEquals("fade", pane.attr("data-effect-type"));
            assertEquals("<p>one</p>", pane.html());
        }
    }

    @Test
    void tabTakesItsTitleAsLabelAndItsLabelAsHoverTitle() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // A tab swaps the roles: its title becomes the label and id source, its label the
            // hover title.
            Element pane = first(run(host, context("display"), "tab", "", "title", "Tab", "label", "Hover"),
                    "div.tabs-pane");
            assertEquals(String.valueOf("Tab".hashCode()), pane.id());
            assertEquals("Tab", pane.attr("data-label"));
            assertEquals("Hover", pane.attr("data-title"));
        }
    }

    @Test
    void deckRendersOneTabItemAndPanePerCard() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            ConversionContext context = context("display");
            // The second card's label holds & and <, and its text must read back unchanged after
            // jsoup decodes the markup; its explicit id "two" replaces the hashCode.
            String cards = run(host, context, "card", "<p>one</p>", "label", "One", "title", "First")
                    + run(host, context, "card", "", "label", "Two & <more>", "id", "two", "default", "true");
            // LEFT adds vertical-tabs, and width becomes the style "width: 9px;".
            Element deck = first(run(host, context, "deck", cards, "id", "d", "class", "k", "width", "9px",
                    "tabLocation", "LEFT"), "div.aui-tabs");
            assertEquals("d", deck.id());
            assertTrue(deck.hasClass("composition-deck") && deck.hasClass("k") && deck.hasClass("vertical-tabs"));
            assertEquals("width: 9px;", deck.attr("style"));
            // The direct-child selectors skip anything nested inside the panes.
            Elements items = deck.select("> ul.tabs-menu > li.menu-item");
            assertEquals(2, items.size());
            assertEquals("#" + "One".hashCode(), items.get(0).child(0).attr("href"));
            assertEquals("First", items.get(0).child(0).attr("title"));
            assertEquals("One", items.get(0).text());
            assertEquals("#two", items.get(1).child(0).attr("href"));
            assertEquals("Two & <more>", items.get(1).text());
            // default true on the second card makes its menu item and pane active and leaves the
            // first inactive.
            assertTrue(!items.get(0).hasClass("active-tab") && items.get(1).hasClass("active-tab"));
            Elements panes = deck.select("> div.tabs-pane");
            assertEquals(2, panes.size());
            assertEquals("<p>one</p>", panes.get(0).html().trim());
            assertTrue(!panes.get(0).hasClass("active-pane") && panes.get(1).hasClass("active-pane"));
            assertEquals("two", panes.get(1).id());
        }
    }

    @Test
    void tabGroupTakesIdAndLabelLocationFromItsOwnParameters() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            ConversionContext context = context("display");
            String tabs = run(host, context, "tab", "", "title", "A", "label", "Hover A")
                    + run(host, context, "tab", "", "title", "B");
            // tab-group reads deckId and cardLabelsLocation; with cardLabelsLocation bottom the
            // third child gets class bottom, and with tabLocation left the group still carries
            // horizontal-tabs.
            Element group = first(run(host, context, "tab-group", tabs, "deckId", "g",
                    "cardLabelsLocation", "bottom", "tabLocation", "left"), "div.aui-tabs");
            assertEquals("g", group.id());
            assertTrue(group.hasClass("horizontal-tabs") && group.child(2).hasClass("bottom"));
            Elements items = group.select("> ul.tabs-menu > li.menu-item");
            assertEquals("A", items.get(0).text());
            assertEquals("Hover A", items.get(0).child(0).attr("title"));
            assertEquals("#" + "B".hashCode(), items.get(1).child(0).attr("href"));
            // With no default set, the first tab is the active one.
            assertTrue(items.get(0).hasClass("active-tab") && !items.get(1).hasClass("active-tab"));
            assertEquals(2, group.select("> div.tabs-pane").size());
        }
    }

    @Test
    void cardOrTabWithoutLabelShowsErrorInItsBody() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            ConversionContext context = context("display");
            // A card with only a title gets an empty id and an error block after its body
            // paragraph.
            Element card = first(run(host, context, "card", "<p>x</p>", "title", "Hover"), "div.tabs-pane");
            assertEquals("", card.id());
            assertEquals(1, card.select("p + div.aui-message.error").size());
            // A tab with a label but no title also shows the error, while keeping its explicit id
            // "t".
            Element tab = first(run(host, context, "tab", "", "label", "Hover", "id", "t"), "div.tabs-pane");
            assertEquals("t", tab.id());
            assertEquals(1, tab.select("div.aui-message.error").size());
            // A tab with a title renders no message block at all.
            assertTrue(first(run(host, context, "tab", "", "title", "T"), "div.aui-message") == null);
        }
    }

    @Test
    void firstSelectedCardIsTheOnlyActiveOne() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            ConversionContext context = context("display");
            // "TRUE" counts as selected like "true"; B is the first selected card, so C stays
            // inactive although it sets default too.
            String cards = run(host, context, "card", "", "label", "A")
                    + run(host, context, "card", "", "label", "B", "default", "TRUE")
                    + run(host, context, "card", "", "label", "C", "default", "true");
            Element deck = first(run(host, context, "deck", cards), "div.aui-tabs");
            // A deck without id gets one starting with "deck-", and without tabLocation its menu
            // is the first child.
            assertTrue(deck.id().startsWith("deck-") && deck.child(0).hasClass("tabs-menu"));
            Elements active = deck.select(".active-tab");
            assertEquals(1, active.size());
            assertEquals("B", active.text());
        }
    }

    @Test
    void nestedDeckKeepsItsPanesInsideTheOuterCard() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            // Storage-format templates; the inner deck sits inside the outer deck's card and both
            // are rendered by saving and viewing the page.
            String card = "<ac:structured-macro ac:name=\"card\"><ac:parameter ac:name=\"label\">%s</ac:parameter>"
                    + "<ac:rich-text-body>%s</ac:rich-text-body></ac:structured-macro>";
            String deck = "<ac:structured-macro ac:name=\"deck\"><ac:parameter ac:name=\"id\">%s</ac:parameter>"
                    + "<ac:rich-text-body>%s</ac:rich-text-body></ac:structured-macro>";
            String inner = String.format(deck, "inner", String.format(card, "In", "<p>in</p>"));
            Page page = host.save(new Page("DEMO", "Nested", String.format(deck, "outer", String.format(card, "Out", inner))));
            Element outer = first(host.view(page, "display"), "#outer");
            // The outer deck has one menu item and one pane of its own, and the inner deck's menu
            // sits inside that pane.
            assertEquals("Out", outer.select("> ul > li").text());
            assertEquals(1, outer.select("> div.tabs-pane").size());
            assertEquals("In", outer.select("> div.tabs-pane > #inner li").text());
        }
    }

    @Test
    void printModeShowsCardsOneAfterAnother() throws Exception {
        try (PluginHost host = new PluginHost(TestLicense.valid())) {
            ConversionContext context = context("pdf");
            String cards = run(host, context, "card", "<p>a</p>", "label", "A", "title", "Hover")
                    + run(host, context, "card", "<p>b</p>", "label", "B", "default", "true");
            // In pdf output a single card is rendered as an active pane even without default.
            assertTrue(first(cards, "div.tabs-pane").hasClass("active-pane"));
            Element deck = first(run(host, context, "deck", cards, "id", "p"), "#p");
            // Printed decks have no menu or tabs container; each card becomes a composition-card
            // child whose first element carries the hover title and the label text.
            assertTrue(deck.select("ul, .aui-tabs").isEmpty());
            Elements printed = deck.select("> div.composition-card");
            assertEquals(2, printed.size());
            assertEquals("Hover", printed.get(0).child(0).attr("title"));
            assertEquals("A", printed.get(0).child(0).text());
            assertEquals("b", printed.get(1).select("p").text());
        }
    }
}
