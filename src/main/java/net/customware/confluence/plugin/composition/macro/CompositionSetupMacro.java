/*
 * Renders a block of setup output that other composition macros read from the page: an optional
 * external stylesheet link, a Velocity-rendered cloak configuration, and deck CSS plus a small
 * script. executeVerified builds a CompositionSetup from the params, body and context. It then
 * calls setupGlobal, setupCloakMacro and setupDeckMacros in that order, and each appends to one
 * shared StringBuilder, so the output order follows the call order. Setup values are read by
 * dotted keys such as "deck.tab.align" and are HTML-escaped before they reach CSS or JSON.
 * openScript and closeScript must be used as a pair, because the closure that openScript opens
 * stays open until closeScript ends it.
 */
package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.customware.confluence.plugin.composition.CompositionSetup;
import net.customware.confluence.plugin.composition.CompositionUtil;
import net.customware.confluence.plugin.composition.LinkAssistant;
import net.customware.confluence.plugin.composition.license.LicenseChecker;
import net.customware.confluence.plugin.composition.license.LicensedConfluenceMacro;

import org.springframework.beans.factory.annotation.Autowired;

import static org.apache.commons.lang.StringEscapeUtils.escapeHtml;

/**
 * Provides a hookup (essentially a datastore) to set values of many (currently cloak, deck, and so on) macros.<br/>
 * This macro allows us a semi central place to define the macro values so that its easier to clearly define and reuse.<br/>
 */
public class CompositionSetupMacro extends LicensedConfluenceMacro {

  /**
   * One shared Gson instance turns the cloak config map into the JSON string that the cloak
   * template receives.
   */
  private static final Gson GSON = new Gson();

  /**
   * The template gets a single variable, jsonStringifiedCloakConfig, holding the whole cloak
   * configuration as JSON.
   */
  private static final String COMPOSITION_SETUP_CLOAK_TEMPLATE = "net/customware/confluence/plugin/composition/vm/compositionsetupmacro-cloak.vm";
  /**
   * Compared with the escaped deck.tab.align value to decide which side's paragraph margin is
   * pinned to 0px.
   */
  private static final String LEFT_ALIGN = "left";
  private static final String RIGHT_ALIGN = "right";

  /**
   * Used to resolve the cloak open/close values and the import.css location into links.
   */
  private final LinkAssistant linkAssistant;
  /**
   * Its context path is sent to the client as the cloak memoryPath.
   */
  private final ContextPathHolder contextPathHolder;

  @Autowired
  public CompositionSetupMacro(LinkAssistant linkAssistant, ContextPathHolder contextPathHolder, LicenseChecker licenseChecker) {
    super(licenseChecker);
    this.linkAssistant = linkAssistant;
    this.contextPathHolder = contextPathHolder;
  }

