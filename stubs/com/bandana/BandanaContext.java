// Stand-in for the host's (Confluence) BandanaContext: the scope a setting is kept in.
package com.atlassian.bandana;

public interface BandanaContext {
}
