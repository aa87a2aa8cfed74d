// Stand-in for the host's (Confluence) GeneralUtil: the host's version, settings and template helpers.
package com.atlassian.confluence.util;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.renderer.v2.components.HtmlEscaper;

public class GeneralUtil {

    /** The host's version, from the system property confluence.version. */
    public static String getVersionNumber() {
        return System.getProperty("confluence.version", "8.5.0");
    }

    /** The global settings; the base URL comes from the system property confluence.base.url. */
    public static Settings getGlobalSettings() {
        return new Settings(System.getProperty("confluence.base.url", "http://localhost:8090/confluence"));
    }

    /** HTML-escapes a value for a template. */
    public String htmlEncode(String value) {
        return value == null ? null : HtmlEscaper.escapeAll(value, false);
    }
}
