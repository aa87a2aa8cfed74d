package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.google.common.base.Preconditions;

import java.util.Map;

import net.customware.confluence.plugin.composition.CompositionUtil;
import net.customware.confluence.plugin.composition.bean.Card;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the Velocity context shared by the card and tab macros. For "tab" the meanings are
 * swapped: the title parameter becomes the card's label and the label parameter becomes its title.
 */
public class CardAndTabMacroSetUp {

    /**
     * -1 as default when no effect duration is given.
     */
    private static final double DEFAULT_EFFECT_DURATION = -1.0;

    /**
     * 0 (pause should not occur) as default.
     */
    private static final int DEFAULT_NEXT_AFTER = 0;

    private final DefaultVelocityContext defaultVelocityContext;

    @Autowired
    public CardAndTabMacroSetUp(DefaultVelocityContext defaultVelocityContext) {
        this.defaultVelocityContext = defaultVelocityContext;
    }

    public Map<String, Object> processVelocityContext(final Map<String, String> params,
            final String body,
            final ConversionContext conversionContext,
            final String macroName) {
        final boolean isTabMacro = "tab".equals(macroName);

        // Both values are kept raw, defaulted to "" when blank; escapeTextSafely escapes them once.
        final String title = StringUtils.defaultIfBlank(params.get(CardMacro.Parameter.TITLE.toCanonicalName()), "");
        final String label = StringUtils.defaultIfBlank(params.get(CardMacro.Parameter.LABEL.toCanonicalName()), "");

        // The "default" parameter selects the card. A blank value, or anything other than "true"
        // in any case, gives false.
        final boolean isSelected = StringUtils.isNotBlank(params.get(CardMacro.Parameter.IS_SELECTED.toCanonicalName()))
                && Boolean.parseBoolean(params.get(CardMacro.Parameter.IS_SELECTED.toCanonicalName()));
        // A non-numeric value makes Double.parseDouble throw NumberFormatException, which is not
        // caught here. A blank value gives -1.
        final double effectDuration = StringUtils
                .isNotBlank(params.get(CardMacro.Parameter.EFFECT_DURATION.toCanonicalName()))
                        ? Double.parseDouble(params.get(CardMacro.Parameter.EFFECT_DURATION.toCanonicalName()))
                        : DEFAULT_EFFECT_DURATION;
        // A non-integer value makes Integer.parseInt throw NumberFormatException. A blank value
        // gives 0.
        final int nextAfter =
                StringUtils.isNotBlank(params.get(CardMacro.Parameter.NEXT_AFTER.toCanonicalName()))
                        ? Integer.parseInt(params.get(CardMacro.Parameter.NEXT_AFTER.toCanonicalName()))
                        : DEFAULT_NEXT_AFTER;

        final Card card = new Card();
        // A null body throws NullPointerException. Jsoup wraps the body in a full document, and
        // only the inner HTML of its body element is kept.
        card.setBody(Jsoup.parse(Preconditions.checkNotNull(body)).body().html());
        card.setLabel(escapeTextSafely(isTabMacro ? title : label));
        card.setTitle(escapeTextSafely(isTabMacro ? label : title));
        // This must follow setLabel, because idFromLabel reads the label. idFromLabel is evaluated
        // as an argument, so it runs even when an explicit id is given.
        card.setId(generateCardAttribute(params, CardMacro.Parameter.ID, idFromLabel(card)));
        card.setCssClass(generateCardAttribute(params, CardMacro.Parameter.CSS_CLASS));
        card.setSelected(isSelected);
        card.setAccessKey(generateCardAttribute(params, CardMacro.Parameter.ACCESS_KEY));
        card.setStyle(generateCardAttribute(params, CardMacro.Parameter.STYLE));
        card.setEffectType(generateCardAttribute(params, CardMacro.Parameter.EFFECT_TYPE));
        card.setEffectDuration(effectDuration);
        card.setNextAfter(nextAfter);

        Map<String, Object> context = defaultVelocityContext.getDefaultVelocityContext();
        // The card is stored under "tab" for tabs and "card" otherwise, matching each macro's
        // template.
        context.put(isTabMacro ? "tab" : CardMacro.MACRO_NAME, card);
        context.put("body", card.getBody());
        context.put("printmode", CompositionUtil.isPrintmode(conversionContext));
        return context;
    }

    /**
     * Generates an attribute for the card and escapes HTML characters
     *
     * @param params the macro parameters Map<String, String>
     * @param parameter the parameter {@see CardMacro.Parameter} as enum
     * @param defaultValue a default value for the attribute (e. g. empty string)
     * @return the resulting attribute value for the html template
     */
    private String generateCardAttribute(final Map<String, String> params, final CardMacro.Parameter parameter,
            final String defaultValue) {
        // A blank parameter falls back to defaultValue. An effect type matching a canonical name
        // is normalized, and unknown values pass through unchanged. escapeHtml4 returns null for
        // null, so a null default stays null.
        String paramValue = StringUtils.defaultIfBlank(params.get(parameter.toCanonicalName()), defaultValue);
        if (parameter == CardMacro.Parameter.EFFECT_TYPE) {
            final CardMacro.EffectType effectType = CardMacro.EffectType.fromCanonicalName(paramValue);
            if (effectType != null) {
                // normalize to the effect type's canonical name
                paramValue = effectType.toCanonicalName();
            }
        }
        return StringEscapeUtils.escapeHtml4(paramValue);
    }

    private String generateCardAttribute(final Map<String, String> params, final CardMacro.Parameter parameter) {
        return generateCardAttribute(params, parameter, null);
    }

    /**
     * This method will try to extract the id from the
     * card's decorated label.
     *
     * @param card
     *            the card bean.
     * @return a value for the id of the card.
     */
    private String idFromLabel(final Card card) {
        // With no label no id can be derived, so an error message is appended to the body and an
        // empty id is returned.
        if (StringUtils.isEmpty(card.getLabel())) {
            card.setBody(CompositionUtil.appendMessage(card.getBody(),
                    "Error while rendering this Card/Tab. Make sure Card/Tab has a title.",
                    CompositionUtil.AuiMessageType.ERROR));
            return "";
        }

        // derive the id from the label's hash code
        return Integer.toString(card.getLabel().hashCode());
    }

    /**
     * Escape unsafe characters and return a HTML safe / Html context safe String.
     *
     * @param text  text to escape
     * @return a HTML safe / Html context safe String.
     */
    private String escapeTextSafely(final String text) {
        // Null or empty text becomes "" before encoding, so the card never receives null.
        return Encode.forHtml(StringUtils.defaultIfEmpty(text, ""));
    }

}
