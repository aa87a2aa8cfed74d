/*
 * Wraps rich-text body content in an element that can be hidden and later toggled open, rendered
 * through the cloak Velocity template. The body arrives in storage format and is converted to view
 * format before rendering. Cloaks with no id, or with an auto id, are numbered from a counter kept
 * as a property on the ConversionContext, so each cloak on a page gets its own "content_N" id.
 * Visibility settings come from the macro parameters, and startHidden falls back to the current
 * CompositionSetup value read at render time.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.Map;

import javax.xml.stream.XMLStreamException;

import net.customware.confluence.plugin.composition.CompositionSetup;
import net.customware.confluence.plugin.composition.CompositionUtil;
import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cloak Macro that will allow you to hide text.
 *
 */

public class CloakMacro extends LicensedConfluenceMacro {
    private static final Logger log = LoggerFactory.getLogger(CloakMacro.class);

    // Configuration Parameters
    private static final String PARAM_ID = "id";
    /**
     * When "true", the cloak is rendered with neither the open class nor the hidden style,
     * whatever startHidden says.
     */
    private static final String PARAM_VISIBLE = "visible";
    private static final String PARAM_START_HIDDEN = "startHidden";

    /**
     * Either this value or OLD_AUTO_ID tells getId to number the element from the cloak counter.
     */
    public static final String AUTO_ID = "@auto";

    /** Old Auto ID */
    public static final String OLD_AUTO_ID = "*";

    // The key for the conversionContext property that stores the
    // number of cloak macros already rendered while executing the page's macros.
    // It's only used to create unique IDs when not explicitly set.
    private static final String CLOAK_COUNT = "net.customware.confluence.plugin.composition:cloakCount";

    private static final String VELOCITY_TEMPLATE_RESOURCE =
            "net/customware/confluence/plugin/composition/vm/cloak-macro.vm";


    private final XhtmlContent xhtmlContent;

    @Autowired
    public CloakMacro(XhtmlContent xhtmlContent,
                      LicenseChecker licenseChecker) {
        super(licenseChecker);
        this.xhtmlContent = xhtmlContent;
    }

    @Override
    @RequiresFormat(Format.Storage)
    public String execute(final Map<String, String> params,
                          String body,
                          final ConversionContext conversionContext) throws MacroExecutionException {
        // method definition is only needed for @RequiresFormat annotation
        return super.execute(params, body, conversionContext);
    }

    @Override
    protected String executeVerified(final Map<String, String> params,
                                     String body,
                                     final ConversionContext conversionContext) throws MacroExecutionException {
        // get setup values @ render time (and NOT only when loading the plugin!). otherwise changes of the setup require to update the plugin
        CompositionSetup setup = CompositionSetup.getCurrentSetup(false);

        // A supplied id is HTML-escaped before it becomes part of the element id. A blank or
        // missing id falls back to the auto id.
        String id = StringUtils.isNotBlank(params.get(PARAM_ID)) ? StringEscapeUtils.escapeHtml(params.get(PARAM_ID)) : AUTO_ID;
        if (id != null) {
            // Boolean.valueOf gives false for anything but a case-insensitive "true", so a value
            // like "yes" counts as not visible.
            boolean visible = StringUtils.isNotBlank(params.get(PARAM_VISIBLE)) ? Boolean.valueOf(params.get(PARAM_VISIBLE)) : false;
            // When the parameter is absent, the setup's "card.startHidden" value is used, and that
            // defaults to true.
            boolean startHidden = StringUtils.isNotBlank(params.get(PARAM_START_HIDDEN)) ?
                    Boolean.valueOf(params.get(PARAM_START_HIDDEN)) :
                    setup.getBoolean("card.startHidden", true);

            boolean isPrintMode = CompositionUtil.isPrintmode(conversionContext);

            // The id is built before the counter is incremented. With no counter yet, the first
            // auto cloak gets "content_1", the counter becomes 2, and the next auto cloak gets
            // "content_2".
            String fullId = getId(conversionContext, id);

            // Increment the cloak count used for auto-generated IDs
            incCloakCount(conversionContext);

            // convert body
            try {
                // On failure the counter has already been incremented, so later auto ids skip that
                // number.
                body = xhtmlContent.convertStorageToView(body, conversionContext);
            } catch (XMLStreamException | XhtmlException e) {
                log.error("Unable to render Cloak Macro", e);
                StringBuilder out = new StringBuilder();
                CompositionUtil.appendMessage(out, "Unable to render Cloak Macro " + e.getMessage(), CompositionUtil.AuiMessageType.ERROR);
                return out.toString();
            }

            Map<String, Object> context = getDefaultVelocityContext();
            context.put("id", fullId);
            context.put("body", body);
            // Not visible and not hidden at start: the content renders open, marked with the open
            // CSS class.
            if (!visible && !startHidden) {
                context.put("cssClasses", "composition-cloak-open");
            }
            // Print mode never adds the hidden style, so the cloaked content shows up in printed
            // output.
            if (!visible && startHidden && !isPrintMode) {
                context.put("style", "display: none");
            }

            return VelocityUtils.getRenderedTemplate(VELOCITY_TEMPLATE_RESOURCE, context);
        } else {
            return "";
        }
    }

    /**
     * Increments cloaked content count which is used for creating unique IDs
     *
     * @param conversionContext the context holding the count
     */
    private static void incCloakCount(final ConversionContext conversionContext) {
        // The counter goes back to 0 when it reaches Integer.MAX_VALUE instead of overflowing to a
        // negative number.
        int contentCount = getCloakCount(conversionContext);
        if (contentCount < Integer.MAX_VALUE) {
            contentCount += 1;
        } else {
            contentCount = 0;
        }
        conversionContext.setProperty(CLOAK_COUNT, contentCount);
    }

    private static int getCloakCount(final ConversionContext conversionContext) {
        // A missing property reads as 1, so numbering starts at 1 even before any increment has
        // been stored.
        return conversionContext.getProperty(CLOAK_COUNT) == null ? 1 : (Integer) conversionContext.getProperty(CLOAK_COUNT);
    }


    /**
     * Always prefixes "content_". For example, an explicit id "faq" gives "content_faq", and an
     * auto id with the counter at 3 gives "content_3".
     */
    static String getId(final ConversionContext conversionContext, final String id) {
        StringBuilder out = new StringBuilder();
        out.append("content_");
        if (!AUTO_ID.equals(id) && !OLD_AUTO_ID.equals(id)) {
            out.append(id);
        } else {
            out.append(getCloakCount(conversionContext));
        }
        return out.toString();
    }

    protected Map<String, Object> getDefaultVelocityContext() {
        // Protected so that a subclass can provide a different Velocity context.
        return MacroUtils.defaultVelocityContext();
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
