package net.customware.confluence.plugin.composition.admin;

import net.customware.confluence.plugin.composition.macro.CardMacro;
import net.customware.confluence.plugin.composition.macro.DeckMacro;
import net.customware.confluence.plugin.composition.macro.TabGroupMacro;
import net.customware.confluence.plugin.composition.macro.TabMacro;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Rewrites storage format so that each deck macro becomes a tab-group and each card a tab, with
 * the parameters renamed to what those macros read. Everything else stays as it is.
 */
public class DeckCardStorageFormatMigrator {

    private static final String MACRO = "ac|structured-macro[ac:name=%s]";
    private static final String PARAMETER = "ac|parameter[ac:name=%s]";
    private static final String NAME = "ac:name";

    public String migrate(String storageFormat) {
        final Document document = Jsoup.parse(storageFormat, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        for (Element deck : document.select(String.format(MACRO, DeckMacro.MACRO_NAME))) {
            deck.attr(NAME, TabGroupMacro.MACRO_NAME);
            rename(parameter(deck, DeckMacro.PARAM_ID), TabGroupMacro.PARAM_DECK_ID);
            rename(parameter(deck, DeckMacro.PARAM_TAB_LOCATION), TabGroupMacro.PARAM_CARD_LABELS_LOCATION);
        }
        for (Element card : document.select(String.format(MACRO, CardMacro.MACRO_NAME))) {
            card.attr(NAME, TabMacro.MACRO_NAME);
            // A tab's title is read as its label and its label as its title, so the two swap.
            final Element label = parameter(card, CardMacro.Parameter.LABEL.toCanonicalName());
            rename(parameter(card, CardMacro.Parameter.TITLE.toCanonicalName()), TabMacro.PARAM_LABEL);
            rename(label, TabMacro.PARAM_TITLE);
        }
        return document.html();
    }

    /**
     * The macro's own parameter, not one of a macro nested in its body; null when it has none.
     */
    private static Element parameter(Element macro, String name) {
        return macro.children().stream().filter(child -> child.is(String.format(PARAMETER, name)))
                .findFirst().orElse(null);
    }

    private static void rename(Element parameter, String name) {
        if (parameter != null) {
            parameter.attr(NAME, name);
        }
    }
}
