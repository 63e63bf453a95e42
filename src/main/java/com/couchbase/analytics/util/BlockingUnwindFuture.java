/*
 * Wraps an executor-submitted task so that get and isDone wait until the task body has fully
 * finished, including its finally block, rather than only until the executor's Future reports
 * done. That report arrives as soon as the task is cancelled. A single-permit semaphore records
 * whether the body started. If the inner future is done and the permit is still free, the task was
 * cancelled before it ran. In that case handleStillborn claims the permit and releases the latch
 * itself, so waiters are not left blocked.
 */
package com.couchbase.analytics.util;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BlockingUnwindFuture<T> implements Future<T> {
    private final Future<T> task;
    private final Semaphore start;
    private final CountDownLatch taskComplete;

    private BlockingUnwindFuture(Future<T> task, Semaphore start, CountDownLatch taskComplete) {
        this.task = task;
        this.start = start;
        this.taskComplete = taskComplete;
    }

    public static BlockingUnwindFuture<?> submit(ExecutorService executor, Runnable callable) {
        CountDownLatch doneLatch = new CountDownLatch(1);
        Semaphore start = new Semaphore(1);
        return new BlockingUnwindFuture<>(executor.submit(() -> {
            try {
                // Taking the permit marks the body as started. If handleStillborn has already
                // claimed it, the body does not run.
                if (!start.tryAcquire()) {
                    // an internal error that should never occur
                    throw new IllegalStateException();
                }
                callable.run();
            } finally {
                // The latch is released even when the body throws, so get never waits on a failed
                // task.
                doneLatch.countDown();
            }
        }), start, doneLatch);
    }

    public static <T> BlockingUnwindFuture<T> submit(ExecutorService executor, Callable<T> callable) {
        CountDownLatch doneLatch = new CountDownLatch(1);
        Semaphore start = new Semaphore(1);
        return new BlockingUnwindFuture<>(executor.submit(() -> {
            try {
                if (!start.tryAcquire()) {
                    // an internal error that should never occur
                    throw new IllegalStateException();
                }
                return callable.call();
            } finally {
                doneLatch.countDown();
            }
        }), start, doneLatch);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }

    @Override
    public boolean isDone() {
        // need to handle "stillborn" tasks. ie
        // task is attempted to be started but then cancelled before running
        handleStillborn();
        // Both conditions must hold, so a task that was cancelled while running still reports not
        // done until its body has finished.
        return task.isDone() && taskComplete.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        handleStillborn();
        taskComplete.await();
        // After the latch opens, this returns the result or throws the CancellationException or
        // ExecutionException from the inner future.
        return task.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        handleStillborn();
        // The timeout is applied to the latch wait and again to task.get, so the total wait can
        // approach twice the given timeout.
        if (!taskComplete.await(timeout, unit)) {
            throw new TimeoutException("timed-out awaiting task completion!");
        }
        return task.get(timeout, unit);
    }

    private void handleStillborn() {
        // A cancelled task counts as done even if it never started. Winning the permit here
        // therefore proves the body never ran, and the semaphore lets only one side count the
        // latch down.
        if (task.isDone() && start.tryAcquire()) {
            // cancelled before it started
            taskComplete.countDown();
        }
    }
}
