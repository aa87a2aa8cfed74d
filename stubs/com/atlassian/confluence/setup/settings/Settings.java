// Stand-in for the host's (Confluence) Settings: the global settings the plugin reads.
package com.atlassian.confluence.setup.settings;

public class Settings {

    private final String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
