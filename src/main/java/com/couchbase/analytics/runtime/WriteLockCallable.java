/*
 * Runs the subclass's doCall while holding the write lock of the given read-write lock, logging at
 * debug level as it waits, acquires and releases the lock. call is final, so subclasses can't skip
 * the locking.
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
        LOGGER.debug("acquiring lock for {}", this);
        // The lock is taken before try, so unlock runs only once it is held; an interrupt while
        // waiting makes call throw InterruptedException.
        lock.writeLock().lockInterruptibly();
        try {
            LOGGER.debug("acquired lock for {}", this);
            return doCall();
        } finally {
            // Released in finally, so the lock is freed even when doCall throws.
            lock.writeLock().unlock();
            LOGGER.debug("released lock for {}", this);
        }
    }

    protected abstract T doCall() throws Exception;

}
