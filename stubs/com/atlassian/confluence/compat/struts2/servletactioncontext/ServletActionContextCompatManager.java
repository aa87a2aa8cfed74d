// Stand-in for the host's (Confluence) ServletActionContextCompatManager: the request an action runs for.
package com.atlassian.confluence.compat.struts2.servletactioncontext;

import javax.servlet.http.HttpServletRequest;

public class ServletActionContextCompatManager {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /** Called by the host when a request starts on this thread. */
    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
