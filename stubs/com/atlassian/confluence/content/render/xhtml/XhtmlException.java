// Stand-in for the host's (Confluence) XhtmlException: storage format that cannot be read.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {

    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
