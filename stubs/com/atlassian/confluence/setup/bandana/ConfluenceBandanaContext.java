// Stand-in for the host's (Confluence) ConfluenceBandanaContext: the global settings scope.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {

    @Override
    public boolean equals(Object other) {
        return other instanceof ConfluenceBandanaContext;
    }

    @Override
    public int hashCode() {
        return ConfluenceBandanaContext.class.hashCode();
    }
}
