// Stand-in for the host's (Confluence) Searchable: anything the search index holds.
package com.atlassian.bonnie;

public interface Searchable {
}
