/*
 * Renders a card, a block that wraps rich-text body content, through the card Velocity template.
 * The parameters, body and context go to CardAndTabMacroSetUp. It builds the Card bean and
 * Velocity context from them, and this class renders the template with the result. The Parameter
 * and EffectType enums hold the parameter names and effect values that the setup class reads.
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

public class CardMacro extends LicensedConfluenceMacro {

    public static final String TEMPLATE_CARD = "net/customware/confluence/plugin/composition/vm/card.vm";
    private final CardAndTabMacroSetUp cardAndTabMacroSetUp;
    public static final String MACRO_NAME = "card";

    @Autowired
    public CardMacro(LicenseChecker licenseChecker, CardAndTabMacroSetUp cardAndTabMacroSetUp) {
        super(licenseChecker);
        this.cardAndTabMacroSetUp = cardAndTabMacroSetUp;
    }

    /**
     * Each constant holds the macro parameter name that CardAndTabMacroSetUp looks up. Note that
     * IS_SELECTED reads the parameter named "default" and CSS_CLASS reads "class".
     */
    public enum Parameter {
        ID("id"), LABEL("label"), CSS_CLASS("class"), STYLE("style"), EFFECT_TYPE("effectType"),
        EFFECT_DURATION("effectDuration"), IS_SELECTED("default"), ACCESS_KEY("accessKey"),
        NEXT_AFTER("nextAfter"), TITLE("title");

        private final String canonicalName;

        Parameter(final String name) {
            this.canonicalName = name;
        }

        public String toCanonicalName() {
            return canonicalName;
        }
    }

    public static final String PARAM_TITLE = "title";

    /**
     * The effect type which can be added via an attribute in the card macro.
     */
    public enum EffectType {
        DEFAULT("default"), FADE("fade"), SLIDE("slide"), HORIZONTAL("horizontal");

        private final String canonicalName;

        EffectType(final String effectValue) {
            this.canonicalName = effectValue;
        }

        public String toCanonicalName() {
            return this.canonicalName;
        }

        /**
         * The match is exact and case-sensitive, so "Fade" or a null name returns null. In that
         * case the caller keeps the raw value instead of normalising it.
         */
        public static EffectType fromCanonicalName(final String canonicalName) {
            for (EffectType effectType : EffectType.values()) {
                if (effectType.toCanonicalName().equals(canonicalName)) {
                    return effectType;
                }
            }
            return null;
        }
    }

    @Override
    protected String executeVerified(final Map<String, String> params,
            String body,
            final ConversionContext conversionContext) throws MacroExecutionException {
        // The empty macro name marks this as a card and not a tab. The label and title parameters
        // therefore keep their own roles, and the card is stored in the context under "card".
        return VelocityUtils.getRenderedTemplate(TEMPLATE_CARD,
                this.cardAndTabMacroSetUp.processVelocityContext(params, body, conversionContext, ""));
    }

    @Override
    public Macro.BodyType getBodyType() {
        // The body is rich text, which the setup class parses with Jsoup before it goes into the
        // template.
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

}
