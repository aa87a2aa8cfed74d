/*
 * Renders its rich-text body inside a container that floats left or right. executeVerified reads
 * the side, width, background, margin, border and padding params and HTML-escapes each one.
 * getStyles joins them into one inline CSS declaration string. That string goes to float-macro.vm
 * together with the body and a printToFile flag. A side other than left or right stops rendering
 * with an error.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A macro that can float its body on either to the right or to the left of the page.
 */

public class FloatMacro extends LicensedConfluenceMacro {

    /**
     * Parameter keys; only PARAM_SIDE is public.
     */
    private static final String PARAM_PADDING = "padding";
    private static final String PARAM_BORDER = "border";
    private static final String PARAM_MARGIN = "margin";
    private static final String PARAM_BACKGROUND = "background";
    private static final String PARAM_WIDTH = "width";
    public static final String PARAM_SIDE = "side";

    private static final String LEFT = "left";
    private static final String RIGHT = "right";

    /**
     * These defaults apply when the matching param is blank. Width and border have no default, so
     * they are omitted unless set.
     */
    private static final String DEFAULT_BACKGROUND = "white";
    private static final String DEFAULT_MARGIN = "3px";
    private static final String DEFAULT_PADDING = "3px";

    private static final String VELOCITY_TEMPLATE_RESOURCE = "net/customware/confluence/plugin/composition/vm/float-macro.vm";

    @Autowired
    public FloatMacro(LicenseChecker licenseChecker) {
        super(licenseChecker);
    }

    @Override
    protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {

        // side comes from the named "side" param, then from the unnamed positional param "0", then
        // defaults to "right". The check ignores case, so "LEFT" is accepted and written into the
        // CSS exactly as given. Example: {"0":"left"} gives "left".
        String side = getParamValue(params, PARAM_SIDE, getParamValue(params, "0", RIGHT));
        if (!RIGHT.equalsIgnoreCase(side) && !LEFT.equalsIgnoreCase(side)) {
            throw new MacroExecutionException("Please specify which side the content will be floating on (left or right).");
        }

        String width = getParamValue(params, PARAM_WIDTH, null);
        String background = getParamValue(params, PARAM_BACKGROUND, DEFAULT_BACKGROUND);
        String margin = getParamValue(params, PARAM_MARGIN, DEFAULT_MARGIN);
        String border = getParamValue(params, PARAM_BORDER, null);
        String padding = getParamValue(params, PARAM_PADDING, DEFAULT_PADDING);
        // True only for the pdf and word output types; the template uses the flag.
        boolean printToFile = "pdf".equals(conversionContext.getOutputType()) || "word".equals(conversionContext.getOutputType());

        String styles = getStyles(side, width, background, margin, border, padding);

        Map<String, Object> context = getDefaultVelocityContext();
        context.put("printToFile", printToFile);
        context.put("styles", styles);
        context.put("body", body);
        return VelocityUtils.getRenderedTemplate(VELOCITY_TEMPLATE_RESOURCE, context);
    }

    /**
     * A null, empty or whitespace-only value counts as absent and the default is used instead. The
     * chosen value is escaped, and a null default stays null.
     */
    private String getParamValue(Map<String, String> params, String key, String defaultValue) {
        return StringEscapeUtils.escapeHtml(StringUtils.isNotBlank(params.get(key)) ? params.get(key) : defaultValue);
    }

    /**
     * Declarations are joined with "; " in the order float, width, background, border, margin,
     * padding, and null values are skipped. Example: side right, width 200px and the defaults give
     * "float:right; width:200px; background:white; margin:3px; padding:3px".
     */
    private String getStyles(String side, String width, String background, String margin, String border, String padding) {
        StringBuilder out = new StringBuilder();
        out.append("float:").append(side);
        if (width != null) {
            out.append("; width:").append(width);
        }
        if (background != null) {
            out.append("; background:").append(background);
        }
        if (border != null) {
            out.append("; border:").append(border);
        }
        if (margin != null) {
            out.append("; margin:").append(margin);
        }
        if (padding != null) {
            out.append("; padding:").append(padding);
        }
        return out.toString();
    }

    /**
     * Protected and non-final, so a subclass can supply a different starting context; by default
     * it is Confluence's standard macro Velocity context.
     */
    protected Map<String, Object> getDefaultVelocityContext() {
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
