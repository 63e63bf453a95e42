/*
 * Builds a JSON snapshot of node statistics for a GET request. It first merges per-bucket feed
 * counters from each running BucketOperatorNodePushable, then adds JVM heap, load, thread, GC, I/O
 * and disk figures. Each runtime's stats JSON is split by field into whole-number values and other
 * values, keyed by bucket and field, so that runtimes of the same bucket are combined. Non-numeric
 * fields are reduced first, because that pass pulls the failed-at-parser count out of reader-stats
 * into a per-bucket map that the numeric pass then reads. Any exception during collection turns
 * the response into a 500 carrying the exception text.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.adapter.CouchbaseConnector;
import com.couchbase.analytics.runtime.BucketOperatorNodePushable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NumericNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BinaryOperator;

import org.apache.asterix.active.ActiveManager;
import org.apache.asterix.active.ActiveRuntimeId;
import org.apache.asterix.active.IActiveRuntime;
import org.apache.asterix.common.api.INcApplicationContext;
import org.apache.asterix.external.dataflow.FeedRecordDataFlowController;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hyracks.api.io.IIOManager;
import org.apache.hyracks.control.nc.io.profiling.IIOCounter;
import org.apache.hyracks.control.nc.io.profiling.IOCounterFactory;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.util.JSONUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeStatsApiServlet extends AbstractServlet {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String HEAP_USED = "heap_used";
    private static final String SYSTEM_LOAD_AVERAGE = "system_load_average";
    private static final String THREAD_COUNT = "thread_count";
    private static final String GC_COUNT = "gc_count";
    private static final String GC_TIME = "gc_time";
    private static final String IO_READS = "io_reads";
    private static final String IO_WRITES = "io_writes";
    private static final String DISK_USED = "disk_used";

    /**
     * Counters that are additionally reported under a "_total" suffixed name.
     */
    private static final Set<String> COUNTERS_AS_GAUGES =
            new HashSet<>(Arrays.asList("incoming-records-count", "failed-at-parser-records-count"));

    /**
     * Source of the active runtimes whose stats are merged; it is taken from the application
     * context and cast to ActiveManager.
     */
    private final ActiveManager activeManager;
    private final MemoryMXBean memoryMXBean;
    private final List<GarbageCollectorMXBean> gcMXBeans;
    private final ThreadMXBean threadMXBean;
    private final OperatingSystemMXBean osMXBean;
    /**
     * Read and write counts from this counter are reported only when they are non-negative.
     */
    private final IIOCounter ioCounter;
    private final IIOManager ioManager;

    public NodeStatsApiServlet(ConcurrentMap<String, Object> ctx, INcApplicationContext appCtx, String... paths) {
        super(ctx, paths);
        this.activeManager = (ActiveManager) appCtx.getActiveManager();
        memoryMXBean = ManagementFactory.getMemoryMXBean();
        gcMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        threadMXBean = ManagementFactory.getThreadMXBean();
        osMXBean = ManagementFactory.getOperatingSystemMXBean();
        ioCounter = IOCounterFactory.INSTANCE.getIOCounter();
        ioManager = appCtx.getIoManager();
    }

    /**
     * Declared synchronized, so concurrent stats requests on this servlet run one at a time; all
     * aggregation maps are local to each call.
     */
    @Override
    protected synchronized void get(IServletRequest request, IServletResponse response) throws Exception {
        ObjectNode resNode = OBJECT_MAPPER.createObjectNode();
        PrintWriter responseWriter = response.writer();
        // key: bucket name and field name to aggregate
        // value: a List of Longs, one per runtime
        Map<Pair<String, String>, List<Long>> bucketStats = new HashMap<>();
        // Same keying as bucketStats, but holds fields whose value cannot be read as a long, such
        // as the reader-stats object; these need a field-specific merge.
        Map<Pair<String, String>, List<JsonNode>> nonLongBucketStats = new HashMap<>();
        try {
            for (ActiveRuntimeId runtimeId : activeManager.getRuntimeIds()) {
                IActiveRuntime runtime = activeManager.getRuntime(runtimeId);
                // Only bucket runtimes are reported; every other kind of active runtime is
                // skipped.
                if (!(runtime instanceof BucketOperatorNodePushable)) {
                    continue;
                }
                String bucketName = determineBucket(runtime);
                // getStats() must return JSON object text; its top-level fields are walked one by
                // one, and text that fails to parse throws into the outer catch.
                JsonNode statsNode = OBJECT_MAPPER.readTree(runtime.getStats());
                Iterator<String> fieldNameIter = statsNode.fieldNames();
                while (fieldNameIter.hasNext()) {
                    String fieldName = fieldNameIter.next();
                    JsonNode fieldValue = statsNode.get(fieldName);
                    // canConvertToLong is true only for numeric nodes whose value fits a long, so
                    // such numbers go to bucketStats while objects, strings and out-of-range
                    // numbers go to nonLongBucketStats.
                    if (fieldValue.canConvertToLong()) {
                        long fieldValueAsLong = fieldValue.asLong();
                        bucketStats.computeIfAbsent(Pair.of(bucketName, fieldName), p -> new ArrayList<>())
                                .add(fieldValueAsLong);
                    } else {
                        nonLongBucketStats.computeIfAbsent(Pair.of(bucketName, fieldName), p -> new ArrayList<>())
                                .add(fieldValue);
                    }
                }
            }

            // Filled by the non-numeric pass below and read when failed-at-parser-records-count is
            // aggregated, so that pass must run before the bucketStats pass.
            Map<String, Long> failedRecordCounts = new HashMap<>();
            nonLongBucketStats.forEach((key, value) -> {
                String bucketName = key.getLeft();
                String fieldName = key.getRight();
                // aggregate the collected field values
                BinaryOperator<JsonNode> aggregator = getNonNumericFieldAggregator(fieldName);
                // reduce the values pairwise with the aggregator
                JsonNode fieldValue = value.stream().reduce(aggregator).get();
                // Each list holds at least one element because it is created on first add, so the
                // reduction is never empty. The merged value is cast to an object, and its failed
                // count is removed and stored per bucket.
                fieldValue = extractFailedRecordsAndReturn(key, (ObjectNode) fieldValue, failedRecordCounts);
                // note that this could be empty for e.g. reader stats even after failed-records is extracted
                if (fieldValue != null) {
                    // add the field into the output Node
                    String fullFieldName = bucketName + ":all:" + fieldName.replace('-', '_');
                    // For bucket travel and field reader-stats, the key becomes
                    // travel:all:reader_stats.
                    resNode.set(fullFieldName, fieldValue);
                }
            });

            bucketStats.forEach((key, value) -> {
                String bucketName = key.getLeft();
                String fieldName = key.getRight();
                // aggregate the collected field values
                long fieldValue = getFieldAggregatedValue(bucketName, fieldName, value, failedRecordCounts);
                // add the field into the output Node
                String fullFieldName = bucketName + ":all:" + fieldName.replace('-', '_');
                // For bucket travel, incoming-records-count becomes
                // travel:all:incoming_records_count. Because that field is in COUNTERS_AS_GAUGES,
                // it is also written as travel:all:incoming_records_count_total with the same
                // value.
                setStatistic(resNode, fullFieldName, fieldValue);
                if (COUNTERS_AS_GAUGES.contains(fieldName)) {
                    setStatistic(resNode, fullFieldName + "_total", fieldValue);
                }
            });

            MemoryUsage heapUsage = memoryMXBean.getHeapMemoryUsage();
            setStatistic(resNode, HEAP_USED, heapUsage.getUsed());

            double loadAverage = osMXBean.getSystemLoadAverage();
            // getSystemLoadAverage returns a negative value when the platform cannot provide it,
            // and in that case the field is omitted.
            if (loadAverage >= 0) {
                setStatistic(resNode, SYSTEM_LOAD_AVERAGE, loadAverage);
            }

            setStatistic(resNode, THREAD_COUNT, threadMXBean.getThreadCount());

            // Summed over every collector bean the JVM reports; gc_time is the summed collection
            // time in milliseconds.
            setStatistic(resNode, GC_COUNT, gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum());

            setStatistic(resNode, GC_TIME, gcMXBeans.stream().mapToLong(GarbageCollectorMXBean::getCollectionTime).sum());

            long reads = ioCounter.getReads();
            // A negative read or write count is treated as unavailable, and the field is left out.
            if (reads >= 0) {
                setStatistic(resNode, IO_READS, reads);
            }

            long writes = ioCounter.getWrites();
            if (writes >= 0) {
                setStatistic(resNode, IO_WRITES, writes);
            }
            setStatistic(resNode, DISK_USED, ioManager.getTotalDiskUsage());
            // The status is set only after every statistic has been computed, so a failure part
            // way takes the 500 branch instead.
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(responseWriter, resNode);
        } catch (Exception e) { // NOSONAR -- log all exceptions
            // Any failure ends here, including a bad cast in determineBucket or an unknown field.
            // The partial node is discarded, the status becomes 500 and the body is the
            // exception's toString.
            LOGGER.log(Level.INFO, "exception thrown for " + request, e);
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            responseWriter.write(e.toString());
        }
        // Runs on both the success and the failure path, so whatever was written is sent.
        responseWriter.flush();
    }

    /**
     * Only two numeric fields are known. incoming-records-count is summed over all runtimes of the
     * bucket, so [10, 25, 7] gives 42. failed-at-parser-records-count ignores its own list and
     * takes the bucket total extracted from the merged reader-stats. Any other field throws, which
     * get reports as a 500.
     */
    private long getFieldAggregatedValue(String bucketName, String fieldName, List<Long> value,
            Map<String, Long> failedRecordCounts) {
        switch(fieldName) {
            case "incoming-records-count":
                return value.stream().reduce(0L, Long::sum);
            case "failed-at-parser-records-count":
                return failedRecordCounts.get(bucketName);
            default:
                throw new IllegalStateException("Don't know how to aggregate field: " + fieldName);
        }
    }

    /**
     * Removes failed-at-parser-records-count from the merged object in place, records it under the
     * bucket, and returns the rest. It returns null when nothing remains, so the caller skips the
     * field.
     */
    private JsonNode extractFailedRecordsAndReturn(Pair<String, String> bucketAndField, ObjectNode fieldValue,
            Map<String, Long> failedRecordCounts) {
        String bucketName = bucketAndField.getLeft();
        long failedCount = fieldValue.remove("failed-at-parser-records-count").asLong();
        failedRecordCounts.put(bucketName, failedCount);
        return fieldValue.size() != 0 ? fieldValue : null;
    }

    /**
     * Returns the merge rule for a non-numeric field; only reader-stats has one, and any other
     * name throws.
     */
    private BinaryOperator<JsonNode> getNonNumericFieldAggregator(String fieldName) {
        switch (fieldName) {
            case "reader-stats":
                return new BinaryOperator<JsonNode>() {
                    @Override
                    public JsonNode apply(JsonNode first, JsonNode second) {
                        // Merges second into first in place and returns first, so the stream
                        // reduce accumulates into the first runtime's node. The remaining maps are
                        // combined key by key: first {a:3} and second {a:2,b:1} give {a:5,b:1},
                        // and when first has no remaining map it takes second's.
                        ObjectNode firstAsObject = (ObjectNode) first;
                        ObjectNode firstRemaining = (ObjectNode) first.get("remaining");
                        ObjectNode secondRemaining = (ObjectNode) second.get("remaining");
                        if (secondRemaining != null) {
                            if (firstRemaining != null) {
                                for (Iterator<Map.Entry<String, JsonNode>> fields = secondRemaining.fields();
                                     fields.hasNext();) {
                                    Map.Entry<String, JsonNode> next = fields.next();
                                    JsonNode otherValue = firstRemaining.get(next.getKey());
                                    if (otherValue == null) {
                                        firstRemaining.set(next.getKey(), next.getValue());
                                    } else {
                                        firstRemaining.put(next.getKey(), next.getValue().asLong() + otherValue.asLong());
                                    }
                                }
                            } else {
                                ((ObjectNode) first).set("remaining", secondRemaining);
                            }
                        }
                        JsonNode firstFailedCount = first.get("failed-at-parser-records-count");
                        JsonNode secondFailedCount = second.get("failed-at-parser-records-count");
                        // The failed counts of both nodes are added, so 4 and 1 give 5.
                        firstAsObject.put("failed-at-parser-records-count", firstFailedCount.asLong() + secondFailedCount.asLong());
                        return first;
                    }
                };
            default:
                throw new IllegalStateException("Don't know how to aggregate field: " + fieldName);
        }
    }

    /**
     * Each overload wraps the value in a numeric node made by resNode and sets it, replacing any
     * field with the same name.
     */
    private void setStatistic(ObjectNode resNode, String fieldName, long fieldValue) {
        setStatistic(resNode, resNode.numberNode(fieldValue), fieldName);
    }

    private void setStatistic(ObjectNode resNode, String fieldName, double fieldValue) {
        setStatistic(resNode, resNode.numberNode(fieldValue), fieldName);
    }

    private void setStatistic(ObjectNode resNode, NumericNode fieldValue, String fullFieldName) {
        resNode.set(fullFieldName, fieldValue);
    }

    /**
     * Reaches the bucket name through adapter, controller and reader casts; a runtime built on
     * other classes throws ClassCastException here.
     */
    private String determineBucket(IActiveRuntime runtime) {
        return ((CouchbaseConnector) ((FeedRecordDataFlowController) ((BucketOperatorNodePushable) runtime).getAdapter()
                .getController()).getReader()).getBucketName();
    }
}
