/*
 * Renders a showcase card from showcase.vm; the macro takes no body. Each call starts from the
 * context given by DefaultVelocityContext. It adds an isMobile flag taken from the
 * output-device-type property. It then adds title, description, image, button-link and
 * button-text, each trimmed, and only when the param is not blank. The button link is resolved
 * through LinkAssistant, and a link that cannot be resolved stops rendering with an error message.
 * Params that are absent are left out of the context, so the template sees them as unset.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;
import java.util.Optional;

import net.customware.confluence.plugin.composition.LinkAssistant;
import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ShowcaseMacro extends LicensedConfluenceMacro {

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DESC = "description";
    public static final String PARAM_IMAGE = "image";
    public static final String PARAM_BUTTON_LINK = "button-link";
    public static final String PARAM_BUTTON_TEXT = "button-text";
    private static final String DEFAULT_BUTTON_TEXT = "View";
    private static final String VELOCITY_TEMPLATE_RESOURCE = "net/customware/confluence/plugin/composition/vm/showcase.vm";
    /**
     * Context key for the mobile flag. The flag is true only when the output-device-type property
     * equals "mobile" exactly.
     */
    public static final String IS_MOBILE = "isMobile";
    public static final String OUTPUT_DEVICE_TYPE = "output-device-type";
    public static final String MOBILE = "mobile";
    private static final String INVALID_URL_ERROR_MESSAGE = "Please insert a valid URL with correct protocols.";


    private final DefaultVelocityContext defaultVelocityContext;
    private final LinkAssistant linkAssistant;

    @Autowired
    public ShowcaseMacro(LicenseChecker licenseChecker, DefaultVelocityContext defaultVelocityContext, LinkAssistant linkAssistant) {
        super(licenseChecker);
        this.defaultVelocityContext = defaultVelocityContext;
        this.linkAssistant = linkAssistant;
    }

    @Override
    protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        Map<String, Object> context = defaultVelocityContext.getDefaultVelocityContext();

        context.put(IS_MOBILE, MOBILE.equals(conversionContext.getPropertyAsString(OUTPUT_DEVICE_TYPE)));

        if (StringUtils.isNotBlank(params.get(PARAM_TITLE))) {
            context.put(PARAM_TITLE, params.get(PARAM_TITLE).trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_DESC))) {
            context.put(PARAM_DESC, params.get(PARAM_DESC).trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_IMAGE))) {
            context.put(PARAM_IMAGE, params.get(PARAM_IMAGE).trim());
        }
        if (StringUtils.isNotBlank(params.get(PARAM_BUTTON_LINK))) {
            // The raw param is resolved as given, without trimming. An empty Optional throws the
            // invalid-URL error, and a resolved URL is trimmed before it is stored.
            Optional<String> linkUrl = linkAssistant.resolveURL(params.get(PARAM_BUTTON_LINK));
            if (!linkUrl.isPresent()) {
                throw new MacroExecutionException(INVALID_URL_ERROR_MESSAGE);
            }
            context.put(PARAM_BUTTON_LINK, linkUrl.get().trim());
        }
        if (StringUtils.isNotBlank(params.get(PARAM_BUTTON_TEXT))) {
            // The text is stored trimmed; when the param is blank, no button-text key is added at
            // all.
            context.put(PARAM_BUTTON_TEXT, StringUtils.defaultIfBlank(params.get(PARAM_BUTTON_TEXT).trim(),DEFAULT_BUTTON_TEXT));
        }

        return VelocityUtils.getRenderedTemplate(VELOCITY_TEMPLATE_RESOURCE, context);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        // INLINE output, unlike the other composition macros here, which are BLOCK.
        return Macro.OutputType.INLINE;
    }

}
