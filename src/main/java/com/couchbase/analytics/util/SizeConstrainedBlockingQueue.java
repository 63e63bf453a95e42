/*
 * A FIFO blocking queue bounded by the total byte size of its items rather than their count, with
 * each item's size supplied by a subclass through sizeOf. Every item is stored with the size
 * measured when it was added, so removal subtracts exactly what insertion added. All state is
 * guarded by the instance monitor. Producers and consumers wait on that same monitor, and a waiter
 * count lets each addition or removal skip notifyAll when no thread is waiting.
 */
package com.couchbase.analytics.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.util.Span;

/**
 * Like an {@link java.util.concurrent.ArrayBlockingQueue}, except it is bounded by capacity in bytes instead of
 * capacity in entries.
 */
abstract public class SizeConstrainedBlockingQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {

    /**
     * Decides whether an item that cannot fit within the byte limit may still be admitted, which
     * is allowed only into an empty queue.
     */
    public enum OversizedItemPolicy {
        ACCEPT,
        REJECT
    }

    private final int bytesLimit;
    private final OversizedItemPolicy oversizedItemPolicy;
    /**
     * Each pair holds an item and the size recorded for it at insertion, so later changes to what
     * sizeOf returns cannot unbalance currentSize.
     */
    private LinkedList<Pair<T, Integer>> entries = new LinkedList<>();
    /**
     * Sum of the recorded sizes of all entries currently held.
     */
    private int currentSize;
    /**
     * Number of threads blocked in wait on this monitor; a thread raises it before waiting and
     * lowers it in a finally block, so the count stays correct even when a wait is interrupted.
     */
    private int waiters;

    /**
     * @param bytesLimit capacity of this queue in bytes
     * @param oversizedItemPolicy item admission policy
     */
    SizeConstrainedBlockingQueue(int bytesLimit, OversizedItemPolicy oversizedItemPolicy) {
        this.bytesLimit = bytesLimit;
        this.oversizedItemPolicy = oversizedItemPolicy;
    }

    /**
     * Call user callback to determine the size of the given object in bytes.
     *
     * @param object the object to be sized
     * @return the size of the given object as if it were contained within this queue
     */
    protected abstract int sizeOf(T object);

    /**
     * The comparison is strict, so an item that would bring the total exactly to the limit does
     * not fit: with a limit of 100 and 60 bytes held, a 40-byte item is refused because 100 < 100
     * is false. Under ACCEPT, an empty queue takes an item of any size.
     */
    private boolean roomFor(int size) {
        return currentSize + size < bytesLimit
                || (currentSize == 0 && oversizedItemPolicy == OversizedItemPolicy.ACCEPT);
    }

    @Override
    public Iterator<T> iterator() {
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("nyi");
    }

    @Override
    public synchronized void put(T t) throws InterruptedException {
        int size = sizeOf(t);
        while (!roomFor(size)) {
            waiters++;
            try {
                // Producers and consumers share one monitor, so notifyAll wakes both kinds, and
                // each one rechecks its own condition in the loop.
                wait();
            } finally {
                waiters--;
            }
        }
        addEntry(t, size);
    }

    private synchronized void addEntry(T t, int size) {
        entries.add(Pair.of(t, size));
        currentSize += size;
        // Wakes consumers blocked in take or a timed poll now that an entry exists.
        notifyIfWaiters();
    }

    private synchronized void notifyIfWaiters() {
        if (waiters > 0) {
            notifyAll();
        }
    }

    @Override
    public synchronized boolean offer(T t, long timeout, TimeUnit unit) throws InterruptedException {
        int size = sizeOf(t);
        Span span = Span.start(timeout, unit);
        // The room check runs before the first wait, so an item that fits is added at once even
        // with a zero timeout.
        while (!span.elapsed()) {
            if (roomFor(size)) {
                addEntry(t, size);
                return true;
            }
            waiters++;
            try {
                span.wait(this);
            } finally {
                waiters--;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean offer(T t) {
        int size = sizeOf(t);
        if (roomFor(size)) {
            addEntry(t, size);
            return true;
        }
        return false;
    }

    @Override
    public synchronized T take() throws InterruptedException {
        while (entries.isEmpty()) {
            waiters++;
            try {
                wait();
            } finally {
                waiters--;
            }
        }
        Pair<T, Integer> entry = entries.removeFirst();
        currentSize -= entry.getRight();
        // Freed bytes may now fit a blocked producer's item, so waiters are woken.
        notifyIfWaiters();
        return entry.getLeft();
    }

    @Override
    public synchronized T poll(long timeout, TimeUnit unit) throws InterruptedException {
        if (!entries.isEmpty()) {
            return poll();
        }
        Span span = Span.start(timeout, unit);
        while (!span.elapsed()) {
            waiters++;
            try {
                span.wait(this);
            } finally {
                waiters--;
            }
            if (!entries.isEmpty()) {
                return poll();
            }
        }
        notifyIfWaiters();
        return null;
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public synchronized int drainTo(Collection<? super T> c) {
        int drained = 0;
        while (!entries.isEmpty()) {
            c.add(entries.removeFirst().getLeft());
            drained++;
        }
        // Resetting to zero matches removing every entry, since currentSize is the sum of their
        // recorded sizes.
        currentSize = 0;
        notifyIfWaiters();
        return drained;
    }

    @Override
    public synchronized int drainTo(Collection<? super T> c, int maxElements) {
        int drained = 0;
        while (drained < maxElements && !entries.isEmpty()) {
            Pair<T, Integer> entry = entries.removeFirst();
            c.add(entry.getLeft());
            currentSize -= entry.getRight();
            drained++;
        }
        notifyIfWaiters();
        return drained;
    }

    @Override
    public synchronized T poll() {
        if (entries.isEmpty()) {
            return null;
        }
        Pair<T, Integer> entry = entries.removeFirst();
        currentSize -= entry.getRight();
        notifyIfWaiters();
        return entry.getLeft();
    }

    @Override
    public synchronized T peek() {
        return entries.isEmpty() ? null : entries.getFirst().getLeft();
    }
}
