// Stand-in for the host's (Confluence) SearchQuery; the stand-in search evaluates it on each content.
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.core.ContentEntityObject;

public interface SearchQuery {

    boolean matches(ContentEntityObject content);
}
