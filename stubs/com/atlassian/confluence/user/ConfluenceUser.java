// Stand-in for the host's (Confluence) ConfluenceUser.
package com.atlassian.confluence.user;

public interface ConfluenceUser {

    String getFullName();
}
