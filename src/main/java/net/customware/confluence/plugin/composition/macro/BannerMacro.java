/*
 * Renders a banner from the macro's title, description, action title, action URL and image
 * parameters. Each non-blank parameter is trimmed and stored in a map under its own parameter
 * name, and blank ones are left out. The action URL must first resolve through the LinkAssistant,
 * or the render fails. The map goes to the banner Velocity template as "banner", with a flag
 * saying whether the request comes from a mobile device. When every parameter is blank, the macro
 * outputs an empty string and the template is not rendered.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.customware.confluence.plugin.composition.LinkAssistant;
import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BannerMacro extends LicensedConfluenceMacro {

    public static final String VELOCITY_TEMPLATE_RESOURCE = "net/customware/confluence/plugin/composition/vm/banner.vm";

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_ACTION_TITLE = "actionTitle";
    public static final String PARAM_ACTION_URL = "actionUrl";
    public static final String PARAM_IMAGE = "image";

    /**
     * The velocity context key telling whether the current request is from mobile.
     */
    public static final String IS_MOBILE = "isMobile";

    /**
     * If the value of OUTPUT_DEVICE_TYPE is equal to MOBILE, the current request is from mobile.
     */
    public static final String MOBILE = "mobile";

    /**
     * The context parameter name of the device type in the current request.
     */
    public static final String OUTPUT_DEVICE_TYPE = "output-device-type";

    /**
     * Shown to the user through MacroExecutionException when a non-blank action URL cannot be
     * resolved.
     */
    private static final String INVALID_URL_ERROR_MESSAGE = "Please insert a valid URL with correct protocols.";

    private final DefaultVelocityContext defaultVelocityContext;
    private final LinkAssistant linkAssistant;

    @Autowired
    public BannerMacro(LicenseChecker licenseChecker,
                       DefaultVelocityContext defaultVelocityContext, 
                       LinkAssistant linkAssistant) {
        super(licenseChecker);
        this.defaultVelocityContext = defaultVelocityContext;
        this.linkAssistant = linkAssistant;
    }

    @Override
    protected String executeVerified(final Map<String, String> params,
                                     String body,
                                     final ConversionContext conversionContext) throws MacroExecutionException {
        // Keys are the PARAM_* names, so the template reads each value by the same name the macro
        // parameter uses.
        Map<String, String> banner = new HashMap<>();

        if (StringUtils.isNotBlank(params.get(PARAM_TITLE))) {
            banner.put(PARAM_TITLE, params.get(PARAM_TITLE).trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_DESCRIPTION))) {
            banner.put(PARAM_DESCRIPTION, params.get(PARAM_DESCRIPTION).trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_ACTION_TITLE))) {
            banner.put(PARAM_ACTION_TITLE, params.get(PARAM_ACTION_TITLE).trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_ACTION_URL))) {
            // An empty Optional means the URL was not accepted. The whole macro then fails instead
            // of rendering a banner without the link.
            Optional<String> linkUrl = linkAssistant.resolveURL(params.get(PARAM_ACTION_URL));
            if (!linkUrl.isPresent()) {
                throw new MacroExecutionException(INVALID_URL_ERROR_MESSAGE);
            }
            // The trim is applied to the resolved URL, not to the raw parameter.
            banner.put(PARAM_ACTION_URL, linkUrl.get().trim());
        }

        if (StringUtils.isNotBlank(params.get(PARAM_IMAGE))) {
            banner.put(PARAM_IMAGE, params.get(PARAM_IMAGE).trim());
        }

        // Empty only when all five parameters are blank, so a banner with nothing to show produces
        // no markup.
        if (banner.isEmpty()) {
            return "";
        }

        Map<String, Object> context = defaultVelocityContext.getDefaultVelocityContext();
        context.put("banner", banner);
        // True only when the context property equals "mobile" exactly. A missing property or any
        // other value gives false.
        context.put(IS_MOBILE, MOBILE.equals(conversionContext.getPropertyAsString(OUTPUT_DEVICE_TYPE)));
        return VelocityUtils.getRenderedTemplate(VELOCITY_TEMPLATE_RESOURCE, context);
    }

    @Override
    public Macro.BodyType getBodyType() {
        // The macro takes no body, so all its content comes from the parameters.
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.INLINE;
    }

    
}
