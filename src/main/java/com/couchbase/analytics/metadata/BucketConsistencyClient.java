/*
 * Other threads call fetchBucketSeqNos to add collection ids and stamp requestTime. The run thread
 * waits on this object's monitor until a request is at least as new as the last fetch, then
 * snapshots and clears the set and asks the DCP client for those collections' sequence numbers.
 * The requested set and both timestamps are shared under the monitor. On failure the snapshot is
 * put back and lastFetchTime is rolled back, so the next pass fetches again after the back-off.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.adapter.ConnectionNameGeneratorFactory;
import com.couchbase.analytics.adapter.CouchbaseConnectorFactory;
import com.couchbase.analytics.runtime.BucketSeqNos;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.client.dcp.Client;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.concurrent.TimeUnit;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Background loop that fetches the KV sequence numbers of the requested collections each time they
 * are requested and reports them to the listener, per collection. Retryable failures back off; other failures end the loop.
 */
public class BucketConsistencyClient implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Ten seconds: the cap on the wait between retries.
     */
    private static final long MAX_BACK_OFF_SECS = TimeUnit.SECONDS.toSeconds(10);
    private final BucketEventsListener bucketEventsListener;
    private final Client dcpClient;
    private volatile long lastFetchTime;
    private volatile long requestTime;
    /** Collections asked for since the last fetch started. */
    private final IntSet requestedCollections = new IntOpenHashSet();

    public BucketConsistencyClient(BucketEventsListener bucketEventsListener, ICcApplicationContext appCtx) {
        lastFetchTime = System.nanoTime();
        // One nanosecond before lastFetchTime, so the difference is 1 and the loop waits until the
        // first request arrives.
        requestTime = lastFetchTime - 1;
        this.bucketEventsListener = bucketEventsListener;
        dcpClient = CouchbaseConnectorFactory.newNonStreamingClient(bucketEventsListener.getBucketName(), appCtx,
                ConnectionNameGeneratorFactory.from(bucketEventsListener.getAggregateBucket(),
                        ConnectionNameGeneratorFactory.Component.SCAN_CONSISTENCY),
                bucketEventsListener.getAggregateLinkReference());
    }

    @Override
    public void run() {
        Thread.currentThread()
                .setName(bucketEventsListener.getAggregateBucket().getFullyQualifiedName() + " consistency client");
        // -1 means no back-off. Successive retryable failures give min(-1+1,10)=0, so the first
        // retry has no sleep, then 1, 2 and so on up to 10 seconds. A successful fetch resets it
        // to -1.
        long backOffSecs = -1;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (backOffSecs > 0) {
                    TimeUnit.SECONDS.sleep(backOffSecs);
                }
                waitForNextFetch();
                fetchKvSeqNow();
                backOffSecs = -1;
            } catch (InterruptedException e) {
                // Restoring the interrupt flag ends the while loop, and the thread then goes to
                // cleanup.
                Thread.currentThread().interrupt();
                LOGGER.info("{} interrupted", Thread.currentThread().getName());
            } catch (Throwable t) {
                if (DcpUtil.shouldRetry(t)) {
                    backOffSecs = Math.min(backOffSecs + 1, MAX_BACK_OFF_SECS);
                    logFailedAttempt(backOffSecs, t);
                } else {
                    LOGGER.info("{} giving up due to exception", Thread.currentThread().getName(), t);
                    break;
                }
            }
        }
        cleanup();
    }

    /**
     * Requests made before the next fetch starts merge into one set and one fetch. notifyAll wakes
     * the loop if it is waiting.
     */
    public synchronized void fetchBucketSeqNos(IntSet collectionIds) {
        requestedCollections.addAll(collectionIds);
        requestTime = System.nanoTime();
        notifyAll();
    }

    private synchronized void waitForNextFetch() throws InterruptedException {
        // Subtracting nanoTime values, rather than comparing them, stays correct if the counter
        // wraps. Equal stamps give 0 and let the fetch proceed. The loop also absorbs spurious
        // wakeups.
        while (lastFetchTime - requestTime > 0) {
            wait();
        }
    }

    private void fetchKvSeqNow() throws Throwable {
        int[] cids;
        synchronized (this) {
            // The stamp and snapshot are taken together under the lock, so any request added after
            // this point carries a later requestTime and triggers another pass.
            lastFetchTime = System.nanoTime();
            cids = requestedCollections.toIntArray();
            requestedCollections.clear();
        }
        boolean failed = false;
        try {
            // Connects lazily on the first fetch, and again whenever the client reports it is no
            // longer connected.
            if (!dcpClient.isConnected()) {
                dcpClient.connect();
                dcpClient.establishDcpConnections();
            }
            dcpClient.requestSeqNos(cids);
            dcpClient.waitForSeqNos(cids);
            for (int cid : cids) {
                // Every collection in one fetch is reported with the same fetch timestamp and
                // session state.
                bucketEventsListener.bucketSeqNosFetched(BucketSeqNos.of(lastFetchTime, dcpClient.sessionState(), cid),
                        cid);
            }
        } catch (Exception e) {
            failed = true;
            throw e;
        } finally {
            if (failed) {
                synchronized (this) {
                    // Setting lastFetchTime to requestTime makes the wait condition 0, so the next
                    // pass skips waiting and retries these collections once the back-off ends.
                    lastFetchTime = requestTime;
                    requestedCollections.addAll(IntArrayList.wrap(cids));
                }
            }
        }
    }

    private void cleanup() {
        // Thread.interrupted clears the flag so that disconnect runs without a pending interrupt.
        // The flag is restored afterwards.
        boolean interrupted = Thread.interrupted();
        try {
            dcpClient.disconnect();
        } catch (Exception e) {
            LOGGER.info("Failed to clean up", e);
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void logFailedAttempt(long backOffSecs, Throwable t) {
        if (LOGGER.isEnabled(Level.INFO)) {
            // At the cap, the full exception with its stack trace is logged. Below it, only the
            // exception's string is logged.
            if (backOffSecs == MAX_BACK_OFF_SECS) {
                LOGGER.info("failed to fetch kv state. Attempting after: {} seconds", backOffSecs, t);
            } else {
                LOGGER.info("failed to fetch kv state due to {}. Attempting after: {} seconds", String.valueOf(t),
                        backOffSecs);
            }
        }
    }
}
