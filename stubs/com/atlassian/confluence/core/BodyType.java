// Stand-in for the host's (Confluence) BodyType: storage format (XHTML) or the older wiki markup.
package com.atlassian.confluence.core;

public enum BodyType {
    XHTML, WIKI
}
