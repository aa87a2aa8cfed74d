// Stand-in for the host's (Confluence) InvalidSearchException.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {

    public InvalidSearchException(String message) {
        super(message);
    }
}
