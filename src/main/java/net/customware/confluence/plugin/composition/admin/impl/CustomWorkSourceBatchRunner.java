/*
 * Applies a batch task to every item handed out by a batchable work source, one submitted job per
 * batch on a fixed pool of named daemon threads, with each job running inside its own transaction.
 * Per-item failures are collected rather than thrown, so one bad item does not stop the rest of
 * its batch. The protected run builds and shuts down the pool, while the private run submits the
 * jobs, waits on each future in submission order and merges their exception lists. When a progress
 * meter is set, it is advanced once per finished batch and marked finished at the end.
 */
package net.customware.confluence.plugin.composition.admin.impl;

import com.atlassian.confluence.content.render.xhtml.migration.BatchException;
import com.atlassian.confluence.content.render.xhtml.migration.BatchTask;
import com.atlassian.confluence.content.render.xhtml.migration.BatchableWorkSource;
import com.atlassian.core.util.ProgressMeter;
import com.atlassian.core.util.ProgressWrapper;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.util.concurrent.ThreadFactories;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a batch task over a work source with multiple threads.
 */
public class CustomWorkSourceBatchRunner<T> {

    private final TransactionTemplate transactionTemplate;
    private final int numThreads;
    private final String threadName;
    /**
     * When null, run reports no progress and never builds a wrapper.
     */
    private ProgressMeter progress;

    /**
     * @param numThreads      how many threads to use
     */
    public CustomWorkSourceBatchRunner(String threadName, int numThreads, TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
        this.numThreads = numThreads;
        this.threadName = threadName;
    }

    /**
     * Process a source with a supplied {@link ExecutorService}.
     *
     * @return a list of batch exceptions that occurred whilst running
     */
    private List<Exception> run(final BatchableWorkSource<T> workSource, final BatchTask<T> task, ExecutorService executor)
            throws ExecutionException, InterruptedException {
        // The loop below rereads numberOfBatches on each test, so the number of submitted jobs
        // follows whatever the source returns during submission.
        List<Future<List<Exception>>> futures = new ArrayList<>(workSource.numberOfBatches());

        ProgressWrapper wrapper = (progress != null)
                ? new ProgressWrapper(progress, workSource.numberOfBatches())
                : null;

        for (int i = 0; i < workSource.numberOfBatches(); i++) {
            // No job is given a fixed batch; each pulls the next one from the shared source with
            // getBatch, so which thread handles which batch depends on scheduling.
            futures.add(executor.submit(() -> {
                // Each job owns its exception list and hands it back through its future, so no
                // list is shared between threads.
                final List<Exception> exceptions = new ArrayList<>(1);
                // The whole batch is fetched and processed in one transaction; the callback
                // returns null because only the side effects and collected exceptions matter.
                transactionTemplate.execute(() -> {
                    List<T> batch = workSource.getBatch();
                    try {
                        int size = batch.size();
                        for (int batchIndex = 0; batchIndex < size; ++batchIndex) {
                            try {
                                // For a batch of three items, apply is called with indexes 0, 1
                                // and 2, each time with size 3.
                                task.apply(batch.get(batchIndex), batchIndex, batch.size());
                            } catch (BatchException e) {
                                // A BatchException is unpacked so each inner exception joins the
                                // list on its own; any other exception is kept whole, and the loop
                                // moves on to the next item.
                                exceptions.addAll(e.getBatchExceptions());
                            } catch (Exception e) {
                                exceptions.add(e);
                            }
                        }

                    } finally {
                        // In finally, so the counter advances once per batch even when an
                        // exception escapes the item loop.
                        if (wrapper != null) {
                            wrapper.incrementCounter();
                        }
                    }
                    return null;
                });

                return exceptions;
            }));
        }

        List<Exception> allExceptions = new ArrayList<>(1);
        Iterator<Future<List<Exception>>> iterator = futures.iterator();
        while (iterator.hasNext()) {
            Future<List<Exception>> future = iterator.next();
            // get blocks until that job ends; an exception thrown outside the per-item catches,
            // for example by the transaction or getBatch, surfaces here as an ExecutionException
            // and ends collection.
            allExceptions.addAll(future.get());
        }

        if (wrapper != null) {
            wrapper.setStatus("Finished");
        }

        return allExceptions;
    }

    /**
     * Each call builds its own pool of daemon threads, so leftover workers never keep the JVM
     * alive.
     *
     * @return the exceptions collected from the items that failed
     */
    protected List<Exception> run(BatchableWorkSource<T> workSource, BatchTask<T> task) throws ExecutionException, InterruptedException {
        // One pool of numThreads threads per call, named after threadName.
        ExecutorService executor = Executors
                .newFixedThreadPool(
                        numThreads,
                        ThreadFactories.namedThreadFactory(threadName, ThreadFactories.Type.DAEMON)
                );
        try {
            return run(workSource, task, executor);
        } finally {
            // Runs even when collection fails; shutdown lets already submitted jobs finish but
            // accepts no new ones.
            executor.shutdown();
        }
    }
}
