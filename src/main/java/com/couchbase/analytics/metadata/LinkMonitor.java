/*
 * Watches one link's buckets. Each requested bucket that exists on the link gets a manifest
 * monitor task. While any requested bucket is absent, a single restored-bucket task waits for such
 * buckets to reappear and reconnects them. The set and futures are shared between callers and that
 * task and are guarded by this object's monitor. ensureMonitoringBuckets and
 * registerDanglingBucket may each then start or stop the restored-bucket task to match whether
 * buckets are missing, and deinit cancels every task.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.external.ICbLinkReference;
import com.couchbase.analytics.lang.ConnectLinkStatement;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.util.InvokeUtil;
import org.apache.hyracks.util.ComputingAction;
import org.apache.hyracks.util.Span;
import org.apache.hyracks.util.ThrowingAction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Monitors a link for (a) buckets that have been dropped / restored and
 * (b) manifest changes within the buckets that are present
 */
public class LinkMonitor implements ILinkMonitor {

    private static final Logger LOGGER = LogManager.getLogger();

    private final IAnalyticsCcApplicationContext appCtx;
    private final ICbLinkReference linkRef;
    /**
     * Requested buckets not found on the link; the restored-bucket task reconnects those it later
     * sees.
     */
    private final Set<String> missingBuckets = new HashSet<>();
    /**
     * Future of the RestoredBucketMonitor task, or null when none has been started or the last one
     * was cleared.
     */
    private Future<?> bucketCreationMonitor;
    /**
     * Manifest monitor futures keyed by bucket name, one per requested bucket present on the link.
     */
    private final Map<String, Future<?>> manifestMonitors = new HashMap<>();

    public LinkMonitor(ICbLinkReference linkRef, IAnalyticsCcApplicationContext appCtx) {
        this.linkRef = linkRef;
        this.appCtx = appCtx;
    }

    public synchronized void deinit() {
        LOGGER.info("destroying link monitor {}", linkRef.getFullyQualifiedDisplayName());
        // Each task is cancelled with interrupt; cancelling an already finished future has no
        // effect.
        manifestMonitors.values().forEach(future -> future.cancel(true));
        if (bucketCreationMonitor != null) {
            bucketCreationMonitor.cancel(true);
        }
    }

    @Override
    public synchronized LinkMonitor registerDanglingBucket(String bucket) {
        // Duplicate registrations are ignored, so the task is adjusted only when the set grows.
        if (!missingBuckets.contains(bucket)) {
            missingBuckets.add(bucket);
            adjustRunningBucketMonitor();
        }
        return this;
    }

    @Override
    public synchronized LinkMonitor ensureMonitoringBuckets(Collection<String> buckets)
            throws HyracksDataException {
        ExecutorService executor = appCtx.getServiceContext().getControllerService().getExecutor();
        // The bucket names currently reported for the link; requested buckets are classified
        // against this snapshot.
        Set<String> kvBuckets = appCtx.getNsServerHelper().getBucketNames(linkRef);
        LOGGER.debug("got buckets from link {}: {}", linkRef::getFullyQualifiedDisplayName, kvBuckets::toString);
        for (String bucket : buckets) {
            if (kvBuckets.contains(bucket)) {
                // A bucket that is already monitored keeps its running task instead of getting a
                // second one.
                if (!manifestMonitors.containsKey(bucket)) {
                    manifestMonitors.put(bucket,
                            executor.submit(new BucketManifestMonitor(linkRef, bucket, appCtx)));
                }
                missingBuckets.remove(bucket);
            } else {
                missingBuckets.add(bucket);
                // A bucket that has vanished has its manifest monitor stopped and is handed to the
                // restored-bucket task.
                Future<?> manifestMonitor = manifestMonitors.remove(bucket);
                if (manifestMonitor != null) {
                    manifestMonitor.cancel(true);
                }
            }
        }
        adjustRunningBucketMonitor();
        return this;
    }

    /**
     * Keeps at most one restored-bucket task. It starts one when buckets are missing and none
     * runs, and cancels and clears it when nothing is missing. For example,
     * ensureMonitoringBuckets([a, b]) with only a on the link leaves missing = {b} and starts the
     * task. A later call in which b exists empties the set and cancels the task.
     */
    private synchronized void adjustRunningBucketMonitor() {
        if (!missingBuckets.isEmpty() && bucketCreationMonitor == null) {
            LOGGER.info("creating monitor for missing buckets: {}", missingBuckets);
            bucketCreationMonitor = appCtx.getServiceContext().getControllerService().getExecutor()
                    .submit(new RestoredBucketMonitor());

        } else if (missingBuckets.isEmpty() && bucketCreationMonitor != null) {
            LOGGER.info("destroying monitor for missing buckets for {} as no longer have any missing buckets",
                    linkRef.getFullyQualifiedDisplayName());
            bucketCreationMonitor.cancel(true);
            bucketCreationMonitor = null;
        }
    }

