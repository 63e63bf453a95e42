/*
 * Base Callable that runs a subclass's doCall while holding the write lock of a shared
 * ReentrantReadWriteLock, logging the wait, the acquisition and the release.
 */
package com.couchbase.analytics.runtime;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class WriteLockCallable<T> implements Callable<T> {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ReentrantReadWriteLock lock;

    public WriteLockCallable(ReentrantReadWriteLock lock) {
        this.lock = lock;
    }

    @Override
    public final T call() throws Exception {
        LOGGER.info("acquiring lock for {}", this);
        // Taken before the try block, so an interrupt while waiting throws from call without
        // running doCall or unlocking a lock it never held.
        lock.writeLock().lockInterruptibly();
        try {
            LOGGER.info("acquired lock for {}", this);
            return doCall();
        } finally {
            lock.writeLock().unlock();
            LOGGER.info("released lock for {}", this);
        }
    }

    /**
     * Runs with the write lock held exclusively; any exception it throws propagates after the lock
     * is released.
     */
    protected abstract T doCall() throws Exception;
}
