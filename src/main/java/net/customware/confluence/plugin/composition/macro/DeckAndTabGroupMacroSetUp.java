package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.customware.confluence.plugin.composition.CompositionUtil;
import net.customware.confluence.plugin.composition.bean.Card;
import net.customware.confluence.plugin.composition.bean.Deck;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the Velocity context shared by the deck and tab-group macros: a deck from the macro's
 * parameters and from the cards or tabs rendered in its body. For "tab-group" the id and the tab
 * location are read from the tab-group's own parameter names.
 */
public class DeckAndTabGroupMacroSetUp {

    /**
     * The marks of a card pane as card.vm and tab.vm write it, and of a deck, whose panes belong
     * to that deck and not to the one around it.
     */
    private static final String CARD_PANE = "tabs-pane";
    private static final String DECK = "aui-tabs";

    private final DefaultVelocityContext defaultVelocityContext;

    @Autowired
    public DeckAndTabGroupMacroSetUp(DefaultVelocityContext defaultVelocityContext) {
        this.defaultVelocityContext = defaultVelocityContext;
    }

    public Map<String, Object> processVelocity(final Map<String, String> params,
                                               final String body,
                                               final ConversionContext conversionContext,
                                               final String macroName) {
        final boolean isTabGroup = TabGroupMacro.MACRO_NAME.equals(macroName);
        final Deck deck = new Deck();
        final String id = param(params, isTabGroup ? TabGroupMacro.PARAM_DECK_ID : DeckMacro.PARAM_ID);
        // Without an id the deck's is derived from its body, so the same deck keeps the same id.
        deck.setId(id != null ? id : "deck-" + Integer.toHexString(StringUtils.defaultString(body).hashCode()));
        deck.setCssClass(param(params, DeckMacro.PARAM_CLASS));
        deck.setTabLocation(tabLocation(param(params,
                isTabGroup ? TabGroupMacro.PARAM_CARD_LABELS_LOCATION : DeckMacro.PARAM_TAB_LOCATION)));
        deck.setWidth(param(params, DeckMacro.PARAM_WIDTH));
        deck.setHeight(param(params, DeckMacro.PARAM_HEIGHT));
        deck.setEffectType(param(params, DeckMacro.PARAM_EFFECT_TYPE));
        deck.setEffectDuration(param(params, DeckMacro.PARAM_EFFECT_DURATION));
        deck.setNextAfter(param(params, DeckMacro.PARAM_NEXT_AFTER));
        deck.setStartHidden(Boolean.parseBoolean(params.get(DeckMacro.PARAM_START_HIDDEN)));
        deck.setLoopCards(Boolean.parseBoolean(params.get(DeckMacro.PARAM_LOOP_CARDS)));
        deck.setHistory(Boolean.parseBoolean(params.get(DeckMacro.PARAM_HISTORY)));
        deck.setCards(readCards(body));

        final Map<String, Object> context = defaultVelocityContext.getDefaultVelocityContext();
        context.put("deck", deck);
        context.put("printmode", CompositionUtil.isPrintmode(conversionContext));
        return context;
    }

    /**
     * Reads the cards back from their panes. Panes of a deck nested in a card stay in that card's
     * body. The first selected card is the active one, else the first card.
     */
    private List<Card> readCards(final String body) {
        final Document document = Jsoup.parseBodyFragment(StringUtils.defaultString(body));
        document.outputSettings().prettyPrint(false);
        final List<Card> cards = new ArrayList<>();
        for (Element pane : document.body().getElementsByClass(CARD_PANE)) {
            if (pane.parents().stream().anyMatch(p -> p.hasClass(CARD_PANE) || p.hasClass(DECK))) {
                continue;
            }
            final Card card = new Card();
            card.setId(attr(pane, "id"));
            card.setLabel(attr(pane, "data-label"));
            card.setTitle(attr(pane, "data-title"));
            card.setCssClass(attr(pane, "data-class"));
            card.setStyle(attr(pane, "style"));
            card.setAccessKey(attr(pane, "data-accesskey"));
            card.setEffectType(attr(pane, "data-effect-type"));
            card.setSelected(Boolean.parseBoolean(pane.attr("data-selected")));
            card.setBody(pane.html());
            cards.add(card);
        }
        final Card active = cards.stream().filter(Card::isSelected).findFirst()
                .orElse(cards.isEmpty() ? null : cards.get(0));
        cards.forEach(card -> card.setSelected(card == active));
        return cards;
    }

    private static Deck.TabLocation tabLocation(final String value) {
        for (Deck.TabLocation location : Deck.TabLocation.values()) {
            if (location.name().equalsIgnoreCase(value)) {
                return location;
            }
        }
        return Deck.TabLocation.TOP;
    }

    private static String param(final Map<String, String> params, final String name) {
        return StringEscapeUtils.escapeHtml4(StringUtils.trimToNull(params.get(name)));
    }

    /**
     * Jsoup gives attribute values unescaped, so they are escaped again for the deck's markup.
     */
    private static String attr(final Element pane, final String name) {
        return StringEscapeUtils.escapeHtml4(StringUtils.trimToNull(pane.attr(name)));
    }
}
