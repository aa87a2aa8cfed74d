/*
 * Renders the deck macro. DeckAndTabGroupMacroSetUp.processVelocity builds the Velocity context
 * from the params, body and conversion context, and that context is used to render deck.vm. Here
 * the last argument is an empty string, while TabGroupMacro passes "tab-group" to the same method.
 * The PARAM_ constants name the deck's parameter keys.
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

public class DeckMacro extends LicensedConfluenceMacro {

  /**
   * Public name constant for the deck macro; the parameter keys below are public as well.
   */
  public static final String MACRO_NAME = "deck";
  public static final String PARAM_ID = "id";
  public static final String PARAM_CLASS = "class";
  public static final String PARAM_TAB_LOCATION = "tabLocation";
  public static final String PARAM_EFFECT_TYPE = "effectType";
  public static final String PARAM_EFFECT_DURATION = "effectDuration";
  public static final String PARAM_START_HIDDEN = "startHidden";
  public static final String PARAM_NEXT_AFTER = "nextAfter";
  public static final String PARAM_LOOP_CARDS = "loopCards";
  public static final String PARAM_WIDTH = "width";
  public static final String PARAM_HEIGHT = "height";
  public static final String PARAM_HISTORY = "history";

  private static final String TEMPLATE_DECK = "net/customware/confluence/plugin/composition/vm/deck.vm";
  private final DeckAndTabGroupMacroSetUp deckAndTabGroupMacroSetUp;

  @Autowired
  public DeckMacro(LicenseChecker licenseChecker, DeckAndTabGroupMacroSetUp deckAndTabGroupMacroSetUp) {
    super(licenseChecker);
    this.deckAndTabGroupMacroSetUp = deckAndTabGroupMacroSetUp;
  }

  /**
   * Every exception from building the context or rendering, including a MacroExecutionException,
   * is wrapped in a new MacroExecutionException.
   */
  @Override
  protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
    try {
      return VelocityUtils.getRenderedTemplate(TEMPLATE_DECK,
        this.deckAndTabGroupMacroSetUp.processVelocity(params, body, conversionContext, ""));
    } catch (Exception e) {
      throw new MacroExecutionException(e);
    }
  }

  /**
   * The body is rich text, so the card content inside the deck arrives as rendered markup.
   */
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.RICH_TEXT;
  }

  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }
}
