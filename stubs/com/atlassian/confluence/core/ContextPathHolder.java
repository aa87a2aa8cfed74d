// Stand-in for the host's (Confluence) ContextPathHolder: the path the host is served under.
package com.atlassian.confluence.core;

import com.atlassian.confluence.util.GeneralUtil;

import java.net.URI;

public class ContextPathHolder {

    /** The path of the base URL, such as "/confluence"; empty when served at the root. */
    public String getContextPath() {
        String path = URI.create(GeneralUtil.getGlobalSettings().getBaseUrl()).getPath();
        return path == null ? "" : path.replaceAll("/$", "");
    }
}
