// Stand-in for SAL's ThreadLocalDelegateExecutorFactory: work handed to another thread runs as the
// user of the thread that handed it on.
package com.atlassian.sal.api.executor;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadLocalDelegateExecutorFactory {

    private final List<ExecutorService> executors = new CopyOnWriteArrayList<>();

    public ExecutorService createExecutorService(ExecutorService delegate) {
        executors.add(delegate);
        return new AbstractExecutorService() {
            @Override
            public void execute(Runnable command) {
                delegate.execute(createRunnable(command));
            }

            @Override
            public void shutdown() {
                delegate.shutdown();
            }

            @Override
            public List<Runnable> shutdownNow() {
                return delegate.shutdownNow();
            }

            @Override
            public boolean isShutdown() {
                return delegate.isShutdown();
            }

            @Override
            public boolean isTerminated() {
                return delegate.isTerminated();
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
                return delegate.awaitTermination(timeout, unit);
            }
        };
    }

    public Runnable createRunnable(Runnable runnable) {
        // Only the authenticated user is carried to the other thread in this stub, while SAL's
        // factory carries the whole context its thread-local context manager holds.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return () -> {
            ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
            AuthenticatedUserThreadLocal.set(user);
            try {
                runnable.run();
            } finally {
                AuthenticatedUserThreadLocal.set(previous);
            }
        };
    }

    public <T> Callable<T> createCallable(Callable<T> callable) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return () -> {
            // The user is restored afterwards, as in createRunnable, so that a pooled thread does
            // not keep the caller's user.
            ConfluenceUser previous = AuthenticatedUserThreadLocal.get();
            AuthenticatedUserThreadLocal.set(user);
            try {
                return callable.call();
            } finally {
                AuthenticatedUserThreadLocal.set(previous);
            }
        };
    }

    /**
     * Waits until each executor handed out has ended, as it does once the plugin has shut it down
     * and its queued work is done; false when one is still running after the timeout.
     */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // SAL's factory offers no such wait; this stub keeps each delegate it wraps so that it can
        // offer one.
        for (ExecutorService executor : executors) {
            if (!executor.awaitTermination(timeout, unit)) {
                return false;
            }
        }
        return true;
    }
}
