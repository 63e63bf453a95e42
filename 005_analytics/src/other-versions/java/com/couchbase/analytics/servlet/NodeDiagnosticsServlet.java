/*
 * Serves a per-node diagnostics snapshot as one JSON object on GET. getResultJson submits the
 * slower collectors (thread dump, config, node stats, lock dumps and, when an embedded CC context
 * exists, cluster state, links and ingestion stats) as tasks on the executor from the servlet
 * context. While they run, it fills in cheap fields on the request thread. It then hands the
 * futures to DiagnosticsApiServlet.resolveFutures, merges the outputs into the top level and lists
 * failures under "errors". Runtime, network, storage and buffer-pool data are added inline
 * afterwards. An executor rejection becomes a 503 and any other failure a 500.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.BufferCacheLockDump;
import com.couchbase.analytics.bootstrap.MetadataLockDump;
import com.couchbase.analytics.config.OptionClassificationUtil;
import com.couchbase.analytics.control.AnalyticsDriver;
import com.couchbase.analytics.messaging.ShadowingStatsRequest;
import com.couchbase.analytics.messaging.ShadowingStatsResponse;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.util.LinkUtils;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.asterix.api.http.server.DiagnosticsApiServlet;
import org.apache.asterix.api.http.server.NodeControllerDetailsHelper;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.asterix.common.exceptions.ErrorCode;
import org.apache.asterix.common.exceptions.RuntimeDataException;
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.storage.ResourceStorageStats;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.asterix.utils.RedactionUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.api.exceptions.HyracksDataException;
import org.apache.hyracks.control.common.NodeControllerData;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.control.nc.application.NCServiceContext;
import org.apache.hyracks.control.nc.net.NetworkManager;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.PidHelper;
import org.apache.hyracks.util.StringUtil;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only handles fixed at construction, so one instance can serve requests without per-request
 * setup.
 */
public class NodeDiagnosticsServlet extends AnalyticsServlet {

    private static final Logger LOGGER = LogManager.getLogger();

    private final String nodeId;
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private final OperatingSystemMXBean osMXBean;
    private final RuntimeMXBean runtimeMXBean;
    private final NodeControllerData ncData;
    private final ExecutorService executor;
    private final List<BufferPoolMXBean> bufPools;