    class RestoredBucketMonitor implements Runnable {
        @Override
        public void run() {
            Thread.currentThread()
                    .setName("Link " + linkRef.getFullyQualifiedDisplayName() + " restored bucket monitor");
            try {
                ComputingAction<Void> linkMonitorImpl = ThrowingAction.asComputingAction(() -> {
                    monitorLinkBuckets(linkRef);
                });
                // Retries indefinitely with 5000 ms between attempts, unless the failure is an
                // InterruptedException or RetryUtil rejects it. Each retried failure is logged at
                // debug. A HyracksDataException that escapes is rethrown unchecked, ending the
                // task.
                InvokeUtil.retryUntilSuccessOrExhausted(Span.INFINITE, linkMonitorImpl,
                        failure -> !(failure instanceof InterruptedException) && RetryUtil.shouldRetry(failure),
                        attempt -> 5000L,
                        (action, attempt, isFinal, span, failure) -> LOGGER
                                .debug("ignoring exception monitoring for restored buckets; will retry", failure));
            } catch (HyracksDataException e) {
                throw new IllegalStateException(e);
            }
        }

        private void monitorLinkBuckets(ICbLinkReference linkRef) throws HyracksDataException {
            // Hands processClusterBuckets to the helper as the callback that receives sets of
            // cluster bucket names.
            appCtx.getNsServerHelper().monitorClusterBuckets(linkRef, this::processClusterBuckets);
        }

        private void processClusterBuckets(Set<String> clusterBuckets) throws HyracksDataException {
            Set<String> restored;
            synchronized (LinkMonitor.this) {
                // The snapshot is taken under the monitor. The reconnect below runs without
                // holding it, so other calls into LinkMonitor are not blocked meanwhile.
                restored = missingBuckets.stream().filter(clusterBuckets::contains).collect(Collectors.toSet());
            }
            if (!restored.isEmpty()) {
                try {
                    reconnectRestoredBuckets(restored);
                } catch (Exception e) {
                    throw HyracksDataException.create(e);
                } finally {
                    // Restored buckets leave the missing set even if reconnecting failed, so later
                    // callbacks do not attempt them again unless they are registered once more.
                    synchronized (LinkMonitor.this) {
                        missingBuckets.removeAll(restored);
                    }
                }
            }
        }

        private void reconnectRestoredBuckets(Set<String> restored) throws HyracksDataException {
            LOGGER.info("Connecting link {} due to restored bucket(s) {}",
                     linkRef.getFullyQualifiedDisplayName(), restored);
            MetadataProvider metadataProvider =
                    MetadataProvider.create(appCtx, MetadataBuiltinEntities.DEFAULT_DATAVERSE);
            // Every bucket is attempted. The first failure becomes the thrown exception, and later
            // ones are attached as suppressed.
            HyracksDataException hde = null;
            for (String bucket : restored) {
                try {
                    // reconnectBucket only submits a task, so exceptions caught here come from
                    // submitting. Failures inside the task are logged there and its transaction is
                    // aborted.
                    reconnectBucket(bucket, linkRef, appCtx, metadataProvider);
                } catch (Exception e) {
                    LOGGER.info("Failed to reconnect restored bucket {}.{}", linkRef.getFullyQualifiedDisplayName(),
                            bucket, e);
                    if (hde == null) {
                        hde = HyracksDataException.create(e);
                    } else {
                        hde.addSuppressed(e);
                    }
                }
            }
            if (hde != null) {
                throw hde;
            }
        }
    }

    /**
     * Queues an asynchronous reconnect of one bucket on the controller executor and returns at
     * once; the caller never learns whether it succeeded.
     */
    static void reconnectBucket(String bucketName, ICbLinkReference linkRef, IAnalyticsCcApplicationContext appCtx,
            MetadataProvider metadataProvider) {
        appCtx.getServiceContext().getControllerService().getExecutor().submit(() -> {
            // The transaction begins before the write lock is taken. It is either committed after
            // connecting or aborted in the catch.
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
            // The connection write lock excludes other connection work while the bucket is
            // reconnected, and the other reconnects that share the metadata provider while its
            // transaction and locks are this one's.
            connectionLock.writeLock().lock();
            try {
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                ICbLinkReference aggregatedLinkRef = linkRef.aggregate();
                // The bucket is looked up under the aggregated reference's dataverse and link
                // name, while the connect itself uses the reference passed in.
                Bucket subjectBucket = CBMetadataUtil.getBucket(mdTxnCtx, aggregatedLinkRef.getDataverseName(),
                        aggregatedLinkRef.getLinkName(), bucketName);
                if (subjectBucket == null) {
                    // A missing bucket record counts as a failure: it is caught below, logged at
                    // debug, and the transaction is aborted.
                    throw new IllegalStateException("no bucket found on reconnect!");
                }
                ConnectLinkStatement.connect(metadataProvider, linkRef, subjectBucket);
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } catch (Exception e) {
                LOGGER.debug("ignoring exception on LinkMonitor.reconnect()", e);
                MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            } finally {
                // The metadata locks are reset before the write lock lets the next reconnect in;
                // the nested finally unlocks even if the reset throws.
                try {
                    metadataProvider.getLocks().reset();
                } finally {
                    connectionLock.writeLock().unlock();
                }
            }
            return null;
        });
    }

}
