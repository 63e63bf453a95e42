/*
 * Builds a JSON diagnostics report for this node controller when it receives a GET request. Thread
 * dump, node configuration and node statistics are each computed as a task on the executor taken
 * from the servlet context. While those tasks run, the request thread adds the embedded cluster
 * controller section (when present), node identity, any metakv dump and runtime details. The
 * finished task results are then merged into the top-level object, and task failures are listed
 * under an errors key. Keys from the thread dump and statistics are renamed to camel case before
 * they are merged.
 */
package com.couchbase.analytics.servlet;

import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.control.AnalyticsDriver;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.asterix.api.http.server.DiagnosticsApiServlet;
import org.apache.asterix.api.http.server.NodeControllerDetailsHelper;
import org.apache.asterix.common.cluster.IClusterStateManager;
import org.apache.commons.lang3.StringUtils;
import org.apache.hyracks.api.config.IApplicationConfig;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.control.common.NodeControllerData;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.http.api.IServletRequest;
import org.apache.hyracks.http.api.IServletResponse;
import org.apache.hyracks.http.server.AbstractServlet;
import org.apache.hyracks.util.JSONUtil;
import org.apache.hyracks.util.PidHelper;
import org.apache.hyracks.util.StringUtil;
import org.apache.hyracks.util.ThreadDumpUtil;

public class NodeDiagnosticsServlet extends AbstractServlet {
    private final String nodeId;
    private final AnalyticsNcApplicationContext cbasAppCtx;
    private final OperatingSystemMXBean osMXBean;
    private final RuntimeMXBean runtimeMXBean;
    private final NodeControllerData ncData;
    /**
     * Shared executor looked up in the servlet context under a fixed key; it runs the three
     * diagnostic tasks in getResultJson.
     */
    private final ExecutorService executor;

    public NodeDiagnosticsServlet(ConcurrentMap<String, Object> ctx, AnalyticsNcApplicationContext cbasAppCtx,
            String... paths) {
        super(ctx, paths);
        this.nodeId = cbasAppCtx.getServiceContext().getNodeId();
        this.cbasAppCtx = cbasAppCtx;
        osMXBean = ManagementFactory.getOperatingSystemMXBean();
        runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        ncData = ((NodeControllerService) cbasAppCtx.getServiceContext().getControllerService()).getNodeControllerData();
        executor = (ExecutorService) ctx.get("org.apache.asterix.EXECUTOR_SERVICE");
    }

    /**
     * Any exception while the report is built is sent back as an error response carrying the
     * exception's text, instead of a partial report.
     */
    protected void get(IServletRequest request, IServletResponse response) throws Exception {
        try {
            ObjectNode result = getResultJson();
            response.setStatus(HttpResponseStatus.OK);
            JSONUtil.writeNode(response.writer(), result);
        } catch (Exception e) {
            sendError(response, HttpResponseStatus.BAD_REQUEST, e.toString());
        }
    }

