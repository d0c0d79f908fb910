/*
 * Creates threads named after a prefix and a counter that starts at 1 (for example "pool-1", then
 * "pool-2"), all daemon or all non-daemon as chosen at construction.
 */
package com.fr.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it creates after a prefix and a sequence number.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * The AtomicInteger keeps the numbers distinct when several threads call newThread at once.
     */
    private final AtomicInteger count = new AtomicInteger(1);
    private final String name;
    private final boolean daemon;

    public NamedThreadFactory(String name) {
        this(name, false);
    }

    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
