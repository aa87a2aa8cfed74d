// Stand-in for the host's com.atlassian.util.concurrent.ThreadFactories; hands on to the served
// io.atlassian.util.concurrent library.
package com.atlassian.util.concurrent;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactories {

    private ThreadFactories() {
    }

    public static ThreadFactory namedThreadFactory(String name, Type type) {
        return io.atlassian.util.concurrent.ThreadFactories.namedThreadFactory(name,
                io.atlassian.util.concurrent.ThreadFactories.Type.valueOf(type.name()));
    }

    public enum Type {
        DAEMON, USER
    }
}
