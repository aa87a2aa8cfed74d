package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;

import net.customware.confluence.plugin.composition.CompositionUtil;
import net.customware.confluence.plugin.composition.LinkAssistant;

/**
 * The open and close indicators of the cloak toggles, as the composition-setup macro sets them.
 */
public class ToggleCloakMacro {

    /**
     * With this toggle type the indicators are custom icons, given as links.
     */
    public static final String TOGGLE_TYPE_CUSTOM = "custom";

    private ToggleCloakMacro() {
    }

    public static String createCloseValue(String toggleType, String value, ConversionContext conversionContext,
                                          LinkAssistant linkAssistant) throws MacroExecutionException {
        return createValue(toggleType, value, conversionContext, linkAssistant);
    }

    public static String createOpenValue(String toggleType, String value, ConversionContext conversionContext,
                                         LinkAssistant linkAssistant) throws MacroExecutionException {
        return createValue(toggleType, value, conversionContext, linkAssistant);
    }

    /**
     * No value gives null, so the toggle keeps its own indicator. A custom icon is resolved to its
     * URL; any other value is the indicator's text.
     */
    private static String createValue(String toggleType, String value, ConversionContext conversionContext,
                                      LinkAssistant linkAssistant) throws MacroExecutionException {
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (TOGGLE_TYPE_CUSTOM.equals(toggleType)) {
            return CompositionUtil.getLinkURL(value, conversionContext, linkAssistant);
        }
        return value;
    }
}
