/*
 * Tracks one bucket's connection as an active entity: it holds the bucket's shadow datasets,
 * starts the ingestion job inside a metadata transaction, and gathers per-partition stats from the
 * nodes on demand. A generic event from a partition schedules a background task that stops the
 * bucket, optionally rolls back its datasets, and reconnects it. That task holds the connection
 * write lock and the bucket's metadata locks while it runs. Every state change goes through
 * setState, which starts or cancels a per-bucket consistency client and reports the new state to
 * the shared consistency manager. That manager is told when the listener is registered in the
 * constructor and when it is unregistered in unregister.
 */
package com.couchbase.analytics.metadata;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.dcp.IConsistencyManager;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.runtime.AnalyticsActiveRecoveryTask;
import com.couchbase.analytics.runtime.BucketOperatorDescriptor;
import com.couchbase.analytics.runtime.BucketSeqNos;
import com.couchbase.analytics.util.DcpUtil;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.message.ActivePartitionMessage;
import org.apache.asterix.active.message.ActiveStatsRequestMessage;
import org.apache.asterix.algebra.base.ILangExtension;
import org.apache.asterix.app.active.ActiveEntityEventsListener;
import org.apache.asterix.app.active.RecoveryTask;
import org.apache.asterix.app.cc.CCExtensionManager;
import org.apache.asterix.app.result.ResponsePrinter;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.common.metadata.LockList;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.IStatementExecutorFactory;
import org.apache.asterix.translator.SessionConfig;
import org.apache.asterix.translator.SessionOutput;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.api.job.JobId;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BucketEventsListener extends ActiveEntityEventsListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final Link link;
    private final Bucket bucket;
    /**
     * Set while a reconnect task is queued or running, so repeated generic events in RUNNING state
     * submit at most one task at a time; the task clears it when it ends, whether fix succeeded or
     * not.
     */
    private boolean fixRequested;
    private final IStatementExecutor bucketStatementExecutor;
    /**
     * One-shot flag read by doConnect and reset to false after each connect attempt, so
     * setForce(true) affects only the next connection.
     */
    private boolean force = false;
    private final IConsistencyManager consistencyManager;
    private final ICcApplicationContext appCtx;
    /**
     * Both client fields are volatile because fetchBucketSeqNos reads the client without holding
     * the listener's monitor; they stay null for an external bucket and after
     * deinitConsistencyClient runs.
     */
    private volatile BucketConsistencyClient bucketConsistencyClient;
    private volatile Future<?> consistencyClientFuture;

    public BucketEventsListener(Link link, Bucket bucket, List<Dataset> shadows,
            IStatementExecutor statementExecutor, ICcApplicationContext appCtx, IHyracksClientConnection hcc,
            AlgebricksAbsolutePartitionConstraint locations) throws HyracksDataException {
        super(statementExecutor, appCtx, hcc, bucket.getActiveEntityId(), shadows, locations,
                BucketOperatorDescriptor.class.getSimpleName(), CouchbaseRetryPolicyFactory.INSTANCE);
        // Stats start as the empty array "[]" so getStats has a value before the first refresh.
        this.stats = formatStats(Collections.emptyList());
        this.link = link;
        this.bucket = bucket;
        this.fixRequested = false;
        bucketStatementExecutor = newBucketStatementExecutor(appCtx);
        this.appCtx = appCtx;
        // For an external bucket this only logs a warning and creates no client.
        initConsistencyClient();
        consistencyManager = ((IAnalyticsApplicationContext) appCtx).getConsistencyManager();
        consistencyManager.listenerRegistered(this);
    }

    @Override
    public synchronized void add(Dataset dataset) throws HyracksDataException {
        // Datasets may be added only while the bucket is STOPPED or SUSPENDED; in any other state
        // the call throws with the entity id and current state, and the list is left unchanged.
        if (!canSafelyModifyDatasets()) {
            throw new RuntimeDataException(3091, entityId, state);
        }
        getDatasets().add(dataset);
    }

    /**
     * Same rule as add: removal is refused unless the bucket is STOPPED or SUSPENDED.
     */
    public synchronized void remove(Dataset dataset) throws HyracksDataException {
        if (!canSafelyModifyDatasets()) {
            throw new RuntimeDataException(3092, entityId, state);
        }
        getDatasets().remove(dataset);
    }

    @Override
    protected synchronized void handle(ActivePartitionMessage message) {
        // The base class handles every message first; only GENERIC_EVENT gets extra handling here,
        // and other events pass through the switch untouched.
        super.handle(message);
        ActivePartitionMessage activeMsg = message;
        switch (activeMsg.getEvent()) {
            case GENERIC_EVENT:
                synchronized (BucketEventsListener.this) {
                    // A reconnect is scheduled only while RUNNING and when none is pending, so a
                    // burst of events from several partitions leads to one reconnect.
                    if (getState() == ActivityState.RUNNING && !fixRequested) {
                        LOGGER.log(Level.INFO, "Re-connecting {}", BucketEventsListener.this);
                        fixRequested = true;
                        // The work runs on the controller's executor, so this synchronized handler
                        // returns without waiting for the stop and reconnect.
                        metadataProvider.getApplicationContext().getServiceContext().getControllerService().getExecutor()
                                .submit(() -> {
                                    // The payload is read as a Boolean that decides whether fix
                                    // performs a full rollback before reconnecting.
                                    Boolean fullRollback = (Boolean) activeMsg.getPayload();
                                    IMetadataLockManager lockManager =
                                            metadataProvider.getApplicationContext().getMetadataLockManager();
                                    IAnalyticsApplicationContext analyticsAppCtx =
                                            (IAnalyticsApplicationContext) appCtx;
                                    ReentrantReadWriteLock connectionLock = analyticsAppCtx.getConnectionLock();
                                    // The connection write lock is taken before the bucket's
                                    // metadata locks. The finally block resets the metadata locks,
                                    // releases the write lock, and clears fixRequested so a later
                                    // event can schedule another reconnect.
                                    connectionLock.writeLock().lock();
                                    ConnectLinkStatement.lock(lockManager, metadataProvider, bucket.getDataverseName(),
                                            bucket.getLinkName(), bucket.getBucketName());
                                    try {
                                        fix(fullRollback);
                                    } catch (Exception e) {
                                        // Errors from fix are only logged here; fix itself hands
                                        // the bucket to recover() when reconnecting fails.
                                        LOGGER.warn(e.getMessage(), e);
                                    } finally {
                                        metadataProvider.getLocks().reset();
                                        connectionLock.writeLock().unlock();
                                        fixRequested = false;
                                    }
                                    return null;
                                });
                    }
                }
                break;
        }
    }

    protected synchronized void fix(Boolean fullRollback) throws Exception {
        // Does nothing if the bucket was suspended or stopped after the task was scheduled.
        if (suspended || state == ActivityState.STOPPED) {
            return;
        }
        LOGGER.log(Level.INFO, "Attempting a fix for the bucket " + entityId);
        LOGGER.log(Level.INFO, "Disconnecting the bucket " + entityId);
        // The bucket is disconnected first, so the rollback and reconnect below start with the job
        // stopped.
        stop(metadataProvider);
        LOGGER.log(Level.INFO, "Disconnecting the bucket " + entityId + " was completed succesfully");

        try {
            LOGGER.log(Level.INFO, "Connecting the bucket " + entityId);
            // A full rollback runs in its own metadata transaction, bounded by the configured
            // timeout converted from seconds to milliseconds (30 becomes 30000). The transaction
            // is committed even if the rollback throws; the exception then reaches the catch
            // below.
            if (fullRollback) {
                int timeout = ((IAnalyticsApplicationContext) appCtx).getNcProperties()
                        .getCollectDcpStateFromNodesTimeout();
                MetadataTransactionContext mdCtx = MetadataManager.INSTANCE.beginTransaction();
                try {
                    metadataProvider.setMetadataTxnContext(mdCtx);
                    DcpUtil.fullRollback(metadataProvider, getDatasets(), TimeUnit.SECONDS.toMillis(timeout));
                } finally {
                    MetadataManager.INSTANCE.commitTransaction(mdCtx);
                }
            }
            // Reconnection uses the bucket's own statement executor, whose output is discarded.
            ConnectLinkStatement.connect(null, metadataProvider, link, bucket, bucketStatementExecutor, hcc, false);
            LOGGER.log(Level.INFO, "Connecting the bucket " + entityId + " was completed successfully");
        } catch (Exception e) {
            // Any failure in rollback or reconnect goes to the recovery task instead of
            // propagating to the caller.
            LOGGER.log(Level.ERROR, "Failed to connect bucket " + entityId, e);
            recover();
        }
    }

    /**
     * Writes to metadata only when the UUID differs, so passing the current UUID again costs no
     * transaction.
     */
    public void setUuid(MetadataProvider metadataProvider, String uuid) throws HyracksDataException {
        if (!bucket.getUuid().equals(uuid)) {
            LOGGER.info("Bucket UUID is about to be changed from {} to {} and persisted on disk. ", bucket.getUuid(),
                    uuid);
            bucket.setUuid(uuid);
            try {
                persistBucket(metadataProvider);
            } catch (Exception e) {
                throw HyracksDataException.create(e);
            }
        }
    }

    /**
     * The running flag is changed in memory first and then persisted through persistBucket.
     */
    protected void setRunning(MetadataProvider metadataProvider, boolean running) {
        bucket.setRunning(running);
        persistBucket(metadataProvider);
    }

    /**
     * Upserts the bucket record in its own metadata transaction after taking the bucket's metadata
     * locks on the provider's lock list; any throwable, including a failed lock or commit, halts
     * the process instead of returning.
     */
    private void persistBucket(MetadataProvider metadataProvider) {
        try {
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            IMetadataLockManager lockManager = metadataProvider.getApplicationContext().getMetadataLockManager();
            LockList locks = metadataProvider.getLocks();
            ConnectLinkStatement.lock(lockManager, locks, bucket.getDataverseName(), bucket.getLinkName(),
                    bucket.getBucketName());
            MetadataManager.INSTANCE.upsertEntity(mdTxnCtx, bucket);
            MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
        } catch (Throwable e) {
            ExitUtil.halt(8);
        }
    }

    /**
     * Starts the ingestion job inside a fresh metadata transaction set on the provider, so
     * doConnect's metadata reads and writes share one commit.
     */
    @Override
    protected JobId compileAndStartJob(MetadataProvider metadataProvider) throws HyracksDataException {
        final MetadataTransactionContext mdTxnCtx;
        try {
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        } catch (Exception e) {
            throw HyracksDataException.create(e);
        }
        metadataProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            JobId jobId = doConnect(metadataProvider);
            try {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } catch (Throwable e) {
                LOGGER.warn("Failed to commit metadata transaction after the active job has started successfully", e);
                ExitUtil.halt(22);
            }
            return jobId;
        } catch (Throwable e) {
            // When connecting fails, the transaction is aborted and the original error is
            // rethrown, with any abort failure attached as suppressed.
            try {
                MetadataManager.INSTANCE.abortTransaction(mdTxnCtx);
            } catch (Exception inner) {
                e.addSuppressed(inner);
            }
            throw e;
        }
    }

    /**
     * Passes the current force flag, the dataset list and this listener to the connect logic;
     * force is cleared in finally, whether the connect succeeds or throws.
     */
    protected JobId doConnect(MetadataProvider metadataProvider) throws HyracksDataException {
        try {
            return ConnectLinkStatement.doConnect(bucketStatementExecutor, hcc, metadataProvider, bucket, force,
                    getDatasets(), this);
        } finally {
            setForce(false);
        }
    }

    @Override
    protected void doSuspend(MetadataProvider metadataProvider) throws HyracksDataException {
        // Suspending stops the job, bounded by the active suspend timeout in TIMEOUT_UNIT.
        doStop(metadataProvider, appCtx.getActiveProperties().getActiveSuspendTimeout(), TIMEOUT_UNIT);
    }

    @Override
    protected void doResume(MetadataProvider metadataProvider) throws HyracksDataException {
        doStart(metadataProvider);
    }

    @Override
    protected RecoveryTask createRecoveryTask() {
        // Recovery uses the analytics task with the retry policy factory given to the superclass.
        return new AnalyticsActiveRecoveryTask(appCtx, this, retryPolicyFactory);
    }

    @Override
    public String getDisplayName() throws HyracksDataException {
        return bucket.getFullyQualifiedName();
    }

    /**
     * Joins the raw per-node responses into a bracketed list: ["{a}", "{b}"] becomes "[{a},{b}]",
     * and an empty list becomes "[]".
     */
    public String formatStats(List<String> responses) {
        return "[" + StringUtils.join(responses, ",") + "]";
    }

    @Override
    public void refreshStats(long timeout) throws HyracksDataException {
        // The check and the flag are set together under the monitor, so only one refresh runs at a
        // time; calls made while not RUNNING or during another refresh return at once and leave
        // the old stats.
        synchronized (this) {
            if (state != ActivityState.RUNNING || isFetchingStats) {
                return;
            }
            isFetchingStats = true;
        }
        try {
            ICCMessageBroker messageBroker = (ICCMessageBroker) metadataProvider.getApplicationContext()
                    .getServiceContext().getMessageBroker();
            long reqId = messageBroker.newRequestId();
            List<INcAddressedMessage> requests = new ArrayList<>();
            List<String> ncs = Arrays.asList(super.getLocations().getLocations());
            // One request per location, each addressed to the runtime of partition i, all sharing
            // one request id; with three locations, partitions 0, 1 and 2 are asked.
            for (int i = 0; i < ncs.size(); i++) {
                requests.add(new ActiveStatsRequestMessage(new ActiveRuntimeId(entityId, runtimeName, i), reqId));
            }
            List<String> responses;
            try {
                // Blocks up to timeout; stats, timestamp and subscribers are updated only when the
                // request returns normally, and any failure is rethrown as a HyracksDataException.
                responses = (List<String>) messageBroker.sendSyncRequestToNCs(reqId, ncs, requests, timeout);
                updateStats(responses);
                statsTimestamp = System.nanoTime();
                notifySubscribers(statsUpdatedEvent);
            } catch (Exception e) { // NOSONAR: rethrow as hyracks exception
                throw HyracksDataException.create(e);
            }
        } finally {
            // Cleared in finally, so a failed or timed-out refresh does not block later ones.
            isFetchingStats = false;
        }
    }

    private synchronized void updateStats(List<String> responses) {
        stats = formatStats(responses);
    }

    @Override
    public synchronized String getStats() {
        return stats;
    }

    /**
     * Builds the executor used for connect and reconnect work: SQL++ compilation, clean JSON
     * output with out-of-band data switched off, and a writer that drops everything, so no
     * statement output is kept.
     */
    public static IStatementExecutor newBucketStatementExecutor(ICcApplicationContext appCtx) {
        CCExtensionManager extensionManager = (CCExtensionManager) appCtx.getExtensionManager();
        IStatementExecutorFactory statementExecutorFactory = extensionManager.getStatementExecutorFactory(
                appCtx.getServiceContext().getControllerService().getExecutor());
        SessionConfig sessionConfig =
                new SessionConfig(SessionConfig.OutputFormat.CLEAN_JSON, true, true, true);
        sessionConfig.setOOBData(false, false, false, false, false);
        PrintWriter out = new PrintWriter(new NoOpOutputStream());
        SessionOutput sessionOutput = new SessionOutput(sessionConfig, out);
        return statementExecutorFactory.create(appCtx, Collections.emptyList(), sessionOutput,
                extensionManager.getCompilationProvider(ILangExtension.Language.SQLPP),
                appCtx.getStorageComponentProvider(), new ResponsePrinter(sessionOutput));
    }

    /**
     * Writer that discards every write; flush and close do nothing.
     */
    private static class NoOpOutputStream extends Writer {

        @Override
        public void write(char[] cbuf, int off, int len) {
            // noop
        }

        @Override
        public void flush() {
            // noop
        }

        @Override
        public void close() {
            // noop
        }
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public Bucket getBucket() {
        return bucket;
    }

    @Override
    public void unregister() throws HyracksDataException {
        // After the base unregister, the client is adjusted for the current state, and then the
        // consistency manager drops this listener.
        super.unregister();
        adjustConsistencyClient();
        consistencyManager.listenerUnregistered(this);
    }

    /**
     * Asks the consistency client, if there is one, to fetch the bucket sequence numbers.
     */
    public void fetchBucketSeqNos() {
        if (bucketConsistencyClient != null) {
            bucketConsistencyClient.fetchBucketSeqNos();
        }
    }

    /**
     * Forwards sequence numbers from the consistency client to the manager, keyed by the bucket's
     * fully qualified name.
     */
    public void bucketSeqNosFetched(BucketSeqNos seqNos) {
        consistencyManager.bucketSeqNosFetched(bucket.getFullyQualifiedName(), seqNos);
    }

    /**
     * Uses the same runtime name the superclass was given, combined with the requested partition.
     */
    protected ActiveRuntimeId getActiveRuntimeId(int partition) {
        return new ActiveRuntimeId(bucket.getActiveEntityId(),
                BucketOperatorDescriptor.class.getSimpleName(), partition);
    }

    @Override
    protected synchronized void setState(ActivityState newState) {
        super.setState(newState);
        adjustConsistencyClient();
    }

    private boolean canSafelyModifyDatasets() {
        // Only these two states allow dataset changes; RUNNING or any other state refuses them.
        return (state == ActivityState.STOPPED || state == ActivityState.SUSPENDED);
    }

    private synchronized void adjustConsistencyClient() {
        // STOPPED tears down the client; every other state, SUSPENDED included, keeps one or
        // creates it. The manager is told the state in both cases.
        if (state == ActivityState.STOPPED) {
            deinitConsistencyClient();
        } else {
            initConsistencyClient();
        }
        consistencyManager.listenerStateChanged(this, state);
    }

    private synchronized void initConsistencyClient() {
        // External buckets get no client, so fetchBucketSeqNos does nothing for them.
        if (bucket.isExternal()) {
            LOGGER.warn("Scan consistency is not supported on external bucket {}", bucket.getBucketName());
            return;
        }
        // A client that already exists is kept, so repeated state changes never start extra tasks.
        if (bucketConsistencyClient == null) {
            bucketConsistencyClient = new BucketConsistencyClient(this, appCtx);
            // The future is kept so deinitConsistencyClient can cancel the running client.
            consistencyClientFuture = appCtx.getServiceContext().getControllerService().getExecutor()
                    .submit(bucketConsistencyClient);
        }
    }

    private synchronized void deinitConsistencyClient() {
        if (bucketConsistencyClient != null) {
            // Cancelling with interrupt stops the client task; both fields are cleared so a later
            // init creates a fresh client.
            consistencyClientFuture.cancel(true);
            bucketConsistencyClient = null;
            consistencyClientFuture = null;
        }
    }

}