    private ObjectNode getResultJson() throws IOException, InterruptedException {
        ObjectNode result = OBJECT_MAPPER.createObjectNode();
        // Each key becomes the top-level field name for that task's output, or for its entry in
        // the errors map.
        Map<String, Future<JsonNode>> diagFutures = new HashMap<>();
        diagFutures.put("threaddump",
                executor.submit(() -> fixupKeys(ThreadDumpUtil.takeDumpJSON())));
        diagFutures.put("config",
                executor.submit(() -> populateConfig(OBJECT_MAPPER.createObjectNode(),
                        cbasAppCtx.getServiceContext().getAppConfig(), Section.COMMON, Section.NC)));
        diagFutures.put("stats", executor.submit(() -> fixupKeys(processNodeStats(ncData))));
        // The cc section appears only on a node that hosts an embedded cluster controller, and it
        // is filled in on the request thread.
        if (cbasAppCtx.getEmbeddedCcApplicationContext() != null) {
            ObjectNode cluster = result.putObject("cc");
            populateConfig(cluster.putObject("config"),
                    cbasAppCtx.getEmbeddedCcApplicationContext().getServiceContext().getAppConfig(), Section.CC);
            IClusterStateManager csm = cbasAppCtx.getEmbeddedCcApplicationContext().getClusterStateManager();
            // Partitions and state are read while holding the manager's monitor, so both values
            // come from the same locked view of the cluster.
            synchronized (csm) {
                cluster.putPOJO("partitions", csm.getClusterPartitons());
                cluster.put("state", csm.getState().name());
            }
        }
        result.put("date", String.valueOf(new Date()));
        result.put("nodeId", nodeId);
        result.put("nodeName", cbasAppCtx.getNcProperties().getNodeName());
        Optional<byte[]> metaKvDump = cbasAppCtx.getNsServerHelper().get("");
        if (metaKvDump.isPresent()) {
            result.set("metakv", OBJECT_MAPPER.readTree(metaKvDump.get()));
        }
        HashMap<String, JsonNode> diagOutput = new HashMap<>();
        HashMap<String, JsonNode> errors = new HashMap<>();
        // Waits on the submitted tasks and sorts them by name into diagOutput or errors, so one
        // failed task does not stop the rest of the report.
        DiagnosticsApiServlet.resolveFutures(diagFutures, diagOutput, errors);
        result.setAll(diagOutput);
        if (!errors.isEmpty()) {
            result.putPOJO("errors", errors);
        }
        ObjectNode runtime = OBJECT_MAPPER.createObjectNode();
        runtime.put("numProcessors", osMXBean.getAvailableProcessors());
        runtime.putPOJO("inputArguments", runtimeMXBean.getInputArguments());
        runtime.putPOJO("systemProperties", fixupSystemProperties());
        runtime.put("pid", PidHelper.getPid());
        runtime.put("bootDate", String.valueOf(new Date(runtimeMXBean.getStartTime())));
        runtime.put("uptimeMillis", runtimeMXBean.getUptime());
        // Uptime is truncated to whole minutes and then divided by the 1440 minutes in a day. For
        // example, 129,600,000 ms gives 2160 minutes, which is reported as "1.50".
        runtime.put("daysWithoutAnAccident", String.format(Locale.US, "%.2f",
                TimeUnit.MILLISECONDS.toMinutes(runtimeMXBean.getUptime()) / (24.0 * 60)));
        result.set("runtime", runtime);
        return result;
    }

    private ObjectNode processNodeStats(NodeControllerData ncs) {
        return NodeControllerDetailsHelper.processNodeDetailsJSON(ncs.toDetailedJSON(true, false),
                OBJECT_MAPPER);
    }

    private Map<String, Object> fixupSystemProperties() {
        // Works on a mutable copy of the runtime's system properties, so the rewrites below stay
        // in the returned map.
        final Map<String, Object> props = new HashMap<>(runtimeMXBean.getSystemProperties());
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
     * Replaces sun.java.command with an array made of the driver class name followed by the
     * configured driver arguments.
     */
    private void generateSunJavaCommand(Map<String, Object> props) {
        List<String> commandLine = new ArrayList<>();
        commandLine.add(AnalyticsDriver.class.getName());
        commandLine.addAll(Arrays.asList(cbasAppCtx.getNcProperties().getDriverArgs()));
        props.put("sun.java.command",
                commandLine.toArray(new String[0]));
    }

    private void fixupPath(Map<String, Object> props, String pathProperty) {
        fixupArray(props, pathProperty, File.pathSeparatorChar);
    }

    private void fixupArray(Map<String, Object> props, String pathProperty, char delimiter) {
        // Properties that are not set are left absent. StringUtils.split drops empty tokens, so on
        // a ':' separator "a::b" becomes ["a", "b"].
        props.computeIfPresent(pathProperty, (k, v) -> StringUtils.split((String) v, delimiter));
    }

    /**
     * Writes each option from the given sections that passes the analytics selector under its
     * camel-case name. If a name appears in more than one section, the later section overwrites
     * the earlier one.
     */
    private ObjectNode populateConfig(ObjectNode configNode, IApplicationConfig appConfig, Section... sections) {
        Predicate<IOption> selector = ConfigServlet.getCbasConfigSelector();
        for (Section section : sections) {
            appConfig.getOptions(section).stream().filter(selector)
                    .forEach(o -> o.type().serializeJSONField(o.camelCase(), appConfig.get(o), configNode));
        }
        return configNode;
    }

    private ObjectNode fixupKeys(ObjectNode json) {
        // Field names are copied out first so that the object is not changed while its field-name
        // iterator is still in use.
        List<String> keys = new ArrayList<>();
        Iterator<String> iter = json.fieldNames();
        while (iter.hasNext()) {
            keys.add(iter.next());
        }
        for (String key : keys) {
            String newKey = StringUtil.toCamelCase(key);
            // Only keys that actually change are moved. The value is carried over by removing the
            // old key and setting it again under the new one.
            if (!newKey.equals(key)) {
                json.set(newKey, json.remove(key));
            }
        }
        return json;
    }
}
