// Stand-in for the host's PluginAccessor: the installed plugins by key.
package com.atlassian.plugin;

public interface PluginAccessor {

    /** The installed plugin of that key, or null. */
    Plugin getPlugin(String key);
}
