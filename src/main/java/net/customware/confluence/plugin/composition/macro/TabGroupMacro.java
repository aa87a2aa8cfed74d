/*
 * Renders a tab group of cards. It calls the same DeckAndTabGroupMacroSetUp.processVelocity as
 * DeckMacro, with "tab-group" as the last argument, and renders tab-group.vm with the resulting
 * context. Only RuntimeException is wrapped in MacroExecutionException here, while DeckMacro
 * catches every exception.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A macro that can display a tab group of cards.
 */

public class TabGroupMacro extends LicensedConfluenceMacro {

    private static final String TEMPLATE_TAB_GROUP = "net/customware/confluence/plugin/composition/vm/tab-group.vm";
    /**
     * Parameter keys for the group's deck id and the placement of its card labels.
     */
    public static final String PARAM_DECK_ID = "deckId";
    public static final String PARAM_CARD_LABELS_LOCATION = "cardLabelsLocation";
    public static final String MACRO_NAME = "tab-group";
    private final DeckAndTabGroupMacroSetUp deckAndTabGroupMacroSetUp;

    @Autowired
    public TabGroupMacro(LicenseChecker licenseChecker, DeckAndTabGroupMacroSetUp deckAndTabGroupMacroSetUp) {
        super(licenseChecker);
        this.deckAndTabGroupMacroSetUp = deckAndTabGroupMacroSetUp;
    }

    @Override
    protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The "tab-group" argument is what separates this call from DeckMacro's call, which passes
        // an empty string.
        try {
            return VelocityUtils.getRenderedTemplate(TEMPLATE_TAB_GROUP, deckAndTabGroupMacroSetUp.processVelocity(params, body, conversionContext, "tab-group"));
        } catch (RuntimeException e) {
            throw new MacroExecutionException(e);
        }
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }
}
