package net.customware.confluence.plugin.composition.macro;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import java.util.Map;

/**
 * Gives the macros the host's default template context, a new map on each call.
 */
public class DefaultVelocityContext {

    public Map<String, Object> getDefaultVelocityContext() {
        return MacroUtils.defaultVelocityContext();
    }
}