  /**
   * Reads eight deck.* keys and escapes each one; escapeHtml returns null for null, so a missing
   * key skips its rule group. The style element is written only if at least one rule was built, so
   * a setup with no deck keys adds nothing.
   */
  private void appendDeckStyle(StringBuilder out, CompositionSetup setup) {
    String tabAlign = escapeHtml(setup.getString("deck.tab.align", null));
    String spacer = escapeHtml(setup.getString("deck.tab.spacer", null));
    String activeTabBorder = escapeHtml(setup.getString("deck.tab.active.border", null));
    String activeTabBG = escapeHtml(setup.getString("deck.tab.active.background", null));
    String inactiveTabBorder = escapeHtml(setup.getString("deck.tab.inactive.border", null));
    String inactiveTabBG = escapeHtml(setup.getString("deck.tab.inactive.background", null));
    String cardBorder = escapeHtml(setup.getString("deck.card.border", null));
    String cardBG = escapeHtml(setup.getString("deck.card.background", null));

    StringBuilder style = new StringBuilder();
    // Example: tabAlign "right" gives the menu text-align right, and pane paragraphs get
    // margin-left auto and margin-right 0px. Any value other than left or right, such as "center",
    // sets both margins to auto.
    if (tabAlign != null) {
      style.append("\n.aui-tabs.composition-deck .tabs-menu {\n");
      style.append("text-align: ").append(tabAlign).append(";\n");
      style.append("}\n");

      style.append("\n.aui-tabs.composition-deck .tabs-pane p {\n");
      style.append("margin-left: ").append(LEFT_ALIGN.equals(tabAlign) ? "0px" : "auto").append(";\n");
      style.append("margin-right: ").append(RIGHT_ALIGN.equals(tabAlign) ? "0px" : "auto").append(";\n");
      style.append("text-align: ").append(tabAlign).append(";\n");
      style.append("}\n");
    }
    // The spacer goes into two places: as padding-right on the tab menu and as padding-left on
    // each menu item.
    if (spacer != null) {
      style.append("\n.aui-tabs.composition-deck .tabs-menu {\n");
      style.append("padding-right: ").append(spacer).append(";\n");
      style.append("}\n");

      style.append("\n.aui-tabs.composition-deck .tabs-menu .menu-item {\n");
      style.append("padding-left: ").append(spacer).append(";\n");
      style.append("}\n");
    }
    // The inactive background also becomes border-bottom-color. A second rule for bottom-placed
    // tabs drops the top border and uses the inactive border as the bottom border instead.
    if (inactiveTabBG != null || inactiveTabBorder != null) {
      style.append("\n.aui-tabs.composition-deck .tabs-menu .menu-item:first-child a, ");
      style.append(".aui-tabs.composition-deck .tabs-menu .menu-item a {\n");
      if (inactiveTabBG != null) {
        style.append("background-color: ").append(inactiveTabBG).append(";\n");
      }
      if (inactiveTabBorder != null) {
        style.append("border: ").append(inactiveTabBorder).append(";\n");
      }
      if (inactiveTabBG != null) {
        style.append("border-bottom-color: ").append(inactiveTabBG).append(";\n");
      }
      style.append("}\n");

      style.append(".aui-tabs.composition-deck .tabs-menu.bottom .menu-item a {\n");
      style.append("border-top: none;\n");
      if (inactiveTabBorder != null) {
        style.append("border-bottom: ").append(inactiveTabBorder).append(";\n");
      }
      style.append("}\n");
    }
    if (activeTabBorder != null || activeTabBG != null) {
      style.append("\n.aui-tabs.composition-deck .tabs-menu .menu-item.active-tab a {\n");
      if (activeTabBG != null) {
        style.append("background-color: ").append(activeTabBG).append(";\n");
      }
      if (activeTabBorder != null) {
        style.append("border: ").append(activeTabBorder).append(";\n");
      }
      // border-bottom-color is always written in this block; it falls back to white when no active
      // background is set.
      style.append("border-bottom-color: ");
      style.append(activeTabBG != null ? activeTabBG : "white");
      style.append(";\n");
      style.append("}\n");

      style.append(".aui-tabs.composition-deck .tabs-menu.bottom .menu-item.active-tab a {\n");
      if (activeTabBorder != null) {
        style.append("border-bottom: ").append(activeTabBorder).append(";\n");
      }
      style.append("}\n");
    }
    // The card rule targets the tab pane, and each of its two properties is emitted only when its
    // own key is present.
    if (cardBG != null || cardBorder != null) {
      style.append("\n.aui-tabs.composition-deck .tabs-pane {");
      if (cardBG != null) {
        style.append("background-color: ").append(cardBG).append(";\n");
      }
      if (cardBorder != null) {
        style.append("border: ").append(cardBorder).append(";\n");
      }
      style.append("}\n");
    }
    if (style.length() > 0) {
      out.append("<style type='text/css'>");
      out.append(style);
      out.append("</style>");
    }
  }

  /**
   * stylesheetUrl is written into the href as given; setupGlobal escapes the raw import.css value
   * before resolving it.
   */
  private void appendExternalCSS(StringBuilder out, String stylesheetUrl) {
    out.append("<link style=\"display: none;\" rel=\"stylesheet\" type=\"text/css\" href=\"");
    out.append(stylesheetUrl);
    out.append("\"/>");
  }

  /**
   * Must follow openScript: it closes the function passed to AJS.toInit and then the CDATA-wrapped
   * script element.
   */
  private void closeScript(StringBuilder out) {
    // Close the initialization closure.
    out.append("});");
    out.append("// ]]></script>");
  }

  @Override
  protected String executeVerified(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
    StringBuilder out = new StringBuilder();
    CompositionSetup setup = CompositionSetup.createCurrentSetup(params, body, conversionContext, linkAssistant);
    if (setup == null) {
      return "";
    }
    setupGlobal(out, conversionContext, setup);
    setupCloakMacro(out, conversionContext, setup);
    setupDeckMacros(out, setup);
    return out.toString();
  }

