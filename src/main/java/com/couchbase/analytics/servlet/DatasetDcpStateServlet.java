/*
 * Serves GET requests that name a dataset by its URL path and returns the stored DCP state of that
 * shadow dataset as JSON. The request holds the rebalance and connection read locks, then runs
 * inside a metadata transaction while taking dataverse and bucket metadata locks. It refuses to
 * read the state while the bucket's active listener is in any state other than STOPPED. The
 * transaction is committed and all metadata locks are released on every exit path.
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
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;

public class DatasetDcpStateServlet extends AbstractServlet {

    private final ICcApplicationContext appCtx;

    public DatasetDcpStateServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        // tryLock does not wait. If the rebalance read lock cannot be taken at once, the request
        // gets 503 instead of blocking behind a rebalance.
        if (!analyticsAppCtx.getRebalanceLock().readLock().tryLock()) {
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE);
            return;
        }
        // The connection read lock does block, and it is taken only after the rebalance lock
        // succeeds. Both are released in the finally block, in reverse order.
        analyticsAppCtx.getConnectionLock().readLock().lock();
        try {
            getDcpState(request, response);
        } finally {
            analyticsAppCtx.getConnectionLock().readLock().unlock();
            analyticsAppCtx.getRebalanceLock().readLock().unlock();
        }
    }

    private void getDcpState(IServletRequest request, IServletResponse response) throws Exception {
        // Only one trailing slash is removed. All segments except the last form the dataverse
        // name, and the last segment is the dataset, so "sales/orders" gives dataverse "sales" and
        // dataset "orders".
        String path = trim(localPath(request));
        List<String> pathSegments = URLEncodedUtils.parsePathSegments(path);
        if (pathSegments.isEmpty()) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        CBMetadataProvider mdProvider = (CBMetadataProvider) MetadataProvider.create(appCtx, null);
        MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            Dataverse dataverse;
            // A single segment means the default dataverse. No dataverse lock is taken in that
            // case.
            if (pathSegments.size() > 1) {
                List<String> dataverseNameParts = pathSegments.subList(0, pathSegments.size() - 1);
                DataverseName dataverseName = DataverseName.create(dataverseNameParts);
                appCtx.getMetadataLockManager().acquireDataverseReadLock(mdProvider.getLocks(), dataverseName);
                dataverse = mdProvider.findDataverse(dataverseName);
                if (dataverse == null) {
                    sendError(response, HttpResponseStatus.NOT_FOUND);
                    return;
                }
            } else {
                dataverse = MetadataBuiltinEntities.DEFAULT_DATAVERSE;
            }
            String datasetName = pathSegments.get(pathSegments.size() - 1);
            Dataset ds = mdProvider.findDataset(dataverse.getDataverseName(), datasetName);
            if (ds == null) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
            } else if (!(ds instanceof ShadowDataset)) {
                throw new IllegalArgumentException("expected ShadowDataset but was " + ds.getClass().getName());
            }
            ShadowDataset sds = (ShadowDataset) ds;
            IMetadataLockManager lockManager = mdProvider.getApplicationContext().getMetadataLockManager();
            CBMetadataLockUtil lockUtil =
                    (CBMetadataLockUtil) mdProvider.getApplicationContext().getMetadataLockUtil();
            // The bucket is locked before its metadata is read, and the lock is recorded in the
            // provider's lock list, which the finally block releases.
            lockUtil.lockBucket(lockManager, mdProvider.getLocks(), sds.getBucketDataverseName(),
                    sds.getBucketLinkName(), sds.getBucketName());
            Bucket bucket = CBMetadataUtil.getBucketOrThrow(mdProvider.getMetadataTxnContext(),
                    sds.getBucketDataverseName(), sds.getBucketLinkName(), sds.getBucketName());
            ActiveNotificationHandler activeHandler = (ActiveNotificationHandler) mdProvider.getApplicationContext()
                    .getActiveNotificationHandler();
            IActiveEntityEventsListener listener = activeHandler.getListener(bucket.getActiveEntityId());
            // A null listener means no active entity is registered for the bucket, so the state is
            // read. Any listener not in STOPPED gets a 500 with a plain-text message.
            if (listener != null && listener.getState() != ActivityState.STOPPED) {
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                response.writer().write("Cannot fetch dcp state while bucket is connected");
                return;
            }
            AggregatedShadowState state = DcpUtil.retrieveDcpState(bucket, mdProvider, Collections.singletonList(ds),
                    SessionState.empty(), sds.getCollectionId().orElse(0));
            response.setStatus(HttpResponseStatus.OK);
            HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
            response.writer().write(state.toString());
        } catch (AsterixException e) {
            // Only the invalid-object-name error becomes a 400 with its message. Any other
            // AsterixException is rethrown.
            if (e.matches(ErrorCode.INVALID_DATABASE_OBJECT_NAME)) {
                sendError(response, HttpResponseStatus.BAD_REQUEST, e.getMessage());
            } else {
                throw e;
            }
        } finally {
            // The nested finally releases the metadata locks even if the commit throws.
            try {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } finally {
                mdProvider.getLocks().unlock();
            }
        }
    }

    private String trim(String path) {
        return path.trim().replaceFirst("/$", "");
    }
}
