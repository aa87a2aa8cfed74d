// Stand-in for the host's (Confluence) SearchSort; the stand-in search always sorts by id.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
}
