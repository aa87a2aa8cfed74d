// Stand-in for the host's (Confluence) ConfluenceSystemProperties.
package com.atlassian.confluence.core;

public final class ConfluenceSystemProperties {

    private ConfluenceSystemProperties() {
    }

    /** True when the system property atlassian.dev.mode is "true". */
    public static boolean isDevMode() {
        return Boolean.getBoolean("atlassian.dev.mode");
    }
}
