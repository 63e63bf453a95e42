/*
 * Wraps a Callable so that it runs only while a lock is held, logging acquire, acquired and
 * release at a chosen level. call fixes the order: beforeLock, acquireLock, doCall, releaseLock,
 * then afterUnlock. The two factories supply the lock handling for a ReentrantReadWriteLock's
 * write lock or a Semaphore permit.
 */
package com.couchbase.analytics.util;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public abstract class LockedCallable<T> implements Callable<T> {

    private final String lockDescription;
    private final Object subject;
    private final Logger logger;
    private final Level logLevel;

    /**
     * Private, so only classes nested in this one, such as the factories' anonymous subclasses,
     * can extend it.
     */
    private LockedCallable(String lockDescription, Object subject, Logger logger, Level logLevel) {
        this.lockDescription = lockDescription;
        this.subject = subject;
        this.logger = logger;
        this.logLevel = logLevel;
    }

    protected abstract void releaseLock();

    protected abstract void acquireLock() throws InterruptedException;

    protected void beforeLock() {
    }

    protected void afterUnlock() {
    }

    protected abstract T doCall() throws Exception;

    @Override
    public final T call() throws Exception {
        beforeLock();
        logger.log(logLevel, "acquiring {} for {}", lockDescription, subject);
        // Acquiring happens outside the try. If it is interrupted, nothing is released and
        // afterUnlock does not run, though beforeLock already did.
        acquireLock();
        // Remembers a doCall failure so that a later afterUnlock failure is attached as suppressed
        // instead of replacing it.
        Throwable caught = null;
        try {
            logger.log(logLevel, "acquired {} for {}", lockDescription, subject);
            return doCall();
        } catch (Throwable th) {
            caught = th;
            throw th;
        } finally {
            // Runs on success and on any throwable once the lock was acquired, so the lock is
            // never left held by a failing task.
            releaseLock();
            logger.log(logLevel, "released {} for {}", lockDescription, subject);
            try {
                afterUnlock();
            } catch (Throwable th) {
                // With no earlier failure, an afterUnlock exception propagates and discards
                // doCall's result.
                if (caught == null) {
                    throw th;
                } else {
                    caught.addSuppressed(th);
                }
            }
        }
    }

    public static <V> Callable<V> withWriteLock(Callable<V> callable, ReentrantReadWriteLock lock,
            String lockDescription, Object subject, Logger logger, Level logLevel) {
        return new LockedCallable<V>(lockDescription, subject, logger, logLevel) {
            @Override
            protected void acquireLock() throws InterruptedException {
                // lockInterruptibly lets a thread waiting for the write lock give up with
                // InterruptedException.
                lock.writeLock().lockInterruptibly();
            }

            @Override
            protected void releaseLock() {
                lock.writeLock().unlock();
            }

            @Override
            protected V doCall() throws Exception {
                return callable.call();
            }
        };
    }

    public static <V> Callable<V> withSemaphore(Callable<V> callable, Semaphore lock, String lockDescription,
            Object subject, Logger logger, Level logLevel) {
        return new LockedCallable<V>(lockDescription, subject, logger, logLevel) {
            @Override
            protected void acquireLock() throws InterruptedException {
                // Blocks until one permit is free. The matching release returns exactly one
                // permit.
                lock.acquire();
            }

            @Override
            protected void releaseLock() {
                lock.release();
            }

            @Override
            protected V doCall() throws Exception {
                return callable.call();
            }
        };
    }
}
