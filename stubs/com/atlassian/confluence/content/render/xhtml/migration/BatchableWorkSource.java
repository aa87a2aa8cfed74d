// Stand-in for the host's (Confluence) BatchableWorkSource: work handed out one batch at a time.
package com.atlassian.confluence.content.render.xhtml.migration;

import java.util.List;

public interface BatchableWorkSource<T> {

    int numberOfBatches();

    /** The next batch not yet handed out, or an empty list when none is left. */
    List<T> getBatch();
}
