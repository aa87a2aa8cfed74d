// Stand-in for the host's (Confluence) PluginInstallEvent: published when a plugin is installed.
package com.atlassian.confluence.event.events.plugin;

public class PluginInstallEvent {

    private final String pluginKey;

    public PluginInstallEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
