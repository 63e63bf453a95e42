/*
 * Disconnects the buckets of one or more links. doHandle resolves the links and buckets inside one
 * metadata transaction, then calls disconnectLink for each argument, which calls disconnect for
 * each bucket. disconnect stops the bucket's events listener, or removes just that bucket from a
 * listener it shares. Per-bucket failures are collected instead of thrown, so the other buckets
 * are still processed, and they are reported together only after every lock is released. A
 * RemoteException or ACIDException from the metadata transaction halts the process.
 * linkDisconnected stops monitoring once a whole link has disconnected without failures.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsCcApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.BucketEventsListener;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.util.AuthUtil;
import com.couchbase.analytics.util.NsServerUtil;
import com.couchbase.analytics.util.PanicUtils;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.ACIDException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisconnectLinkStatement extends ConnectionStatement {
    private static final Logger LOGGER = LogManager.getLogger();

    public DisconnectLinkStatement(List<ConnectionArgument> args) {
        super(args);
    }

    @Override
    public String getName() {
        return CbasStatement.LINK_DISCONNECT.name();
    }

    @Override
    public void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, final int resultSetId)
            throws HyracksDataException, AlgebricksException {
        // Shared by every link in the statement. disconnectLink appends to it instead of throwing.
        List<Pair<Bucket, Throwable>> failures = new ArrayList<>();
        try {
            MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            try {
                List<Link> links = new ArrayList<>();
                List<List<Bucket>> linkBuckets = new ArrayList<>();
                // Fills links and linkBuckets in step with args, which is why the loop below can
                // index all three with the same i.
                ensureLinkAndBucketsExist(statementExecutor, metadataProvider, mdTxnCtx, links, linkBuckets);
                for (int i = 0; i < args.size(); i++) {
                    // wholeLink is true only when the argument named no buckets. Only then can the
                    // link's monitoring be stopped.
                    disconnectLink(requestParameters, metadataProvider, links.get(i), linkBuckets.get(i),
                            args.get(i).getBuckets().isEmpty(), failures);
                }
            } finally {
                // Commits even when ensureLinkAndBucketsExist throws, and the exception still
                // propagates.
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
        } catch (RemoteException | ACIDException e) {
            LOGGER.error("Failure disconnecting links", e);
            // Metadata transaction failures are fatal: the process halts instead of returning an
            // error to the client.
            ExitUtil.halt(PanicUtils.EC_LINK_DML_ACID_FAILURE);
        } finally {
            // Releases every lock gathered by ensureLinkAndBucketsExist and by each disconnect
            // call, since all of them go into this one lock list.
            metadataProvider.getLocks().unlock();
        }
        // Thrown only after the locks are released. The message lists each failed bucket with its
        // cause.
        if (!failures.isEmpty()) {
            throw new AnalyticsHyracksException(ErrorCode.DISCONNECT_LINK_FAILED,
                    new Serializable[] { getErrorMessage(failures) });
        }
    }

    /**
     * "Disconnected link" is logged only when no bucket of the link failed. A link with no buckets
     * is also logged. A whole link so disconnected is no longer watched (see linkDisconnected).
     */
    private void disconnectLink(IRequestParameters requestParameters, MetadataProvider metadataProvider,
            Link link, List<Bucket> buckets, boolean wholeLink, List<Pair<Bucket, Throwable>> failures)
            throws HyracksDataException {
        // Counts this link's failures only; the shared failures list also holds the failures of
        // earlier links. Catching Throwable keeps one bad bucket from stopping the loop over the
        // rest.
        int failedBuckets = 0;
        for (Bucket bucket : buckets) {
            try {
                disconnect(requestParameters, bucket.getDataverseName(), bucket.getLinkName(), bucket.getBucketName(),
                        metadataProvider);
                NsServerUtil.logInfo(metadataProvider, LOGGER,
                        "Disconnected bucket \"" + bucket.getFullyQualifiedName() + "\".");
            } catch (Throwable th) {
                LOGGER.warn("Failure disconnecting bucket {} ", bucket.getFullyQualifiedName(), th);
                failures.add(Pair.of(bucket, th));
                failedBuckets++;
            }
        }
        if (failedBuckets == 0) {
            NsServerUtil.logInfo(metadataProvider, LOGGER,
                    "Disconnected link \"" + link.getFullyQualifiedDisplayName() + "\".");
            if (wholeLink) {
                IAnalyticsCcApplicationContext appCtx =
                        (IAnalyticsCcApplicationContext) metadataProvider.getApplicationContext();
                linkDisconnected(metadataProvider, link,
                        CBMetadataUtil.asCbLinkReference(CBMetadataUtil.getLinkReference(link, appCtx)));
            }
        }
    }

    /**
     * Locks the dataverse for read and the bucket's active entity for write, reads the bucket in a
     * short transaction, checks manager permission, and then acts on the bucket's events listener.
     * The locks are added to metadataProvider.getLocks() and left for the caller to release. Any
     * failure is logged and rethrown as HyracksDataException.
     */
    public static void disconnect(IRequestParameters requestParameters, DataverseName bucketDataverseName,
            String linkName,
            String bucketName, MetadataProvider metadataProvider) throws HyracksDataException, AlgebricksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        ActiveNotificationHandler notificationHandler =
                (ActiveNotificationHandler) appCtx.getActiveNotificationHandler();
        IMetadataLockManager lockManager = appCtx.getMetadataLockManager();
        MetadataTransactionContext mdTxnCtx = null;
        try {
            lockManager.acquireDataverseReadLock(metadataProvider.getLocks(), bucketDataverseName);
            lockManager.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                    BucketEntityId.getDataverseNameForMetadataLock(linkName, bucketDataverseName),
                    BucketEntityId.getActiveEntityNameForMetadataLock(linkName, bucketName));
            // This transaction covers only the bucket read. It is committed even when the bucket
            // is missing, and the listener work below runs outside it.
            mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
            Bucket bucket;
            try {
                metadataProvider.setMetadataTxnContext(mdTxnCtx);
                bucket = CBMetadataUtil.getBucketOrThrow(mdTxnCtx, bucketDataverseName, linkName, bucketName);
            } finally {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            }
            // The permission check runs after the bucket is read and before the listener is
            // touched, so a refused request changes nothing.
            AuthUtil.validateManagerPermissions(appCtx, requestParameters, bucket.getBucketName(),
                    bucket.isExternal());

            BucketEventsListener listener =
                    (BucketEventsListener) notificationHandler.getListener(bucket.getActiveEntityId());
            // No listener, or one that is not active, means there is nothing to stop. The method
            // returns without error, and disconnectLink counts that as a success.
            if (listener == null) {
                return;
            }
            if (!listener.isActive()) {
                return;
            }
            // A listener that also holds other dataverses' buckets (the Local link's is shared by
            // all) lets go of this bucket only, while suspended, and goes on with the others; one
            // that no longer holds it is left running as it is.
            Predicate<Bucket> isThisBucket = b -> b.getFullyQualifiedName().equals(bucket.getFullyQualifiedName());
            // For example, a listener holding [A] is stopped when A is disconnected. One holding
            // [A, B] is suspended, drops A and resumes. One holding [B, C] is left untouched. A
            // listener with no buckets passes allMatch and is stopped.
            if (!listener.getBuckets().stream().allMatch(isThisBucket)) {
                Optional<Bucket> held = listener.getBuckets().stream().filter(isThisBucket).findAny();
                if (held.isPresent()) {
                    notificationHandler.suspendForDdlOrHalt(listener, metadataProvider, null);
                    try {
                        listener.removeBucket(metadataProvider, held.get());
                    } finally {
                        // Resumes in finally, so the listener is resumed even if removeBucket
                        // throws.
                        notificationHandler.resumeOrHalt(listener, metadataProvider);
                    }
                }
                return;
            }
            listener.stop(metadataProvider);
        } catch (Exception e) {
            LOGGER.log(Level.WARN, "Failed disconnecting a bucket", e);
            throw HyracksDataException.create(e);
        }
    }

    /**
     * After a link is disconnected or dropped, stops what watched it: the link monitor and the
     * cluster manager's monitor of its remote cluster. Only couchbase links are watched; others pass null.
     */
    public static void linkDisconnected(MetadataProvider metadataProvider, Link link, CbLinkReference linkRef)
            throws HyracksDataException {
        if (linkRef == null) {
            return;
        }
        IAnalyticsCcApplicationContext appCtx = (IAnalyticsCcApplicationContext) metadataProvider.getApplicationContext();
        appCtx.stopLinkMonitor(linkRef);
        appCtx.getNsServerHelper().linkDisconnected(linkRef);
        LOGGER.info("link {} disconnected", link.getFullyQualifiedDisplayName());
    }
}
