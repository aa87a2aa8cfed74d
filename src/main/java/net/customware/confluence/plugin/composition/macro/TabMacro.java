/*
 * Renders a single tab. CardAndTabMacroSetUp.processVelocityContext builds a Velocity context from
 * the params, body, conversion context and the name "tab", and tab.vm is rendered with it. Nothing
 * is caught here, so failures from building the context or rendering propagate directly to the
 * caller.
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
 * A macro that renders tab content.
 */

public class TabMacro extends LicensedConfluenceMacro {

  public static final String TEMPLATE_TAB_MACRO = "net/customware/confluence/plugin/composition/vm/tab.vm";

  /**
   * TAB_MACRO_NAME and MACRO_NAME hold the same value; TAB_MACRO_NAME is the one passed to the
   * setup helper.
   */
  public static final String TAB_MACRO_NAME = "tab";
  public static final String MACRO_NAME = "tab";
  /**
   * Parameter keys for the tab's title and label.
   */
  public static final String PARAM_TITLE = "title";
  public static final String PARAM_LABEL = "label";
  private final CardAndTabMacroSetUp cardAndTabMacroSetUp;

  @Autowired
  public TabMacro(LicenseChecker licenseChecker, CardAndTabMacroSetUp cardAndTabMacroSetUp) {
    super(licenseChecker);
    this.cardAndTabMacroSetUp = cardAndTabMacroSetUp;
  }

  @Override
  protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
    return VelocityUtils.getRenderedTemplate(TEMPLATE_TAB_MACRO, cardAndTabMacroSetUp.processVelocityContext(params, body, conversionContext, TAB_MACRO_NAME));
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
