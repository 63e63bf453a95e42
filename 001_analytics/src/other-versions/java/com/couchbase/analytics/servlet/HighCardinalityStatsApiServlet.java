/*
 * Serves a Prometheus text-format scrape of record counters from the active ingestion runtimes on
 * this node, labelled by bucket, scope and link. Each GET builds a fresh registry, registers two
 * labelled gauges into it, then walks the active runtimes. For each bucket operator it reads the
 * connector's bucket name, link names, mutation count and parse-failure count, and adds them into
 * the gauges. The registry is then written out. The gauge fields are replaced on every request,
 * and processBucketOp and updateMetricValue read them as shared state, so get is synchronized to
 * keep one request from swapping gauges under another.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.adapter.CouchbaseConnector;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.runtime.BucketOperatorNodePushable;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.asterix.active.ActiveManager;
import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.IActiveRuntime;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HighCardinalityStatsApiServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String BUCKET_LABEL = "bucket";
    private static final String SCOPE_LABEL = "scope";
    private static final String LINK_LABEL = "link";

    private static final String BUCKET_INCOMING_RECORDS = "cbas_incoming_records_count";
    private static final String BUCKET_FAILED_PARSE_COUNT = "cbas_failed_to_parse_records_count";

    /**
     * Reassigned by initMetrics at the start of every GET, so they are only meaningful inside one
     * synchronized request.
     */
    private Gauge incomingRecordsCountMetric;
    private Gauge parsingRecordsFailedCountMetric;

    private final ActiveManager activeManager;

    public HighCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        activeManager = (ActiveManager) appCtx.getActiveManager();
    }

    protected synchronized void get(IServletRequest request, IServletResponse response) throws IOException {
        // A registry built per request means no label values survive from a previous scrape; each
        // response reflects only what the connectors report now.
        final CollectorRegistry registry = new CollectorRegistry(false);
        initMetrics(registry);
        try {
            for (ActiveRuntimeId runtimeId : activeManager.getRuntimeIds()) {
                IActiveRuntime runtime = activeManager.getRuntime(runtimeId);
                // Only bucket operators contribute; every other kind of active runtime is skipped.
                if (runtime instanceof BucketOperatorNodePushable) {
                    processBucketOp((BucketOperatorNodePushable) runtime);
                }
            }
            response.setStatus(HttpResponseStatus.OK);
            // Writes the Prometheus 0.0.4 text exposition format of every sample gathered in this
            // request's registry.
            TextFormat.write004(response.writer(), registry.metricFamilySamples());
        } catch (Exception e) {
            // Any failure while gathering, such as a cast in the helper methods not matching the
            // runtime's actual adapter types, is logged and answered with 500.
            LOGGER.info("exception thrown for {}", request, e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    private void processBucketOp(BucketOperatorNodePushable bucketOp) {
        FeedRecordDataFlowController controller = getRecordController(bucketOp);
        String bucket = determineBucket(controller);
        // Each link of the connector gets the same connector-wide totals; a connector with two
        // links and 10 mutations reports 10 under both label sets.
        for (LinkFullyQualifiedName linkName : getLinks(bucketOp)) {
            String scope = linkName.getDataverse().getCanonicalForm();
            String link = linkName.getLink();
            updateMetricValue(incomingRecordsCountMetric, bucket, scope, link, getNumOfMutations(controller));
            updateMetricValue(parsingRecordsFailedCountMetric, bucket, scope, link, getFailedRecordsCount(controller));
        }
    }

    private String determineBucket(FeedRecordDataFlowController controller) {
        return getCouchbaseConnector(controller).getBucketName();
    }

    private long getNumOfMutations(FeedRecordDataFlowController controller) {
        return getCouchbaseConnector(controller).getNumOfMutations();
    }

    private long getFailedRecordsCount(FeedRecordDataFlowController controller) {
        return getCouchbaseConnector(controller).getFailedToParseCount();
    }

    /**
     * Re-derives the controller from the runtime rather than reusing the one processBucketOp
     * already obtained; both reach the same connector.
     */
    private List<LinkFullyQualifiedName> getLinks(BucketOperatorNodePushable runtime) {
        return getCouchbaseConnector(getRecordController(runtime)).getLinkNames();
    }

    private CouchbaseConnector getCouchbaseConnector(FeedRecordDataFlowController controller) {
        return (CouchbaseConnector) controller.getReader();
    }

    private FeedRecordDataFlowController getRecordController(BucketOperatorNodePushable runtime) {
        return (FeedRecordDataFlowController) runtime.getAdapter().getController();
    }

    private void initMetrics(CollectorRegistry registry) {
        incomingRecordsCountMetric = Gauge.build().help("Number of the incoming records").name(BUCKET_INCOMING_RECORDS)
                .labelNames(BUCKET_LABEL, SCOPE_LABEL, LINK_LABEL).register(registry);
        parsingRecordsFailedCountMetric = Gauge.build().help("Number of the failed to parse records")
                .name(BUCKET_FAILED_PARSE_COUNT).labelNames(BUCKET_LABEL, SCOPE_LABEL, LINK_LABEL).register(registry);
    }

    /**
     * Adds to the existing value instead of setting it, so runtimes sharing a bucket/scope/link
     * label set are summed. For example, 5 and then 7 yields 12. A new label child starts at 0.
     */
    private void updateMetricValue(Gauge metric, String bucket, String scope, String link, long newValue) {
        double currentValue = metric.labels(bucket, scope, link).get();
        metric.labels(bucket, scope, link).set(currentValue + newValue);
    }

}
