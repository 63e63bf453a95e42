/*
 * Answers an HTTP GET with one JSON diagnostics report for this analytics node. getResultJson
 * hands the slower sections to the shared executor: thread dump, node config and node stats, plus
 * cluster config, state, links and ingestion status when an embedded cluster controller context
 * exists. While those run, it adds the date, identifiers and metakv entries inline, then folds the
 * resolved futures into the result, with failures under "errors". Runtime, system properties,
 * network, storage and buffer-pool data are then read on the request thread. A rejected submission
 * yields 503 and any other exception yields 500 with its text.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.MetadataLockDump;
import com.couchbase.analytics.control.AnalyticsDriver;
import com.couchbase.analytics.messaging.ShadowingStatsRequest;
import com.couchbase.analytics.messaging.ShadowingStatsResponse;
import com.couchbase.analytics.metakv.IKvEntry;
import com.couchbase.analytics.util.LinkUtils;
import com.couchbase.analytics.util.RedactionUtil;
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
import org.apache.asterix.common.messaging.api.INCMessageBroker;
import org.apache.asterix.common.storage.ResourceStorageStats;
import org.apache.asterix.transaction.management.resource.PersistentLocalResourceRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.application.INCServiceContext;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.NodeControllerData;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.control.nc.application.NCServiceContext;
import org.apache.hyracks.control.nc.net.NetworkManager;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.PidHelper;
import org.apache.hyracks.util.StringUtil;
import org.apache.hyracks.util.ThreadDumpUtil;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeDiagnosticsServlet extends AbstractServlet {

    private static final Logger LOGGER = LogManager.getLogger();
    private final String nodeId;
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private final OperatingSystemMXBean osMXBean;
    private final RuntimeMXBean runtimeMXBean;
    private final NodeControllerData ncData;
    /**
     * Taken from the servlet context at construction and shared with other users of that context,
     * so a saturated or shut-down executor surfaces as RejectedExecutionException in get.
     */
    private final ExecutorService executor;
    /**
     * Looked up once at construction; each request reads fresh counters from these beans.
     */
    private final List<BufferPoolMXBean> bufPools;

    public NodeDiagnosticsServlet(ConcurrentMap<String, Object> ctx, AnalyticsNcApplicationContext cbasAppCtx,
            String... paths) {
        super(ctx, paths);
        this.nodeId = cbasAppCtx.getServiceContext().getNodeId();
        this.cbasAppCtx = cbasAppCtx;
        this.osMXBean = ManagementFactory.getOperatingSystemMXBean();
        this.runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // Assumes the controller service is a NodeControllerService; any other type makes
        // construction fail with ClassCastException.
        this.ncData = ((NodeControllerService) cbasAppCtx.getServiceContext().getControllerService())
                .getNodeControllerData();
        this.executor = (ExecutorService) ctx.get("org.apache.asterix.EXECUTOR_SERVICE");
        this.bufPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    }

    @Override
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        try {
            // The whole report is built before the status is set, so an exception during
            // collection still leaves the response free for sendError.
            ObjectNode result = getResultJson();
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), result);
        } catch (RejectedExecutionException e) {
            // executor rejected the submitted diagnostics work
            LOGGER.info("RejectedExecutionException while servicing request; returning 503", e);
            // No body text is sent with the 503, unlike the 500 branch below.
            sendError(response, HttpResponseStatus.SERVICE_UNAVAILABLE, (String) null);
        } catch (Exception e) {
            LOGGER.warn("exception while servicing request; returning 500", e);
            sendError(response, HttpResponseStatus.INTERNAL_SERVER_ERROR, e.toString());
        }
    }

    private ObjectNode getResultJson() throws IOException, InterruptedException {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        Map<String, Future<JsonNode>> diagFutures = new HashMap<>();
        // Each map key becomes a top-level field of the result after resolution, so these names
        // are the report's section names.
        diagFutures.put("threaddump", executor.submit(() -> fixupKeys(ThreadDumpUtil.takeDumpJSON())));
        diagFutures.put("config", executor
                .submit(() -> populateConfig(OBJECT_MAPPER.createObjectNode(),
                        cbasAppCtx.getServiceContext().getAppConfig(), Section.COMMON, Section.NC)));
        diagFutures.put("stats", executor.submit(() -> fixupKeys(processNodeStats(ncData))));
        AnalyticsCcApplicationContext ccAppCtx = cbasAppCtx.getEmbeddedCcApplicationContext();
        if (ccAppCtx != null) {
            diagFutures.put("cc", executor.submit(() -> {
                ObjectNode cluster = OBJECT_MAPPER.createObjectNode();
                populateConfig(cluster.putObject("config"), ccAppCtx.getServiceContext().getAppConfig(), Section.CC);
                IClusterStateManager csm = ccAppCtx.getClusterStateManager();
                // Partitions and state are read under the manager's monitor so they form one
                // consistent snapshot against code that locks the same manager.
                synchronized (csm) {
                    cluster.putPOJO("partitions", csm.getClusterPartitons());
                    cluster.put("state", csm.getState().name());
                }
                // A link lookup failure is only logged, so the "cc" section is still returned
                // without a "links" field.
                try {
                    cluster.set("links", LinkUtils.queryLinks(ccAppCtx, null, null, null));
                } catch (Exception e) {
                    LOGGER.warn("ignoring exception obtaining links for diagnostics", e);
                }
                return cluster;
            }));
            // Runs synchronously, and only with an embedded cluster controller; an empty Optional
            // leaves "metadataLocks" out entirely.
            MetadataLockDump.dumpActiveLocks().ifPresent(node -> result.set("metadataLocks", node));
            // The cast selects the Callable overload of submit so the future is a Future<JsonNode>
            // that fits the map.
            diagFutures.put("ingestionStatus", executor.submit((Callable<JsonNode>) this::getIngestionStatus));
        }
        result.put("date", String.valueOf(new Date()));
        result.put("nodeId", nodeId);
        result.put("nodeName", cbasAppCtx.getNcProperties().getNodeName());
        // Runs on the request thread while the submitted tasks proceed in parallel.
        List<IKvEntry> metaKvDump = cbasAppCtx.getNsServerHelper().getMetaKvService().listAllChildren("/cbas/");
        if (!metaKvDump.isEmpty()) {
            ObjectNode metakv = result.putObject("metakv");
            for (IKvEntry e : metaKvDump) {
                // The anchored pattern strips only a leading prefix, e.g. "/cbas/a/b" becomes the
                // key "a/b", so nested paths stay flat keys with slashes.
                String key = e.getPath().replaceFirst("^/cbas/", "");
                metakv.set(key, extractMetaKvValue(e));
            }
        }
        HashMap<String, JsonNode> diagOutput = new HashMap<>();
        HashMap<String, JsonNode> errors = new HashMap<>();
        // Successful outputs land in diagOutput and failures in errors, both keyed like
        // diagFutures.
        DiagnosticsApiServlet.resolveFutures(diagFutures, diagOutput, errors);
        // The future keys do not overlap the fields set earlier, so setAll only adds sections
        // here.
        result.setAll(diagOutput);
        if (!errors.isEmpty()) {
            result.putPOJO("errors", errors);
        }
        // Gathered after the futures resolve, so a slow task delays these sections as well.
        ObjectNode runtime = OBJECT_MAPPER.createObjectNode();
        runtime.put("numProcessors", osMXBean.getAvailableProcessors());
        runtime.putPOJO("inputArguments", runtimeMXBean.getInputArguments());
        runtime.putPOJO("systemProperties", fixupSystemProperties());
        runtime.put("pid", PidHelper.getPid());
        runtime.put("bootDate", String.valueOf(new Date(runtimeMXBean.getStartTime())));
        runtime.put("uptimeMillis", runtimeMXBean.getUptime());
        result.set("runtime", runtime);
        JsonNode netDiagnostics = getNetDiagnostics();
        result.set("networkDiagnostics", netDiagnostics);
        JsonNode storageStats = getStorageStats();
        result.set("storageStats", storageStats);
        // One entry per platform buffer pool, with its buffer count and memory figures as the bean
        // reports them.
        ArrayNode memoryBuffers = OBJECT_MAPPER.createArrayNode();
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
     * Sensitive entries are replaced before their value is ever read or parsed; other values are
     * parsed as JSON, falling back to UTF-8 text.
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
     * Fetches aggregated ingestion stats through the message broker and gives up after 55 seconds;
     * any failure is thrown so the future records it under "errors".
     */
    private JsonNode getIngestionStatus() throws Exception {
        INCServiceContext serviceCtx = cbasAppCtx.getServiceContext();
        ShadowingStatsResponse response = AggregatedStatsUtil.getShadowingStats(serviceCtx,
                (INCMessageBroker) serviceCtx.getMessageBroker(), ShadowingStatsRequest.Version.LATEST, 55L,
                TimeUnit.SECONDS);
        if (response.getFailure() != null) {
            // throw preserving exception type if possible
            throw response.getFailure() instanceof Exception ? (Exception) response.getFailure()
                    : new Exception(response.getFailure());
        }
        return OBJECT_MAPPER.readTree(response.getShadowingStatsJson());
    }

    private ObjectNode processNodeStats(NodeControllerData ncs) {
        return NodeControllerDetailsHelper.processNodeDetailsJSON(ncs.toDetailedJSON(true, false), OBJECT_MAPPER);
    }

    /**
     * Copies the bean's properties into a mutable map, so the rewrites below do not touch the
     * bean's map.
     */
    private Map<String, Object> fixupSystemProperties() {
        // Path-like properties become string arrays, e.g. "a.jar:b.jar" on Unix becomes ["a.jar",
        // "b.jar"]; properties absent on this JVM are skipped.
        Map<String, Object> props = new HashMap<>(runtimeMXBean.getSystemProperties());
        fixupPath(props, "java.class.path");
        fixupPath(props, "sun.boot.library.path");
        fixupPath(props, "sun.boot.class.path");
        fixupPath(props, "java.endorsed.dirs");
        fixupPath(props, "java.library.path");
        fixupPath(props, "java.ext.dirs");
        generateSunJavaCommand(props);
        return props;
    }

    /**
     * Replaces "sun.java.command" with an array of the driver class name followed by the
     * configured driver args, overwriting any value the JVM reported.
     */
    private void generateSunJavaCommand(Map<String, Object> props) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(AnalyticsDriver.class.getName());
        commandLine.addAll(Arrays.asList(cbasAppCtx.getNcProperties().getDriverArgs()));
        props.put("sun.java.command", commandLine.toArray(new String[0]));
    }

    private void fixupPath(Map<String, Object> props, String pathProperty) {
        fixupArray(props, pathProperty, File.pathSeparatorChar);
    }

    private void fixupArray(Map<String, Object> props, String pathProperty, char delimiter) {
        // StringUtils.split drops empty tokens, so "a::b" yields ["a", "b"]; the value must be a
        // String or the cast fails.
        props.computeIfPresent(pathProperty, (k, v) -> StringUtils.split((String) v, delimiter));
    }

    /**
     * Writes each selected option of the given sections into configNode under its camelCase name,
     * serialized by the option's type; a same-named option in a later section overwrites an
     * earlier one.
     */
    private ObjectNode populateConfig(ObjectNode configNode, IApplicationConfig appConfig,
            Section... sections) {
        Predicate<IOption> selector = ConfigServlet.getCbasConfigSelector();
        for (Section section : sections) {
            appConfig.getOptions(section).stream().filter(selector)
                    .forEach(o -> o.type().serializeJSONField(o.camelCase(), appConfig.get(o), configNode));
        }
        return configNode;
    }

    private ObjectNode fixupKeys(ObjectNode json) {
        // Names are copied first so fields can be renamed without modifying the object while
        // iterating over its names.
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = json.fieldNames();
        while (iter.hasNext()) {
            keys.add(iter.next());
        }
        for (String key : keys) {
            String newKey = StringUtil.toCamelCase(key);
            if (!newKey.equals(key)) {
                // Renamed fields end up after the untouched ones, and a field already holding the
                // new name is overwritten.
                json.set(newKey, json.remove(key));
            }
        }
        return json;
    }

    /**
     * Returns the mux/demux state of this node's network manager; the casts assume the concrete
     * service-context and controller types.
     */
    private JsonNode getNetDiagnostics() {
        NCServiceContext serviceContext = (NCServiceContext) cbasAppCtx.getServiceContext();
        NodeControllerService controllerService = (NodeControllerService) serviceContext.getControllerService();
        NetworkManager networkManager = controllerService.getNetworkManager();
        return networkManager.getMuxDemux().getState();
    }

    private JsonNode getStorageStats() {
        final PersistentLocalResourceRepository localResourceRepository =
                (PersistentLocalResourceRepository) cbasAppCtx.getLocalResourceRepository();
        ArrayNode statsJson = OBJECT_MAPPER.createArrayNode();
        try {
            List<ResourceStorageStats> storageStats = localResourceRepository.getStorageStats();
            // Stats are added one by one, so a failure partway through leaves the entries added so
            // far.
            storageStats.stream().map(ResourceStorageStats::asJson).forEach(statsJson::add);
        } catch (Exception e) {
            // Failure is only logged, so the report still carries an empty or partial
            // "storageStats" array.
            LOGGER.warn("failed to get storage stats", e);
        }
        return statsJson;
    }
}