    public NodeDiagnosticsServlet(ConcurrentMap<String, Object> ctx, AnalyticsNcApplicationContext appCtx,
            String... paths) {
        super(ctx, paths);
        this.nodeId = appCtx.getServiceContext().getNodeId();
        this.cbasAppCtx = appCtx;
        this.osMXBean = ManagementFactory.getOperatingSystemMXBean();
        this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        this.ncData = ((NodeControllerService) appCtx.getServiceContext().getControllerService())
                .getNodeControllerData();
        // The executor is not created here but read from the servlet context map under this key,
        // so every diagnostics task below runs on that pool.
        this.executor = (ExecutorService) ctx.get("org.apache.asterix.EXECUTOR_SERVICE");
        // The buffer-pool beans are looked up once; their counters are read fresh on each request.
        this.bufPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        try {
            // The whole result is built before the status is set, so a failure part-way produces
            // an error response rather than a partial body.
            final ObjectNode result = getResultJson();
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), result);
        } catch (RejectedExecutionException e) {
            LOGGER.info("RejectedExecutionException while servicing request; returning 503", e);
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE,
                    new RuntimeDataException(ErrorCode.REJECT_BAD_CLUSTER_STATE, e));
        } catch (Exception e) {
            LOGGER.warn("exception while servicing request; returning 500", e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, HyracksDataException.create(e));
        }
    }

    private ObjectNode getResultJson() throws IOException, InterruptedException {
        final ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // Each key here becomes a top-level field name in the response once the futures are
        // resolved.
        Map<String, Future<JsonNode>> diagFutures = new HashMap<>();
        diagFutures.put("threaddump", executor.submit(() -> fixupKeys(ThreadDumpUtil.takeDumpJSON())));
        diagFutures.put("config",
                executor.submit(
                        () -> populateConfig(OBJECT_MAPPER.createObjectNode(), cbasAppCtx.getServiceContext().getAppConfig(), Section.COMMON, Section.NC)));
        diagFutures.put("stats", executor.submit(() -> fixupKeys(processNodeStats(ncData))));
        // Without this context the cc, metadata, ingestionStatus and metadata-lock parts are all
        // skipped.
        final AnalyticsCcApplicationContext ccAppCtx = cbasAppCtx.getEmbeddedCcApplicationContext();
        if (ccAppCtx != null) {
            diagFutures.put("cc", executor.submit(() -> {
                ObjectNode cluster = OBJECT_MAPPER.createObjectNode();
                populateConfig(cluster.putObject("config"), ccAppCtx.getServiceContext().getAppConfig(), Section.CC);
                final IClusterStateManager csm = ccAppCtx.getClusterStateManager();
                // Partitions and state are read while holding the manager's monitor, so both come
                // from the same locked read.
                synchronized (csm) {
                    cluster.putPOJO("partitions", csm.getClusterPartitons());
                    cluster.put("state", csm.getState().name());
                }
                // A failure to list links only drops the "links" field; the rest of the cc section
                // is still returned.
                try {
                    cluster.set("links",
                            LinkUtils.queryLinks(ccAppCtx, null, null, null, LinkUtils.ApiVersion.LATEST));
                } catch (Exception e) {
                    LOGGER.warn("ignoring exception obtaining links for diagnostics", e);
                }
                return cluster;
            }));
            // Metadata is fetched on the request thread while the submitted tasks run, and
            // putMetadata never throws.
            putMetadata(ccAppCtx, result);
            diagFutures.put("ingestionStatus", executor.submit((Callable<JsonNode>) this::getIngestionStatus));
        }

        // Null marks "no CC here" so the locks task below knows to skip the metadata dump.
        Future<Optional<JsonNode>> mdLocks;
        if (ccAppCtx != null) {
            mdLocks = executor.submit(MetadataLockDump::dumpActiveLocks);
        } else {
            mdLocks = null;
        }
        Future<Optional<JsonNode>> bcLocks = executor.submit(BufferCacheLockDump::dumpBufferCacheLocks);
        Future<Optional<JsonNode>> vbcLocks =
                executor.submit(BufferCacheLockDump::dumpVirtualBufferCacheLocks);
        // Combines the three lock dumps by blocking on each future; an empty Optional leaves its
        // key out, so "locks" may be an empty object.
        diagFutures.put("locks", executor.submit(() -> {
            ObjectNode locksNode = OBJECT_MAPPER.createObjectNode();
            bcLocks.get().ifPresent(r -> locksNode.set("bufferCache", r));
            vbcLocks.get().ifPresent(r -> locksNode.set("virtualBufferCache", r));
            if (mdLocks != null) {
                mdLocks.get().ifPresent(r -> locksNode.set("metadata", r));
            }
            return locksNode;
        }));

        // Uses Date.toString, so the format follows the JVM default locale and time zone.
        result.put("date", String.valueOf(new Date()));
        result.put("nodeId", nodeId);
        result.put("nodeName", cbasAppCtx.getNcProperties().getNodeName());
        List<IKvEntry> metaKvDump = cbasAppCtx.getNsServerHelper().getMetaKvService().listAllChildren("/cbas/");
        if (!metaKvDump.isEmpty()) {
            ObjectNode metakv = result.putObject("metakv");
            for (IKvEntry e : metaKvDump) {
                // The anchored regex strips the prefix only at the start, e.g. "/cbas/config/x"
                // becomes the key "config/x".
                String key = e.getPath().replaceFirst("^/cbas/", "");
                metakv.set(key, extractMetaKvValue(e));
            }
        }

        HashMap<String, JsonNode> diagOutput = new HashMap<>();
        HashMap<String, JsonNode> errors = new HashMap<>();
        DiagnosticsApiServlet.resolveFutures(diagFutures, diagOutput, errors);
        // setAll replaces any field of the same name already present, so a future's output wins
        // over an earlier inline value.
        result.setAll(diagOutput);
        if (!errors.isEmpty()) {
            // The "errors" field appears only when at least one future failed.
            result.putPOJO("errors", errors);
        }
        final ObjectNode runtime = OBJECT_MAPPER.createObjectNode();
        runtime.put("numProcessors", osMXBean.getAvailableProcessors());
        runtime.putPOJO("inputArguments", runtimeMXBean.getInputArguments());
        runtime.putPOJO("systemProperties", fixupSystemProperties());
        runtime.put("pid", PidHelper.getPid());
        runtime.put("bootDate", String.valueOf(new Date(runtimeMXBean.getStartTime())));
        runtime.put("uptimeMillis", runtimeMXBean.getUptime());
        result.set("runtime", runtime);
        // Network and storage data are collected after all futures are resolved, on the request
        // thread.
        JsonNode netDiagnostics = getNetDiagnostics();
        result.set("networkDiagnostics", netDiagnostics);

        JsonNode storageStats = getStorageStats();
        result.set("storageStats", storageStats);

        ArrayNode memoryBuffers = OBJECT_MAPPER.createArrayNode();
        // One entry per platform buffer pool, with its buffer count, bytes used and total
        // capacity.
        for (BufferPoolMXBean bufPool : bufPools) {
            ObjectNode pool = OBJECT_MAPPER.createObjectNode();
            pool.put("name", bufPool.getName());
            pool.put("count", bufPool.getCount());
            pool.put("used", bufPool.getMemoryUsed());
            pool.put("capacity", bufPool.getTotalCapacity());
            memoryBuffers.add(pool);
        }
        result.set("memoryBufferPools", memoryBuffers);
        return result;
    }

    /**
     * Catches Throwable, including errors such as OutOfMemoryError, so a failed metadata fetch
     * just omits "metadata" instead of failing the whole response.
     */
    private void putMetadata(AnalyticsCcApplicationContext ccAppCtx, ObjectNode result) {
        try {
            JsonNode metadataJson = MetadataDumpUtil.fetchMetadata(ccAppCtx);
            result.set("metadata", metadataJson);
        } catch (Throwable th) { // NOSONAR handle OOMs
            LOGGER.warn("encountered exception while fetching metadata", th);
        }
    }

    /**
     * Sensitive entries are replaced with the redaction constant before their value is read. Other
     * values are parsed as JSON, and malformed JSON falls back to UTF-8 text; other IOExceptions
     * propagate.
     */
    private JsonNode extractMetaKvValue(IKvEntry e) throws IOException {
        if (e.isSensitive()) {
            return RedactionUtil.REDACTED_SENSITIVE_ENTRY_VALUE;
        }
        try {
            return OBJECT_MAPPER.readTree(e.getValue());
        } catch (JsonParseException ex) {
            LOGGER.debug("failed to parse metakv entry {} as json; returning as text", e.getPath());
            return new TextNode(new String(e.getValue(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Asks for shadowing stats with a 55-second limit. A reported failure is thrown, as-is if it
     * is an Exception and wrapped otherwise, so the future fails and the failure lands under
     * "errors".
     */
    private JsonNode getIngestionStatus() throws Exception {
        final INCServiceContext serviceCtx = cbasAppCtx.getServiceContext();
        ShadowingStatsResponse response = AggregatedStatsUtil.getShadowingStats(serviceCtx,
                (INCMessageBroker) serviceCtx.getMessageBroker(), ShadowingStatsRequest.Version.LATEST, 55, TimeUnit.SECONDS);
        if (response.getFailure() != null) {
            throw (response.getFailure() instanceof Exception) ? (Exception) response.getFailure()
                    : new Exception(response.getFailure());
        }
        return OBJECT_MAPPER.readTree(response.getShadowingStatsJson());
    }

    private ObjectNode processNodeStats(NodeControllerData ncs) {
        return NodeControllerDetailsHelper.processNodeDetailsJSON(ncs.toDetailedJSON(true, false), OBJECT_MAPPER);
    }

    private Map<String, Object> fixupSystemProperties() {
        // The copy is typed Object so that string values can be replaced with arrays without
        // touching the runtime's own map.
        Map<String, Object> props = new HashMap<>(runtimeMXBean.getSystemProperties());
        fixupPath(props, "java.class.path");
        fixupPath(props, "sun.boot.library.path");
        fixupPath(props, "sun.boot.class.path");
        fixupPath(props, "java.endorsed.dirs");
        fixupPath(props, "java.library.path");
        fixupPath(props, "java.ext.dirs");
        // Replaces "sun.java.command" with an array rebuilt from the driver class and its
        // arguments.
        generateSunJavaCommand(props);
        return props;
    }

    private void generateSunJavaCommand(Map<String, Object> props) {
        // The result is the driver class name followed by the configured driver args, in order.
        List<String> commandLine = new ArrayList<>();
        commandLine.add(AnalyticsDriver.class.getName());
        commandLine.addAll(Arrays.asList(cbasAppCtx.getNcProperties().getDriverArgs()));
        props.put("sun.java.command", commandLine.toArray(new String[0]));
    }

    private void fixupPath(Map<String, Object> props, String pathProperty) {
        fixupArray(props, pathProperty, File.pathSeparatorChar);
    }

    private void fixupArray(Map<String, Object> props, String pathProperty, char delimiter) {
        // computeIfPresent leaves missing properties absent. StringUtils.split drops empty tokens,
        // so with ':' the value "a::b" becomes ["a","b"].
        props.computeIfPresent(pathProperty, (k, v) -> StringUtils.split((String) v, delimiter));
    }

    /**
     * Writes each option that passes the cbas selector, section by section, into configNode under
     * its camelCase name, and returns the same node for chaining.
     */
    private ObjectNode populateConfig(ObjectNode configNode, IApplicationConfig appConfig, Section... sections) {
        Predicate<IOption> selector = OptionClassificationUtil.getCbasConfigSelector();
        for (Section section : sections) {
            appConfig.getOptions(section).stream().filter(selector).forEach(
                    o -> o.type().serializeJSONField(o.camelCase(), appConfig.get(o), configNode));
        }
        return configNode;
    }

    private ObjectNode fixupKeys(ObjectNode json) {
        // Field names are copied out first because renaming fields while iterating fieldNames
        // would modify the object under the iterator.
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = json.fieldNames();
        while (iter.hasNext()) {
            keys.add(iter.next());
        }
        for (String key : keys) {
            String newKey = StringUtil.toCamelCase(key);
            if (!newKey.equals(key)) {
                // A renamed field moves to the end of the object's field order. If the camelCase
                // name already exists, the old value there is replaced.
                json.set(newKey, json.remove(key));
            }
        }
        return json;
    }

    /**
     * Walks from the service context to the network manager to return the mux-demux state JSON.
     */
    private JsonNode getNetDiagnostics() {
        NCServiceContext serviceContext = (NCServiceContext) cbasAppCtx.getServiceContext();
        NodeControllerService controllerService = (NodeControllerService) serviceContext.getControllerService();
        NetworkManager networkManager = controllerService.getNetworkManager();
        return networkManager.getMuxDemux().getState();
    }

    private JsonNode getStorageStats() {
        PersistentLocalResourceRepository localResourceRepository =
                (PersistentLocalResourceRepository) cbasAppCtx.getLocalResourceRepository();
        ArrayNode statsJson = OBJECT_MAPPER.createArrayNode();
        // Failures are logged and yield an empty (or partly filled) array rather than failing the
        // whole response.
        try {
            List<ResourceStorageStats> storageStats = localResourceRepository.getStorageStats();
            storageStats.stream().map(ResourceStorageStats::asJson).forEach(statsJson::add);
        } catch (Exception e) {
            LOGGER.warn("failed to get storage stats", e);
        }
        return statsJson;
    }
}
