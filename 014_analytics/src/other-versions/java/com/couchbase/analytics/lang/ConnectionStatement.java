/*
 * Base for statements that change link connections. handle takes a non-blocking read hold on the
 * application's rebalance lock and an exclusive hold on its connection lock, then delegates to the
 * subclass's doHandle. Because of that write hold, only one such statement runs at a time, and
 * statements holding the connection read lock are excluded meanwhile. Subclasses can call
 * ensureLinkAndBucketsExist to resolve and lock each argument's link and buckets into two parallel
 * lists, and getErrorMessage to render per-bucket failures as one map-like string.
 */
package com.couchbase.analytics.lang;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.common.exceptions.AnalyticsError;
import com.couchbase.analytics.common.exceptions.AnalyticsHyracksException;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.asterix.algebra.extension.ExtensionStatement;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.CompilationException;
import org.apache.asterix.lang.common.visitor.base.ILangVisitor;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.translator.IRequestParameters;
import org.apache.asterix.translator.IStatementExecutor;
import org.apache.asterix.translator.IStatementExecutorContext;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.algebricks.common.exceptions.AlgebricksException;
import org.apache.hyracks.api.client.IHyracksClientConnection;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ConnectionStatement extends ExtensionStatement {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * One entry per link argument; ensureLinkAndBucketsExist walks them in list order.
     */
    protected final List<ConnectionArgument> args;

    public ConnectionStatement(List<ConnectionArgument> args) {
        this.args = args;
    }

    @Override
    public final void handle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId,
            IStatementExecutorContext executorCtx)
            throws HyracksDataException, AlgebricksException {
        IAnalyticsApplicationContext appCtx =
                (IAnalyticsApplicationContext) metadataProvider.getApplicationContext();
        ReentrantReadWriteLock rebalanceLock = appCtx.getRebalanceLock();
        ReentrantReadWriteLock connectionLock = appCtx.getConnectionLock();
        // tryLock fails while a rebalance holds the write lock, so the statement fails at once
        // with error 20 instead of waiting for the rebalance to end.
        if (!rebalanceLock.readLock().tryLock()) {
            throw new AnalyticsHyracksException(20);
        }
        // Taken after the rebalance read lock and released before it in finally; keeping this
        // order in every statement avoids lock-order deadlocks.
        connectionLock.writeLock().lock();
        try {
            doHandle(hcc, statementExecutor, requestParameters, metadataProvider, resultSetId);
        } finally {
            connectionLock.writeLock().unlock();
            rebalanceLock.readLock().unlock();
        }
    }

    /**
     * Runs with both locks held; the executor context given to handle is not passed on.
     */
    abstract void doHandle(IHyracksClientConnection hcc, IStatementExecutor statementExecutor,
            IRequestParameters requestParameters, MetadataProvider metadataProvider, int resultSetId)
            throws HyracksDataException, AlgebricksException;

    @Override
    public byte getCategory() {
        return 2;
    }

    @Override
    public <R, T> R accept(ILangVisitor<R, T> visitor, T arg) throws CompilationException {
        // not implemented
        return null;
    }

    protected void ensureLinkAndBucketsExist(IStatementExecutor statementExecutor, MetadataProvider metadataProvider,
            MetadataTransactionContext mdTxnCtx, List<Link> links, List<List<Bucket>> linkBuckets)
            throws AlgebricksException, AnalyticsHyracksException {
        ICcApplicationContext appCtx = metadataProvider.getApplicationContext();
        // Each argument adds one link to links and one bucket list to linkBuckets, so index i of
        // both lists refers to the same argument.
        for (ConnectionArgument arg : args) {
            String dataverseName = statementExecutor.getActiveDataverseName(arg.getDataverse());
            String linkName = arg.getLink();
            IMetadataLockManager lockMgr = appCtx.getMetadataLockManager();
            // Dataverse and link read locks are added to the provider's lock list before the
            // metadata lookup, not released here, so they stay held past this method.
            lockMgr.acquireDataverseReadLock(metadataProvider.getLocks(), dataverseName);
            lockMgr.acquireExtensionReadLock(metadataProvider.getLocks(), "CouchbaseMetadataExtension",
                    Link.getFullyQualifiedName(dataverseName, linkName));

            Link link = CBMetadataUtil.getLink(mdTxnCtx, dataverseName, linkName);
            // A missing link aborts the whole call with error 27 naming the qualified link;
            // entries already added for earlier arguments remain in the output lists.
            if (link == null) {
                throw new AnalyticsHyracksException(27,
                        new Serializable[] { Link.getFullyQualifiedName(dataverseName, linkName) });
            }
            LOGGER.info("Link: {} found", link);

            links.add(link);
            List<String> linkBucketNames = arg.getBuckets();
            // An empty bucket list means every bucket stored for the link is used, each locked
            // through ConnectLinkStatement.lock; for example, a link holding buckets a and b
            // yields [a, b].
            if (linkBucketNames.isEmpty()) {
                LOGGER.info("Buckets not specified. Searching...");
                List<Bucket> currentLinkBuckets = CBMetadataUtil.getBuckets(mdTxnCtx, link);
                LOGGER.info("Buckets found: {}", currentLinkBuckets);
                for (Bucket b : currentLinkBuckets) {
                    ConnectLinkStatement.lock(lockMgr, metadataProvider.getLocks(), b.getDataverseName(),
                            b.getLinkName(), b.getBucketName());
                }
                linkBuckets.add(currentLinkBuckets);
                continue;
            }
            List<Bucket> currentLinkBuckets = new ArrayList<>();
            // Each named bucket gets an active-entity write lock before its lookup;
            // getBucketOrThrow fails the call if the bucket is absent, and a name listed twice is
            // added twice.
            for (String bucketName : linkBucketNames) {
                lockMgr.acquireActiveEntityWriteLock(metadataProvider.getLocks(),
                        Bucket.getFullyQualifiedName(link, bucketName));

                Bucket bucket =
                        CBMetadataUtil.getBucketOrThrow(mdTxnCtx, link.getDataverseName(), link.getName(), bucketName);
                currentLinkBuckets.add(bucket);
            }
            linkBuckets.add(currentLinkBuckets);
        }
    }

    /**
     * For failures on buckets X then Y, this yields {"X" : "mX", "Y" : "mY"}, each message taken
     * from AnalyticsError.of on the throwable; an empty list gives {}.
     */
    protected static String getErrorMessage(List<Pair<Bucket, Throwable>> failures) {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        for (int i = 0; i < failures.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            Pair<Bucket, Throwable> next = failures.get(i);
            Throwable failure = next.getRight();
            String message = AnalyticsError.of(failure).getMessage();
            builder.append('"').append(next.getKey().getFullyQualifiedName()).append("\" : \"").append(message)
                    .append('"');
        }
        builder.append('}');
        return builder.toString();
    }
}
