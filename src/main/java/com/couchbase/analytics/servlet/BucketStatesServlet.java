/*
 * Serves a GET that returns the bucket state JSON object, obtained through CBMetadataUtil from the
 * CC application context and pretty-printed. The status and JSON content type are set before the
 * body is written. Any exception from building or serializing the state propagates to the
 * inherited servlet handling.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.metadata.CBMetadataUtil;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.common.dataflow.ICcApplicationContext;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.http.server.utils.HttpUtil;

public class BucketStatesServlet extends AbstractServlet {

    private final ICcApplicationContext appCtx;

    public BucketStatesServlet(ConcurrentMap<String, Object> ctx, ICcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.appCtx = appCtx;
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        // Computed afresh on each request; the servlet keeps no cached copy.
        final ObjectNode bucketState = CBMetadataUtil.getBucketState(appCtx);
        response.setStatus(HttpResponseStatus.OK);
        HttpUtil.setContentType(response, "application/json", request);
        response.writer().write(OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(bucketState));
    }
}
