// Stand-in for the host's (Confluence) MacroUtils: the context every macro template starts from.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.util.GeneralUtil;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {

    private MacroUtils() {
    }

    /** A new mutable map holding the host's helpers for templates. */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("generalUtil", new GeneralUtil());
        return context;
    }
}
