/*
 * Serves the DCP state of one bucket-backed (shadow) dataset as JSON in answer to GET. get takes
 * the rebalance read lock without waiting and then the connection read lock, waiting if needed.
 * getDcpState then normalizes the local path into one or two levels and looks up the dataverse and
 * dataset inside a metadata transaction. It refuses while the bucket's active listener is not
 * stopped, and otherwise writes the state from DcpUtil.retrieveDcpState. The path helpers
 * removeSplitsAtBoundary, getNumOfLevels and getLevel expect a path with no leading, trailing or
 * doubled slash.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.IAnalyticsApplicationContext;
import com.couchbase.analytics.lang.ConnectLinkStatement;
import com.couchbase.analytics.metadata.Bucket;
import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.couchbase.analytics.metadata.ShadowDataset;
import com.couchbase.analytics.runtime.AggregatedShadowState;
import com.couchbase.analytics.util.DcpUtil;
import com.couchbase.client.dcp.state.SessionState;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Collections;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.active.ActivityState;
import org.apache.asterix.active.IActiveEntityEventsListener;
import org.apache.asterix.app.active.ActiveNotificationHandler;
import org.apache.asterix.common.api.IMetadataLockManager;
import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.asterix.metadata.MetadataManager;
import org.apache.asterix.metadata.MetadataTransactionContext;
import org.apache.asterix.metadata.bootstrap.MetadataBuiltinEntities;
import org.apache.asterix.metadata.declared.MetadataProvider;
import org.apache.asterix.metadata.entities.Dataset;
import org.apache.asterix.metadata.entities.Dataverse;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;

/**
 * Servlet responding with the dcp state of a bucket dataset. The local path is either <code>/myDataset</code> for a
 * dataset in the default dataverse, or <code>/myDataverse/myDataset</code>.
 */
public class DatasetDcpStateServlet extends AbstractServlet {

    /**
     * Path separator used by all path helpers; the level count is the number of separators plus
     * one.
     */
    private static final char SPLIT = '/';
    /**
     * Any doubled separator in the raw path is rejected, so a normalized path never contains an
     * empty level.
     */
    private static final String SPLITSPLIT = "//";
    private final ICcApplicationContext appCtx;

