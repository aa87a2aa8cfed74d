// Stand-in for UPM's PluginLicenseAddedEvent: a licence was added for a plugin.
package com.atlassian.upm.api.license.event;

public class PluginLicenseAddedEvent {

    private final String pluginKey;

    public PluginLicenseAddedEvent(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }
}
