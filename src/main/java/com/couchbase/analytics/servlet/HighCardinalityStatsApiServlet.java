/*
 * Exports per-link ingestion counters for this node in Prometheus text format. Each GET builds a
 * fresh registry and walks every runtime the active manager knows. For each bucket operator it
 * reaches through the adapter's record controller to the Couchbase connector. The connector's
 * bucket name, mutation count and parse-failure count become gauge samples labelled by bucket,
 * scope and link. The two gauge fields are rebuilt by initMetrics on every request and then read
 * by processBucketOp and updateMetricValue, so those calls must follow initMetrics within the same
 * synchronized request.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.adapter.CouchbaseConnector;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.runtime.BucketOperatorNodePushable;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.PrintWriter;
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
import org.apache.logging.log4j.Level;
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
     * Reassigned on each request to a gauge in that request's registry; it is read only after
     * initMetrics has run.
     */
    private Gauge incomingRecordsCountMetric;
    private Gauge parsingRecordsFailedCountMetric;
    private final ActiveManager activeManager;

    public HighCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        this.activeManager = (ActiveManager) appCtx.getActiveManager();
    }

    @Override
    protected synchronized void get(IServletRequest request, IServletResponse response) {
        // A new registry per request means runtimes or links that no longer exist drop out of the
        // output instead of keeping old samples.
        CollectorRegistry registry = new CollectorRegistry(false);
        initMetrics(registry);
        PrintWriter responseWriter = response.writer();

        try {
            for (ActiveRuntimeId runtimeId : activeManager.getRuntimeIds()) {
                IActiveRuntime runtime = activeManager.getRuntime(runtimeId);
                // Other runtime kinds are skipped; only bucket operators lead to a connector with
                // these counters.
                if (runtime instanceof BucketOperatorNodePushable) {
                    processBucketOp((BucketOperatorNodePushable) runtime);
                }
            }
            TextFormat.write004(responseWriter, registry.metricFamilySamples());
            response.setStatus(HttpResponseStatus.OK);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "exception thrown for " + request, e);
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            responseWriter.write(e.toString());
        }
        responseWriter.flush();
    }

    /**
     * The counts come from the connector, not from the link, so every link served by the same
     * connector gets the same two values under its own label set.
     */
    private void processBucketOp(BucketOperatorNodePushable bucketOp) {
        FeedRecordDataFlowController controller = getRecordController(bucketOp);
        String bucket = determineBucket(controller);
        for (LinkFullyQualifiedName linkName : getLinks(bucketOp)) {
            // The scope label is the canonical form of the link's dataverse name.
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
        incomingRecordsCountMetric = Gauge.build().help("Number of the incoming records")
                .name(BUCKET_INCOMING_RECORDS).labelNames(BUCKET_LABEL, SCOPE_LABEL, LINK_LABEL).register(registry);
        parsingRecordsFailedCountMetric =
                Gauge.build().help("Number of the failed to parse records").name(BUCKET_FAILED_PARSE_COUNT)
                        .labelNames(BUCKET_LABEL, SCOPE_LABEL, LINK_LABEL).register(registry);
    }

    /**
     * Adds to the value already held for this label set rather than overwriting it. When several
     * bucket operators report the same bucket, scope and link, their counts are summed: 100
     * mutations from one and 50 from another give 150. A label set seen for the first time starts
     * from zero.
     */
    private void updateMetricValue(Gauge metric, String bucket, String scope, String link, long newValue) {
        double currentValue = metric.labels(bucket, scope, link).get();
        metric.labels(bucket, scope, link).set(currentValue + newValue);
    }
}