    public DatasetDcpStateServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        final IAnalyticsApplicationContext analyticsAppCtx = (IAnalyticsApplicationContext) appCtx;
        // tryLock fails fast: while a rebalance holds the write side, the request gets 503 instead
        // of blocking.
        if (!analyticsAppCtx.getRebalanceLock().readLock().tryLock()) {
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE);
            return;
        }
        try {
            // Blocks until no writer holds the connection lock; the finally block releases both
            // read locks in reverse order of taking.
            analyticsAppCtx.getConnectionLock().readLock().lock();
            getDcpState(request, response);
        } finally {
            analyticsAppCtx.getConnectionLock().readLock().unlock();
            analyticsAppCtx.getRebalanceLock().readLock().unlock();
        }
    }

    private void getDcpState(IServletRequest request, IServletResponse response) throws Exception {
        String path = localPath(request);
        // Checked before trimming, so "/dv//ds" yields 400 rather than an empty dataverse or
        // dataset name.
        if (path.contains(SPLITSPLIT)) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        path = removeSplitsAtBoundary(path);
        final int levels = getNumOfLevels(path);
        // After normalization "/" becomes "" (0 levels) and "/a/b/c" gives 3 levels; both get 400.
        if (levels < 1 || levels > 2) {
            sendError(response, HttpResponseStatus.BAD_REQUEST);
            return;
        }
        final MetadataProvider mdProvider = new MetadataProvider(appCtx, null);
        final MetadataTransactionContext mdTxnCtx = MetadataManager.INSTANCE.beginTransaction();
        mdProvider.setMetadataTxnContext(mdTxnCtx);
        try {
            // Only a named dataverse gets a read lock; the one-level form uses the built-in
            // default dataverse.
            if (levels > 1) {
                appCtx.getMetadataLockManager().acquireDataverseReadLock(mdProvider.getLocks(), getLevel(0, path));
            }
            Dataverse dataverse = levels == 1 ? MetadataBuiltinEntities.DEFAULT_DATAVERSE
                    : mdProvider.findDataverse(getLevel(0, path));
            if (dataverse == null) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
            }
            final String datasetName = getLevel(levels - 1, path);
            final Dataset ds = mdProvider.findDataset(dataverse.getDataverseName(), datasetName);
            if (ds == null) {
                sendError(response, HttpResponseStatus.NOT_FOUND);
                return;
            }
            // A dataset that is not a shadow dataset ends in an exception that propagates out of
            // get, not in a status written here.
            if (!(ds instanceof ShadowDataset)) {
                throw new IllegalArgumentException("Dataset is not a bucket dataset");
            }
            final ShadowDataset sds = (ShadowDataset) ds;
            IMetadataLockManager lockManager = mdProvider.getApplicationContext().getMetadataLockManager();
            // Locks for the bucket's dataverse, link and bucket are taken before the bucket
            // metadata is read; the finally block releases the provider's lock list.
            ConnectLinkStatement.lock(lockManager, mdProvider, sds.getBucketDataverseName(), sds.getBucketLinkName(),
                    sds.getBucketName());

            Bucket bucket = CBMetadataUtil.getBucketOrThrow(mdProvider.getMetadataTxnContext(),
                    sds.getBucketDataverseName(), sds.getBucketLinkName(), sds.getBucketName());
            ActiveNotificationHandler
                    activeHandler = (ActiveNotificationHandler) mdProvider.getApplicationContext()
                            .getActiveNotificationHandler();
            IActiveEntityEventsListener listener = activeHandler.getListener(bucket.getActiveEntityId());
            // State is read only when the bucket has no listener or its listener is STOPPED; a
            // connected bucket gets 500 with a plain message.
            if (listener != null && listener.getState() != ActivityState.STOPPED) {
                response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
                response.writer().write("Cannot fetch dcp state while bucket is connected");
                return;
            }

            AggregatedShadowState state =
                    DcpUtil.retrieveDcpState(bucket, mdProvider, Collections.singletonList(ds), new SessionState(0, ""));
            response.setStatus(HttpResponseStatus.OK);
            HttpUtil.setContentType(response, HttpUtil.ContentType.APPLICATION_JSON, request);
            response.writer().write(state.toString());
        } finally {
            // The transaction is committed on every exit, including the 404 returns; the nested
            // finally releases the locks even if the commit throws.
            try {
                MetadataManager.INSTANCE.commitTransaction(mdTxnCtx);
            } finally {
                mdProvider.getLocks().unlock();
            }
        }
    }

    /**
     * Trims whitespace, then drops at most one leading and one trailing slash, e.g. " /dv/ds/ "
     * becomes "dv/ds". Empty input, or "/" once stripped, returns "".
     */
    private String removeSplitsAtBoundary(final String path) {
        String normalizedPath = path.trim();
        if (normalizedPath.isEmpty()) {
            return normalizedPath;
        }
        normalizedPath = normalizedPath.charAt(0) == SPLIT ? normalizedPath.substring(1) : normalizedPath;
        if (normalizedPath.isEmpty()) {
            return normalizedPath;
        }
        return normalizedPath.charAt(normalizedPath.length() - 1) == SPLIT ? normalizedPath.substring(0,
                normalizedPath.length() - 1) : normalizedPath;
    }

    /**
     * Returns the i-th slash-separated level by moving offset to the i-th slash. For "dv/ds", i=0
     * gives offset 0 and end 2, so "dv"; i=1 moves offset to 2 and end is -1, so substring(3, 5) =
     * "ds". Throws IllegalStateException if there are fewer than i slashes. The search from
     * offset+1 assumes no slash at index 0, which removeSplitsAtBoundary ensures.
     */
    private String getLevel(final int i, final String path) {
        int offset = 0;
        for (int current = 0; current < i; current++) {
            offset = path.indexOf(SPLIT, offset + 1);
            if (offset < 0) {
                throw new IllegalStateException();
            }
        }
        int end = path.indexOf(SPLIT, offset + 1);
        return path.substring(offset == 0 ? offset : offset + 1, end == -1 ? path.length() : end);
    }

    private int getNumOfLevels(final String path) {
        // "ds" has no slash, so 1 level; "dv/ds" has 2 levels; "" has 0.
        return path.isEmpty() ? 0 : StringUtils.countMatches(path, SPLIT) + 1;
    }
}
