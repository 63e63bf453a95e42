/*
 * Answers GET requests with the DCP state of one shadow dataset, as JSON, where the dataset is
 * named by the request path. get takes the rebalance read lock without waiting, then the
 * connection read lock, and releases both after getDcpState. getDcpState treats the last path
 * segment as the dataset name and any earlier segments as the dataverse name; a single segment
 * means the default dataverse. Inside one metadata transaction it takes dataverse and bucket locks
 * and refuses while the bucket's active listener is not stopped. It then writes the state from
 * DcpUtil. Every exit, including early returns, commits the transaction and releases the metadata
 * locks.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataLockUtil;
import com.couchbase.analytics.metadata.CBMetadataProvider;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.client.dcp.state.SessionState;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.common.exceptions.AsterixException;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.metadata.DataverseName;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.utils.HttpUtil;

public class DatasetDcpStateServlet extends AnalyticsServlet {
    /**
     * Later cast to IAnalyticsApplicationContext in get, so the context passed in must implement
     * that interface.
     */
    private final ICcApplicationContext appCtx;

    public DatasetDcpStateServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        final IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        // rebalance lock should always be acquired before the connection lock
        if (!analyticsAppCtx.getRebalanceLock().readLock().tryLock()) {
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE);
            return;
        }
        // This blocks until the lock is free. It shares the connection lock with other readers and
        // is excluded by the write side, which a RESTORE message takes.
        analyticsAppCtx.getConnectionLock().readLock().lock();
        try {
            getDcpState(request, response);
        } finally {
            // Locks are released in the reverse of the order they were taken.
            analyticsAppCtx.getConnectionLock().readLock().unlock();
            analyticsAppCtx.getRebalanceLock().readLock().unlock();
        }
    }

    private void getDcpState(IServletRequest request, IServletResponse response) throws Exception {
        // For example, a local path "a/b/ds/" becomes "a/b/ds" and then the segments [a, b, ds].
        String path = trim(localPath(request));
        final List<String> pathSegments = URLEncodedUtils.parsePathSegments(path);
        // An empty path names no dataset, so the request gets 400.
        if (pathSegments.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        final CBMetadataProvider mdProvider = (CBMetadataProvider) MetadataProvider.create(appCtx, null);
        // The transaction begins before the try, so the finally below commits it on every path out
        // of the try.
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            Dataverse dataverse;
            if (pathSegments.size() > 1) {
                // For [a, b, ds] the dataverse name is built from [a, b].
                List<String> dataverseNameParts = pathSegments.subList(0, pathSegments.size() - 1);
                DataverseName dataverseName = DataverseName.create(dataverseNameParts);
                // The read lock is recorded in mdProvider.getLocks() and is released in the outer
                // finally.
                appCtx.getMetadataLockManager().acquireDataverseReadLock(mdProvider.getLocks(), dataverseName);
                dataverse = mdProvider.findDataverse(dataverseName);
                if (dataverse == null) {
                    sendError(response, HttpResponseStatus.NOT_FOUND);
                    return;
                }
            } else {
                // With one segment, no dataverse lock is taken.
                dataverse = MetadataBuiltinEntities.DEFAULT_DATAVERSE;
            }

            String datasetName = pathSegments.get(pathSegments.size() - 1);
            Dataset ds = mdProvider.findDataset(dataverse.getDataverseName(), datasetName);
            if (ds == null) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
            }
            // A dataset that is not a shadow dataset throws here. The AsterixException handler
            // does not catch it, but the finally still commits and unlocks.
            if (!(ds instanceof ShadowDataset sds)) {
                throw new IllegalArgumentException("expected ShadowDataset but was " + ds.getClass().getName());
            }
            //Acquire the lock before retrieving bucket
            IMetadataLockManager lockManager = mdProvider.getApplicationContext().getMetadataLockManager();
            CBMetadataLockUtil lockUtil = (CBMetadataLockUtil) mdProvider.getApplicationContext().getMetadataLockUtil();
            // The bucket is locked before its metadata is read, so the bucket and its listener
            // state are read under that lock.
            lockUtil.lockBucket(lockManager, mdProvider.getLocks(), sds.getBucketDataverseName(), sds.getBucketLinkName(),
                    sds.getBucketName());
            Bucket bucket = CBMetadataUtil.getBucketOrThrow(mdProvider.getMetadataTxnContext(),
                    sds.getBucketDataverseName(), sds.getBucketLinkName(), sds.getBucketName());
            ActiveNotificationHandler activeHandler =
                    (ActiveNotificationHandler) mdProvider.getApplicationContext().getActiveNotificationHandler();
            IActiveEntityEventsListener listener = activeHandler.getListener(bucket.getActiveEntityId());
            // A missing listener or a STOPPED one lets the read go ahead; any other state answers
            // 500 with plain text.
            if (listener != null && listener.getState() != ActivityState.STOPPED) {
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                response.writer().write("Cannot fetch dcp state while bucket is connected");
                return;
            }

            final AggregatedShadowState state = DcpUtil.retrieveDcpState(bucket, mdProvider, Collections.singletonList(ds),
                    SessionState.empty(), ((ShadowDataset) ds).getCollectionId().orElse(0));
            response.setStatus(HttpResponseStatus.OK);
            HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
            response.writer().write(state.toString());
        } catch (AsterixException e) {
            // An invalid object name in the path gets 400; any other AsterixException gets 500.
            if (e.matches(ErrorCode.INVALID_DATABASE_OBJECT_NAME)) {
                sendError(response, HttpResponseStatus.BAD_REQUEST, e);
            } else {
                sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, e);
            }
        } finally {
            try {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } finally {
                mdProvider.getLocks().unlock();
            }
        }
    }

    private String trim(String path) {
        // Removes surrounding whitespace and only one trailing slash, so "a/ds//" becomes "a/ds/".
        return path.trim().replaceFirst("/$", "");
    }
}
