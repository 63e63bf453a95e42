/*
 * Disconnects a bucket's shadow datasets from their Couchbase bucket. doHandle resolves the
 * dataverse and calls disconnect, which takes a dataverse read lock and an active-entity write
 * lock, reads the bucket in a short metadata transaction, checks manager permissions, and stops
 * the bucket's events listener if it is active. doDisconnect is a separate static routine that
 * takes a listener already in STOPPING or SUSPENDING state, sends a stop message to each of its
 * node locations, and blocks until the listener reaches a matching end state. The locks gathered
 * in the MetadataProvider are released in disconnect's finally block on every exit path.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.runtime.BucketOperatorDescriptor;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;

import java.util.EnumSet;
import java.util.Set;

import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.message.ActiveManagerMessage;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.external.feed.watch.WaitForStateSubscriber;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.hyracks.algebricks.common.constraints.AlgebricksAbsolutePartitionConstraint;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Disconnects analytics shadows from a Couchbase bucket in Couchbase Server
 */
public class DisconnectBucketStatement extends FailDuringRebalanceStatement {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Not final and never reassigned here; doHandle passes it through getActiveDataverseName on
     * each call instead of storing the resolved name.
     */
    private String bucketDataverseName;
    private final String bucketName;
    /**
     * When true, a bucket with no listener or an inactive listener is left alone without error
     * instead of raising "not connected".
     */
    private final boolean ifConnected;

    public DisconnectBucketStatement(String bucketDataverseName, String bucketName, boolean ifConnected) {
        this.bucketDataverseName = bucketDataverseName;
        this.bucketName = bucketName;
        this.ifConnected = ifConnected;
    }

    @Override
    public byte getCategory() {
        return 2;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        return null;
    }

    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException {
        // The info message is written only if disconnect returns normally, which includes the
        // quiet return taken when ifConnected is set.
        disconnect(requestParameters, statementExecutor.getActiveDataverseName(bucketDataverseName), bucketName,
                ifConnected, statementExecutor, metadataProvider);
        NsServerUtil.logInfo(metadataProvider, "Disconnected bucket \"" + bucketName + "\".");
    }

    /**
     * Static so other statements can reuse it with an already resolved dataverse name; any
     * failure, including the "not connected" errors below, leaves as a HyracksDataException.
     */
    public static void disconnect(IRequestParameters requestParameters, String bucketDataverseName, String bucketName,
            boolean ifConnected, IStatementExecutor executor, MetadataProvider metadataProvider)
            throws HyracksDataException, AlgebricksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataTransactionContext mdTxnCtx = null;
        try {
            // The write-lock key is the dataverse and bucket joined by a dot, e.g. "Default" and
            // "beers" give "Default.beers"; DropBucketStatement takes the same key, so a drop and
            // a disconnect of one bucket run one at a time.
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), bucketDataverseName);
            lockManager.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                    bucketDataverseName + "." + bucketName);
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            Bucket bucket;
            try {
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                bucket = CBMetadataUtil.getBucketOrThrow(mdTxnCtx, bucketDataverseName, bucketName);
            } finally {
                // Committed in finally so the transaction ends even when getBucketOrThrow throws;
                // only reads happen inside it, and it is closed before the permission check and
                // the stop.
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
            // Permissions are checked against the Couchbase-side bucket name, not the analytics
            // bucket name.
            AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getCbBucketName(),
                    bucket.isExternal());
            // Get the listener of the bucket
            BucketEventsListener listener =
                    (BucketEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
            // A bucket with no registered listener is treated as not connected.
            if (listener == null) {
                if (ifConnected) {
                    return;
                } else {
                    throw new AsterixException("The bucket " + bucketName + " is not connected.");
                }
            }
            // Check state of bucket connection
            if (listener.isActive()) {
                listener.stop(metadataProvider);
            } else if (!ifConnected) {
                throw new AsterixException("The bucket " + bucketName + " is not connected.");
            }
        } catch (Exception e) {
            // Every exception, including the AsterixException thrown above, is logged and then
            // wrapped.
            LOGGER.log(Level.WARN, "Failed disconnecting a bucket", e);
            throw HyracksDataException.create(e);
        } finally {
            // Releases both locks acquired above, also on the early return for a missing listener.
            metadataProvider.getLocks().unlock();
        }
    }

    /**
     * Precondition: the listener must already be STOPPING or SUSPENDING; any other state throws
     * IllegalStateException before any message is sent.
     */
    public static void doDisconnect(Bucket bucket, MetadataProvider metadataProvider, BucketEventsListener listener)
            throws Exception {
        // construct the set of wanted events depending on where the listener is in its lifecycle
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        final ActivityState state = listener.getState();
        Set<ActivityState> waitFor;
        // Each intent waits for either its clean end state or its failure state, so a failed stop
        // still ends the wait.
        if (state == ActivityState.STOPPING) {
            waitFor = EnumSet.of(ActivityState.STOPPED, ActivityState.PERMANENTLY_FAILED);
        } else if (state == ActivityState.SUSPENDING) {
            waitFor = EnumSet.of(ActivityState.SUSPENDED, ActivityState.TEMPORARILY_FAILED);
        } else {
            throw new IllegalStateException("stop with what intention??");
        }
        LOGGER.log(Level.DEBUG, "Disconnecting the bucket " + bucket);
        // Created before the stop messages go out, so it is already waiting when the nodes react.
        WaitForStateSubscriber subscriber = new WaitForStateSubscriber(listener, waitFor);
        ICCMessageBroker messageBroker = (ICCMessageBroker) appCtx.getServiceContext().getMessageBroker();
        AlgebricksAbsolutePartitionConstraint locations = listener.getLocations();
        // Partition numbers follow the order of the location list, e.g. locations [nc1, nc2] get
        // runtime ids with partitions 0 and 1.
        int partition = 0;
        LOGGER.log(Level.INFO, "Sending stop messages to " + locations);
        for (String location : locations.getLocations()) {
            LOGGER.log(Level.INFO, "Sending to " + location);
            messageBroker.sendApplicationMessageToNC(
                    new ActiveManagerMessage(ActiveManagerMessage.Kind.STOP_ACTIVITY,
                            new ActiveRuntimeId(bucket.getActiveEntityId(),
                                    BucketOperatorDescriptor.class.getSimpleName(), partition++)),
                    location);
        }
        LOGGER.log(Level.DEBUG, "Waiting for its state to become " + waitFor);
        // Blocks the caller until the listener reaches one of the states in waitFor.
        subscriber.sync();
        LOGGER.log(Level.DEBUG, "Disconnect has been completed" + waitFor);
    }
}
