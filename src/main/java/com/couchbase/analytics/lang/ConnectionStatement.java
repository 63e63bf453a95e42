/*
 * Base for statements that connect or disconnect links. handle marks the request cancellable, then
 * tries the rebalance read lock without waiting and takes the connection write lock, then runs the
 * subclass's doHandle and releases both locks. ensureLinkAndBucketsExist turns each
 * ConnectionArgument into a link and its buckets, and adds metadata locks to the provider's lock
 * list, which the subclass must release. getErrorMessage turns the per-bucket failures gathered by
 * a subclass into one message string.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.common.exceptions.ErrorCode;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.CbMetadataConstants;
import com.couchbase.analytics.metadata.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.ClientRequest;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConnectionStatement extends ExtensionStatement {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One entry per link named in the statement. Subclasses read it by index, in step with the
     * lists that ensureLinkAndBucketsExist fills.
     */
    protected final List<ConnectionArgument> args;

    public ConnectionStatement(List<ConnectionArgument> args) {
        this.args = args;
    }

    @Override
    public final void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, final int resultSetId)
            throws HyracksDataException, AlgebricksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        String requestId = requestParameters.getRequestReference().getUuid();
        markCancellable(appCtx, requestId);
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        ReentrantReadWriteLock rebalanceLock = analyticsAppCtx.getRebalanceLock();
        ReentrantReadWriteLock connectionLock = analyticsAppCtx.getConnectionLock();
        // tryLock fails at once instead of waiting. While a rebalance holds the write lock, the
        // statement is rejected rather than queued.
        if (!rebalanceLock.readLock().tryLock()) {
            throw new AnalyticsHyracksException(ErrorCode.OPERATION_CANNOT_BE_PERFORMED_DURING_REBALANCE);
        }
        // Taken only after the rebalance read lock is held. Holding this write lock keeps every
        // other user of the connection lock out while doHandle runs.
        connectionLock.writeLock().lock();
        try {
            doHandle(hcc, statementExecutor, requestParameters, metadataProvider, resultSetId);
        } finally {
            // Released in reverse order of acquisition, and in finally, so that neither lock stays
            // held when doHandle throws.
            connectionLock.writeLock().unlock();
            rebalanceLock.readLock().unlock();
        }
    }

    private void markCancellable(ICcApplicationContext appCtx, String requestId) {
        ClientRequest request = (ClientRequest) appCtx.getRequestTracker().get(requestId);
        request.markCancellable();
    }

    /**
     * Runs with both locks held. The locks it gathers in metadataProvider.getLocks() are not
     * released by handle.
     */
    abstract void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, final int resultSetId)
            throws HyracksDataException, AlgebricksException;

    @Override
    public byte getCategory() {
        return 2;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        return null;
    }

    /**
     * For each argument in order, appends one Link to links and one bucket list to linkBuckets, so
     * index i of both lists matches args.get(i). It throws at the first missing link or bucket,
     * and the entries and locks added so far stay in place. No lock taken here is released here;
     * they all go into metadataProvider.getLocks().
     */
    protected void ensureLinkAndBucketsExist(IStatementExecutor statementExecutor, MetadataProvider metadataProvider,
            MetadataTransactionContext mdTxnCtx, List<Link> links, List<List<Bucket>> linkBuckets)
            throws AlgebricksException, AnalyticsHyracksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        for (ConnectionArgument arg : args) {
            DataverseName dataverseName = statementExecutor.getActiveDataverseName(arg.getDataverse());
            String linkName = arg.getLink();
            IMetadataLockManager lockMgr = appCtx.getMetadataLockManager();
            // The dataverse and the link's extension entity are read-locked before the link is
            // read, so the lookup happens under those locks.
            lockMgr.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            lockMgr.acquireExtensionEntityReadLock(metadataProvider.getLocks(),
                    CbMetadataConstants.CB_METADATA_EXTENSION_NAME, dataverseName, linkName);
            Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
            if (link == null) {
                throw new AnalyticsHyracksException(ErrorCode.LINK_DOES_NOT_EXIST,
                        new Serializable[] { Link.getFullyQualifiedDisplayName(dataverseName, linkName) });
            }
            LOGGER.info("Link: {} found", link);
            links.add(link);
            List<String> linkBucketNames = arg.getBuckets();
            // An argument with no bucket names means the whole link: every bucket stored for the
            // link is looked up and locked through ConnectLinkStatement.lock.
            if (linkBucketNames.isEmpty()) {
                LOGGER.info("Buckets not specified. Searching...");
                List<Bucket> currentLinkBuckets = CBMetadataUtil.getBuckets(mdTxnCtx, link);
                LOGGER.info("Buckets found: {}", currentLinkBuckets);
                for (Bucket b : currentLinkBuckets) {
                    ConnectLinkStatement.lock(lockMgr, metadataProvider.getLocks(), b.getDataverseName(),
                            b.getLinkName(), b.getBucketName());
                }
                linkBuckets.add(currentLinkBuckets);
            } else {
                // Named buckets are each write-locked as an active entity keyed by link and bucket
                // name before the lookup. getBucketOrThrow fails for a name that does not exist,
                // which aborts the whole statement.
                List<Bucket> currentLinkBuckets = new ArrayList<>();
                for (String bucketName : linkBucketNames) {
                    lockMgr.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                            BucketEntityId.getDataverseNameForMetadataLock(link.getLinkName(), link.getDataverseName()),
                            BucketEntityId.getActiveEntityNameForMetadataLock(link.getLinkName(), bucketName));
                    Bucket bucket = CBMetadataUtil.getBucketOrThrow(mdTxnCtx, link.getDataverseName(),
                            link.getLinkName(), bucketName);
                    currentLinkBuckets.add(bucket);
                }
                linkBuckets.add(currentLinkBuckets);
            }
        }
    }

    /**
     * Builds a brace-enclosed map from bucket name to failure message, using AnalyticsError.of for
     * the message. For example, two failures give {"a.b" : "m1", "c.d" : "m2"}, and an empty list
     * gives "{}".
     */
    protected static String getErrorMessage(List<Pair<Bucket, Throwable>> failures) {
        StringBuilder str = new StringBuilder();
        str.append('{');
        for (int i = 0; i < failures.size(); i++) {
            if (i != 0) {
                str.append(", ");
            }
            Pair<Bucket, Throwable> next = failures.get(i);
            Throwable failure = next.getRight();
            String message = AnalyticsError.of(failure).getMessage();
            str.append('"').append(next.getKey().getFullyQualifiedName()).append("\" : \"").append(message)
                    .append('"');
        }

        str.append('}');
        return str.toString();
    }
}