  /**
   * src is optional; setupDeckMacros passes null, so the script is inline. The CDATA section and
   * the AJS.toInit closure are left open for the caller to fill and for closeScript to end.
   */
  private void openScript(StringBuilder out, String src) {
    out.append("<script style=\"display: none;\"");
    out.append(" type='text/javascript'");
    if (src != null) {
      out.append(" src='").append(src).append("'");
    }
    out.append(">//<![CDATA[\n");
    out.append("AJS.toInit(function() {");
  }

  /**
   * The cloak configuration reaches the template only as one serialised JSON string.
   */
  private void setupCloakMacro(StringBuilder out, ConversionContext conversionContext, CompositionSetup setup) throws MacroExecutionException {
    Map<String, Object> cloakConfig = getCompositionSetupConfigMap(setup, conversionContext);
    Map<String, Object> velocityContext = new HashMap<>();
    velocityContext.put("jsonStringifiedCloakConfig", GSON.toJson(cloakConfig));
    out.append(VelocityUtils.getRenderedTemplate(COMPOSITION_SETUP_CLOAK_TEMPLATE, velocityContext));
  }

  /**
   * Builds the keys type, close, open, toggleZone, memoryDuration and memoryPath. ToggleCloakMacro
   * derives close and open from the toggle type and the escaped text; toggleZone defaults to true.
   */
  private Map<String, Object> getCompositionSetupConfigMap(CompositionSetup setup, ConversionContext conversionContext) throws MacroExecutionException {
    Map<String, Object> compositionSetupConfigMap = new HashMap<>();
    String toggleType = escapeHtml(setup.getString("cloak.toggle.type", null));
    compositionSetupConfigMap.put("type", toggleType);
    compositionSetupConfigMap.put("close", ToggleCloakMacro.createCloseValue(toggleType, escapeHtml(setup.getString("cloak.toggle.close", null)), conversionContext, linkAssistant));
    compositionSetupConfigMap.put("open", ToggleCloakMacro.createOpenValue(toggleType, escapeHtml(setup.getString("cloak.toggle.open", null)), conversionContext, linkAssistant));
    compositionSetupConfigMap.put("toggleZone", setup.getBoolean("cloak.toggle.zone", true));
    // The "0" default means an absent key gives 0. A value that is present but not numeric throws
    // out of the whole macro.
    compositionSetupConfigMap.put("memoryDuration", parseIntegerString(setup.getString("cloak.memory.duration", "0"), 0));
    compositionSetupConfigMap.put("memoryPath", contextPathHolder.getContextPath());
    return compositionSetupConfigMap;
  }

  /**
   * Trims the value, then parses it, so " 30 " gives 30. Any exception, including one from calling
   * trim on a null value, is rethrown as MacroExecutionException carrying the parse message.
   */
  private int parseIntegerString(String intValue, int defaultValue) throws MacroExecutionException {
    int res = defaultValue;
    try {
        res = Integer.parseInt(intValue.trim());
    } catch (Exception e) {
      throw new MacroExecutionException("Unable to parse intValue to String. " + e.getMessage());
    }
    return res;
  }

  /**
   * The deck CSS is appended first, then an inline script that sets the deck memory duration when
   * AJS initialises the page.
   */
  private void setupDeckMacros(StringBuilder out, CompositionSetup setup) throws MacroExecutionException {
    appendDeckStyle(out, setup);
    int memoryDuration = parseIntegerString(setup.getString("deck.memory.duration", "0"), 0);

    openScript(out, null);
    // The assignment only runs if jQuery.composition.deck already exists when the init callback
    // fires.
    out.append("if ( jQuery.composition && jQuery.composition.deck ) {\n");
    out.append("  jQuery.composition.deck.memoryDuration = ").append(memoryDuration).append(";\n");
    out.append("}\n");
    closeScript(out);
  }

  /**
   * import.css is escaped, then resolved through CompositionUtil.getLinkURL to become the
   * stylesheet href; without the key, nothing is appended.
   */
  private void setupGlobal(StringBuilder out, ConversionContext conversionContext, CompositionSetup setup) throws MacroExecutionException {
    String importCss = escapeHtml(setup.getString("import.css", null));
    if (importCss != null) {
      appendExternalCSS(out, CompositionUtil.getLinkURL(importCss, conversionContext, linkAssistant));
    }
  }

  /**
   * The body is taken as plain text and is passed to createCurrentSetup, not rendered.
   */
  public Macro.BodyType getBodyType() {
    return Macro.BodyType.PLAIN_TEXT;
  }

  public Macro.OutputType getOutputType() {
    return Macro.OutputType.BLOCK;
  }

}
