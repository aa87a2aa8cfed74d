// Stand-in for the host's Plugin: an installed plugin.
package com.atlassian.plugin;

public interface Plugin {

    String getKey();
}
