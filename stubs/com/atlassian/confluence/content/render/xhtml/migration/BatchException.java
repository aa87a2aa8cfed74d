// Stand-in for the host's (Confluence) BatchException: the failures of several items of a batch.
package com.atlassian.confluence.content.render.xhtml.migration;

import java.util.List;

public class BatchException extends Exception {

    private final List<Exception> batchExceptions;

    public BatchException(List<Exception> batchExceptions) {
        this.batchExceptions = batchExceptions;
    }

    public List<Exception> getBatchExceptions() {
        return batchExceptions;
    }
}
