/*
 * Serves Prometheus-format ingestion counters for every active bucket runtime on this node, each
 * keyed by bucket, scope and link. On each GET, the code sums the connector counts per label set
 * and raises the registry counters to match. It drops label sets that are no longer reported,
 * copies the counter values into older gauges, and writes the registry. Bucket-existence events
 * also prune samples between requests. Local events prune directly. Remote-link events come from
 * monitor tasks, are sent as messages to participant nodes, and are applied there through the
 * static shared instance.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.adapter.CouchbaseConnector;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.IClusterBucket;
import com.couchbase.analytics.common.metadata.BucketEntityId;
import com.couchbase.analytics.common.metadata.LinkFullyQualifiedName;
import com.couchbase.analytics.compat.ProductVersion;
import com.couchbase.analytics.metadata.CbRemoteLinkReference;
import com.couchbase.analytics.metadata.Link;
import com.couchbase.analytics.runtime.BucketOperatorNodePushable;
import com.couchbase.analytics.util.PrometheusUtils;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.asterix.active.ActiveManager;
import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.IActiveRuntime;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.messaging.api.ICCMessageBroker;
import org.apache.asterix.common.messaging.api.INcAddressedMessage;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A singleton servlet class that reports high cardinality stats about ingestion
 *
 */
public class HighCardinalityStatsApiServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String BUCKET_LABEL = "bucket";
    private static final String SCOPE_LABEL = "scope";
    private static final String LINK_LABEL = "link";
    private static final String LINK_LOCAL = "Local";
    /**
     * Used as the scope label for every Local link, so all local scopes of one bucket fold into a
     * single series.
     */
    private static final String LABEL_AGGREGATED_LOCAL = "<aggregated Local>";
    /**
     * Label order is bucket, scope, link. collectMetricEntities reads label values by positions 0,
     * 1 and 2, and every remove call passes values in this same order.
     */
    private static final String[] INGESTION_LABEL_NAMES = { BUCKET_LABEL, SCOPE_LABEL, LINK_LABEL };

    /* DEPRECATED metrics */
    @Deprecated
    public static final String BUCKET_INCOMING_RECORDS_DEPRECATED = "cbas_incoming_records_count";
    @Deprecated
    public static final String BUCKET_FAILED_PARSE_COUNT_DEPRECATED = "cbas_failed_to_parse_records_count";
    /* End of DEPRECATED metrics */

    public static final String BUCKET_INCOMING_RECORDS = "cbas_incoming_records_total";
    public static final String BUCKET_EXTRA_INCOMING_RECORDS = "cbas_extra_incoming_records_total";
    public static final String BUCKET_FAILED_PARSE_COUNT = "cbas_failed_to_parse_records_total";
    /**
     * A private registry rather than the default one, so a GET writes only the metrics registered
     * here.
     */
    CollectorRegistry registry = new CollectorRegistry(false);
    /**
     * Counters can only rise. updateMetricValues moves them toward the connector totals by adding
     * deltas instead of setting values.
     */
    private final Counter incomingRecordsMetric =
            Counter.build().help("Total number of incoming records").name(BUCKET_INCOMING_RECORDS)
                    .labelNames(INGESTION_LABEL_NAMES).register(registry);
    private final Counter extraIncomingRecordsMetric =
            Counter.build().help("Total number of extra incoming records").name(BUCKET_EXTRA_INCOMING_RECORDS)
                    .labelNames(INGESTION_LABEL_NAMES).register(registry);
    private final Counter failedToParseRecordsMetric =
            Counter.build().help("Total number of records which failed to parse").name(BUCKET_FAILED_PARSE_COUNT)
                    .labelNames(INGESTION_LABEL_NAMES).register(registry);

    /* DEPRECATED metrics - records incomingRecords as a gauge */
    @Deprecated
    private final Gauge incomingRecordsCountMetric =
            Gauge.build().help("Number of incoming records (deprecated)").name(BUCKET_INCOMING_RECORDS_DEPRECATED)
                    .labelNames(INGESTION_LABEL_NAMES).register(registry);
    /**
     * Both deprecated gauges are cleared and refilled from their counters on every GET by
     * duplicateMetric.
     */
    @Deprecated
    private final Gauge parsingRecordsFailedCountMetric =
            Gauge.build().help("Number of records which failed to parse  (deprecated)")
                    .name(BUCKET_FAILED_PARSE_COUNT_DEPRECATED).labelNames(INGESTION_LABEL_NAMES).register(registry);
    /* end of DEPRECATED metrics */

    private final ActiveManager activeManager;
    /**
     * Rebuilt from scratch on every GET. It holds at most one entry per bucket, scope and link,
     * because processBucketOp merges equal entries.
     */
    private final List<MetricEntity> aggregations = new ArrayList<>();
    private final AnalyticsNcApplicationContext appCtx;
    private final AnalyticsCcApplicationContext ccAppCtx;
    /**
     * Set after the first registration so later GETs do not register the callback again.
     */
    private boolean subscribedToLocalBucketEvents;
    /**
     * One future per remote link reference, added by computeIfAbsent.
     * unsubscribeFromRemoteBucketEvents cancels and removes an entry once no exported sample has
     * its scope and link.
     */
    Map<CbRemoteLinkReference, Future<?>> remoteMonitors = new HashMap<>();
    /**
     * Also read by RemoteClusterBucketsUpdateMessage.handle, so a node must have called
     * getInstance before it can apply remote bucket updates.
     */
    private static HighCardinalityStatsApiServlet instance;

    private HighCardinalityStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        this.appCtx = (AnalyticsNcApplicationContext) appCtx;
        activeManager = (ActiveManager) appCtx.getActiveManager();
        // May be null; every remote-link step is skipped when it is.
        ccAppCtx = ((AnalyticsNcApplicationContext) appCtx).getEmbeddedCcApplicationContext();
    }

    /**
     * The first call creates the servlet; later calls return it and ignore their arguments.
     */
    public static HighCardinalityStatsApiServlet getInstance(ConcurrentMap<String, Object> ctx,
            AnalyticsNcApplicationContext appCtx, String... paths) {
        if (instance == null) {
            instance = new HighCardinalityStatsApiServlet(ctx, appCtx, paths);
        }
        return instance;
    }

    /**
     * Order matters here. Aggregations must be rebuilt before stale removal and value updates, and
     * unsubscribing runs after updateMetricValues so this request's label sets count as present.
     * Gauges are copied last so they see the final counter values. Any exception is logged at info
     * level and answered with status 500.
     */
    @Override
    protected synchronized void get(IServletRequest request, IServletResponse response) throws IOException {
        try {
            subscribeToLocalBucketEvents();
            aggregations.clear();
            for (ActiveRuntimeId runtimeId : activeManager.getRuntimeIds()) {
                IActiveRuntime runtime = activeManager.getRuntime(runtimeId);
                // Only bucket operator runtimes contribute; other active runtimes are skipped.
                if (runtime instanceof BucketOperatorNodePushable bucketOp) {
                    LinkFullyQualifiedName linkName =
                            ((BucketEntityId) runtimeId.getEntityId()).getBucketName().getLink();
                    // A remote monitor starts only on a node with the embedded controller context
                    // and only for non-Local links. An equal link reference reuses the running
                    // monitor.
                    if (ccAppCtx != null && !LINK_LOCAL.equals(linkName.getLink())) {
                        Link link = new Link(linkName, Link.LinkType.CB_REMOTE, true);
                        CbRemoteLinkReference linkRef = new CbRemoteLinkReference(link,
                                CbRemoteLinkReference.RemoteLinkDetailsStub.INSTANCE, appCtx);
                        subscribeToRemoteBucketEvents(linkRef);
                    }
                    processBucketOp(bucketOp);
                }
            }
            removeStaleMetricSamples();
            updateMetricValues();
            if (ccAppCtx != null) {
                unsubscribeFromRemoteBucketEvents();
            }
            updateOldMetrics();
            response.setStatus(HttpResponseStatus.OK);
            PrintWriter writer = response.writer();
            PrometheusUtils.writeResult(writer, registry.metricFamilySamples());
        } catch (Exception e) {
            LOGGER.info("exception thrown for {}", request, e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Mirrors both counters into the deprecated gauges so older scrapers see the same numbers
     * under the old names.
     */
    private void updateOldMetrics() {
        duplicateMetric(incomingRecordsMetric, incomingRecordsCountMetric);
        duplicateMetric(failedToParseRecordsMetric, parsingRecordsFailedCountMetric);
    }

    /**
     * Clearing first drops gauge series whose label sets vanished from the counter. For example, a
     * counter sample for (b1, <aggregated Local>, Local) with value 42 sets the gauge for the same
     * labels to 42.
     */
    private void duplicateMetric(Counter source, Gauge target) {
        target.clear();
        for (Collector.MetricFamilySamples family : source.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : family.samples) {
                // Gauges don't have a "_created" sample
                if (family.type == Collector.Type.COUNTER && sample.name.endsWith("_created")) {
                    continue;
                }
                target.labels(sample.labelValues.toArray(String[]::new)).set(sample.value);
            }
        }
    }

    /**
     * The connector's full counts are credited once to each distinct entity derived from its link
     * list. For example, links s1/Local, s2/Local and s3/r1 on bucket b yield (b, <aggregated
     * Local>, Local) and (b, s3, r1), and each entity gets the same counts. Another runtime
     * reporting an equal entity adds its counts to the existing entry.
     */
    private void processBucketOp(BucketOperatorNodePushable bucketOp) {
        final FeedRecordDataFlowController<?> controller = getRecordController(bucketOp);
        String bucket = determineBucket(controller);
        boolean isLocalCollected = false;
        for (LinkFullyQualifiedName linkName : getLinks(bucketOp)) {
            String scope = linkName.getDataverse().getCanonicalForm();
            String link = linkName.getLink();
            // Preventing multiple aggregation of the local scopes for the same bucket
            if (LINK_LOCAL.equals(link)) {
                // The flag is local to this call, so Local links are merged per runtime; merging
                // across runtimes happens through the aggregation lookup below.
                if (isLocalCollected) {
                    continue;
                }
                isLocalCollected = true;
            }
            // Replace the scope label for "Local" link with a user-friendly scope label.
            boolean isLocal = LINK_LOCAL.equals(link);
            scope = !isLocal ? scope : LABEL_AGGREGATED_LOCAL;
            // Check if this metric entity already exists and aggregate its count. Otherwise, create a new metric entity
            final MetricEntity entity = new MetricEntity(bucket, scope, link);
            // Linear search using equality on bucket, scope and link only.
            final Optional<MetricEntity> exists = aggregations.stream().filter(entity::equals).findFirst();
            if (exists.isPresent()) {
                exists.get().incrementIncomingRecords(getNumOfMutations(controller));
                exists.get().incrementExtraIncomingRecords(getNumExtraMutations(controller));
                exists.get().incrementFailedToParseRecords(getFailedRecordsCount(controller));
            } else {
                entity.incrementIncomingRecords(getNumOfMutations(controller));
                entity.incrementExtraIncomingRecords(getNumExtraMutations(controller));
                entity.incrementFailedToParseRecords(getFailedRecordsCount(controller));
                aggregations.add(entity);
            }
        }
    }

    /**
     * Each of these helpers reaches the connector through the controller's reader. An adapter
     * whose controller or reader has another type throws ClassCastException, which get turns into
     * a 500 response.
     */
    private String determineBucket(FeedRecordDataFlowController<?> controller) {
        return getCouchbaseConnector(controller).getBucketName();
    }

    private long getNumOfMutations(FeedRecordDataFlowController<?> controller) {
        return getCouchbaseConnector(controller).getNumOfMutations();
    }

    private long getNumExtraMutations(FeedRecordDataFlowController<?> controller) {
        return getCouchbaseConnector(controller).getNumExtraMutations();
    }

    private long getFailedRecordsCount(FeedRecordDataFlowController<?> controller) {
        return getCouchbaseConnector(controller).getFailedToParseCount();
    }

    /**
     * The connector supplies every link this runtime ingests for, so one runtime can feed several
     * label sets.
     */
    private List<LinkFullyQualifiedName> getLinks(BucketOperatorNodePushable runtime) {
        return getCouchbaseConnector(getRecordController(runtime)).getLinkNames();
    }

    private CouchbaseConnector getCouchbaseConnector(FeedRecordDataFlowController<?> controller) {
        return (CouchbaseConnector) controller.getReader();
    }

    private FeedRecordDataFlowController<?> getRecordController(BucketOperatorNodePushable runtime) {
        return (FeedRecordDataFlowController<?>) runtime.getAdapter().getController();
    }

    /**
     * Requesting a child with labels(...) creates it at zero if absent, so new label sets start
     * from 0. For example, exported 100 and new total 130 adds 30. Exported 100 and new total 20
     * means the total went down. All three series for that label set are then removed and
     * restarted from zero, and 20 is added.
     */
    private void updateMetricValues() {
        for (MetricEntity entity : aggregations) {
            final String[] ingestionLabels = { entity.getBucket(), entity.getScope(), entity.getLink() };
            final long newIncoming = entity.getIncomingRecords();
            long newExtraIncoming = entity.getExtraIncomingRecords();
            final long newFailedToParse = entity.getFailedToParseRecords();
            double currentIncoming = incomingRecordsMetric.labels(ingestionLabels).get();
            double currentExtraIncoming = extraIncomingRecordsMetric.labels(ingestionLabels).get();
            double currentFailedToParse = failedToParseRecordsMetric.labels(ingestionLabels).get();
            /*
             * If the entity's incoming records are less than the current metric value, the metric values are
             * removed and re-populated with the new values
             */
            if (newIncoming < currentIncoming) {
                incomingRecordsMetric.remove(ingestionLabels);
                extraIncomingRecordsMetric.remove(ingestionLabels);
                failedToParseRecordsMetric.remove(ingestionLabels);
                currentIncoming = 0;
                currentExtraIncoming = 0;
                currentFailedToParse = 0;
            }
            // increase the counters' values to reflect the current state
            final double incomingDelta = Math.abs(newIncoming - currentIncoming);
            final double extraIncomingDelta = Math.abs(newExtraIncoming - currentExtraIncoming);
            final double failedToParseDelta = Math.abs(newFailedToParse - currentFailedToParse);
            incomingRecordsMetric.labels(ingestionLabels).inc(incomingDelta);
            extraIncomingRecordsMetric.labels(ingestionLabels).inc(extraIncomingDelta);
            failedToParseRecordsMetric.labels(ingestionLabels).inc(failedToParseDelta);
        }
    }

    /**
     * The subscription is made lazily on the first GET. The callback casts its argument to a map
     * keyed by bucket name.
     */
    private void subscribeToLocalBucketEvents() {
        if (!subscribedToLocalBucketEvents) {
            // Callbacks run outside the synchronized get and act on the same counters.
            appCtx.getNsServerHelper().subscribeToBuckets(c -> handleLocalClusterBucketEvents((Map<String, IClusterBucket>) c));
            subscribedToLocalBucketEvents = true;
        }
    }

    /**
     * The submitted task names its thread after the link and runs monitorClusterBuckets. Each
     * bucket set it reports is forwarded through handleRemoteClusterBucketEvent. A
     * HyracksDataException is rethrown unchecked, which ends the task and leaves the failure in
     * its Future.
     */
    private void subscribeToRemoteBucketEvents(CbRemoteLinkReference link) {
        remoteMonitors.computeIfAbsent(link,
                k -> appCtx.getServiceContext().getControllerService().getExecutor().submit(() -> {
                    Thread.currentThread()
                            .setName("Remote Link (" + link.getFullyQualifiedName() + ") Events Monitor");
                    try {
                        appCtx.getNsServerHelper().monitorClusterBuckets(link,
                                (buckets) -> handleRemoteClusterBucketEvent(link.getFullyQualifiedName(),
                                        (Set<String>) buckets));
                    } catch (HyracksDataException e) {
                        throw new RuntimeException(e);
                    }
                }));
    }

    /**
     * Only aggregated Local series are checked; remote-link series are untouched. Removal does not
     * touch aggregations, so a bucket still reported by a runtime reappears on the next GET.
     */
    private void handleLocalClusterBucketEvents(Map<String, IClusterBucket> buckets) {
        // remove all stale bucket samples
        final Set<MetricEntity> allMetricLabels = collectMetricEntities();
        for (MetricEntity label : allMetricLabels) {
            // Bucket label of the metric entity
            final String bucket = label.getBucket();
            final String scope = label.getScope();
            final String linkName = label.getLink();
            if (scope.equals(LABEL_AGGREGATED_LOCAL) && linkName.equals(LINK_LOCAL) && !buckets.containsKey(bucket)) {
                // bucket doesn't exist, remove its metric samples
                incomingRecordsMetric.remove(bucket, LABEL_AGGREGATED_LOCAL, LINK_LOCAL);
                extraIncomingRecordsMetric.remove(bucket, LABEL_AGGREGATED_LOCAL, LINK_LOCAL);
                failedToParseRecordsMetric.remove(bucket, LABEL_AGGREGATED_LOCAL, LINK_LOCAL);
            }
        }
    }

    /**
     * Every participant node at VERSION_763 or newer gets the update; older nodes are skipped. A
     * send failure is logged for that node and the loop goes on to the rest.
     */
    private void handleRemoteClusterBucketEvent(LinkFullyQualifiedName link, Set<String> buckets) {
        final ICCMessageBroker broker = (ICCMessageBroker) ccAppCtx.getServiceContext().getMessageBroker();
        final IClusterStateManager csm = ccAppCtx.getClusterStateManager();
        for (String node : csm.getParticipantNodes()) {
            // Older nodes are skipped; the message is sent only where compareNcVersion shows
            // VERSION_763 or newer.
            if (ccAppCtx.compareNcVersion(node, ProductVersion.VERSION_763) >= 0) {
                LOGGER.debug("forwarding remote buckets update for link {} to node {}: {}", link, node, buckets);
                try {
                    broker.sendApplicationMessageToNC(new RemoteClusterBucketsUpdateMessage(link, buckets), node);
                } catch (Exception e) {
                    LOGGER.info("ignoring failure to send buckets update to {}", node, e);
                }
            }
        }
    }

    /**
     * Runs on the receiving node. Series are removed when their scope equals the link's dataverse
     * string form, their link name matches, and their bucket is not in the reported set.
     */
    private void processRemoteClusterBucketEvent(LinkFullyQualifiedName link, Set<String> buckets) {
        // remove all stale bucket samples
        final Set<MetricEntity> allMetricLabels = collectMetricEntities();
        for (MetricEntity label : allMetricLabels) {
            // Bucket label of the metric entity
            final String bucket = label.getBucket();
            final String scope = label.getScope();
            final String linkName = label.getLink();
            if (scope.equals(link.getDataverse().toString()) && linkName.equals(link.getLink())
                    && !buckets.contains(bucket)) {
                // bucket doesn't exist, remove its metric samples
                incomingRecordsMetric.remove(bucket, scope, linkName);
                extraIncomingRecordsMetric.remove(bucket, scope, linkName);
                failedToParseRecordsMetric.remove(bucket, scope, linkName);
            }
        }
    }

    /**
     * Any exported label set with no matching entry in the freshly built aggregations is removed
     * from all three counters. An example is a runtime that has stopped.
     */
    private void removeStaleMetricSamples() {
        // remove all stale entity samples
        final Set<MetricEntity> allMetricLabels = collectMetricEntities();
        for (MetricEntity entity : allMetricLabels) {
            final boolean found = aggregations.stream().anyMatch(entity::equals);
            if (!found) {
                // metric entity doesn't exist, remove its samples
                incomingRecordsMetric.remove(entity.getBucket(), entity.getScope(), entity.getLink());
                extraIncomingRecordsMetric.remove(entity.getBucket(), entity.getScope(), entity.getLink());
                failedToParseRecordsMetric.remove(entity.getBucket(), entity.getScope(), entity.getLink());
            }
        }
    }

    /**
     * Uses label sets read after updateMetricValues. A monitor whose scope and link match no
     * incoming-records sample is cancelled with interruption and dropped from the map.
     */
    private void unsubscribeFromRemoteBucketEvents() {
        final Set<MetricEntity> allMetricLabels = collectMetricEntities();
        final Iterator<Map.Entry<CbRemoteLinkReference, Future<?>>> iter = remoteMonitors.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<CbRemoteLinkReference, Future<?>> entry = iter.next();
            // The key's link pieces are compared against the labels as plain strings.
            final String scope = entry.getKey().getLink().getDataverseName().toString();
            final String link = entry.getKey().getLinkName();
            final boolean found =
                    allMetricLabels.stream().anyMatch(l -> l.getScope().equals(scope) && l.getLink().equals(link));
            if (!found) {
                entry.getValue().cancel(true);
                iter.remove();
            }
        }
    }

    /**
     * Reads only incomingRecordsMetric. The other two counters share its label sets, since every
     * add and remove in this class touches all three together.
     */
    private Set<MetricEntity> collectMetricEntities() {
        final Set<MetricEntity> allMetricLabels = new HashSet<>();
        for (Collector.MetricFamilySamples collector : incomingRecordsMetric.collect()) {
            for (Collector.MetricFamilySamples.Sample sample : collector.samples) {
                String bucket = sample.labelValues.get(0);
                String scope = sample.labelValues.get(1);
                String link = sample.labelValues.get(2);
                // The counter's _total and _created samples carry the same labels, and the set
                // folds them into one entity with zero counts, used only for label matching.
                allMetricLabels.add(new MetricEntity(bucket, scope, link));
            }
        }
        return allMetricLabels;
    }

    /**
     * Identity is bucket, scope and link. The counts are mutable and left out of equals and
     * hashCode, so set and stream matching ignore them.
     */
    private static class MetricEntity {
        private final String bucket;
        private final String scope;
        private final String link;
        private long incomingRecords;
        private long failedToParseRecords;
        private long extraIncomingRecords;

        public MetricEntity(String bucket, String scope, String link) {
            this.bucket = bucket;
            this.scope = scope;
            this.link = link;
        }

        public String getBucket() {
            return bucket;
        }

        public String getScope() {
            return scope;
        }

        public String getLink() {
            return link;
        }

        public long getIncomingRecords() {
            return incomingRecords;
        }

        public long getExtraIncomingRecords() {
            return extraIncomingRecords;
        }

        public long getFailedToParseRecords() {
            return failedToParseRecords;
        }

        /**
         * The counts only grow within one GET, through processBucketOp, and a fresh entity starts
         * at zero.
         */
        private void incrementIncomingRecords(long amount) {
            incomingRecords += amount;
        }

        private void incrementExtraIncomingRecords(long amount) {
            extraIncomingRecords += amount;
        }

        private void incrementFailedToParseRecords(long amount) {
            failedToParseRecords += amount;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (o instanceof MetricEntity other) {
                return bucket.equals(other.getBucket()) && scope.equals(other.getScope())
                        && link.equals(other.getLink());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(bucket, scope, link);
        }
    }

    /**
     * Carries a remote link and the set of buckets that still exist on its cluster, from the node
     * running the monitor to each participant node.
     */
    private static final class RemoteClusterBucketsUpdateMessage implements INcAddressedMessage {
        private static final long serialVersionUID = 0L;

        private final LinkFullyQualifiedName link;
        private final TreeSet<String> buckets;

        private RemoteClusterBucketsUpdateMessage(LinkFullyQualifiedName link, Set<String> buckets) {
            this.link = link;
            // Copied into a TreeSet, so equality and toString do not depend on the caller's set
            // type or order.
            this.buckets = new TreeSet<>(buckets);
        }

        @Override
        public void handle(INcApplicationContext appCtx) {
            // Goes through the static instance, so it acts on the servlet of the node that handles
            // the message.
            instance.processRemoteClusterBucketEvent(link, buckets);
        }

        public LinkFullyQualifiedName link() {
            return link;
        }

        public Set<String> buckets() {
            return buckets;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }
            var that = (RemoteClusterBucketsUpdateMessage) obj;
            return Objects.equals(this.link, that.link) && Objects.equals(this.buckets, that.buckets);
        }

        @Override
        public int hashCode() {
            return Objects.hash(link, buckets);
        }

        @Override
        public String toString() {
            return "RemoteClusterBucketsUpdateMessage{" + "buckets=" + buckets + ", link=" + link + '}';
        }
    }

}
