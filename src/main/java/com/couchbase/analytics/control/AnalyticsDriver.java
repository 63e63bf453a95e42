/*
 * Boots a cluster controller, a node controller, or both in one process from a single command
 * line. main splits the arguments at the --cc, --nc and --jsonconfig markers and builds the node
 * controller first, so the cluster controller can learn its node id. It then starts the cluster
 * controller before the node controller and links their application contexts when both run. Each
 * service gets its own ConfigManager, and an optional JSON file supplies common and per-node
 * options through a configurator that runs during processConfig. After startup main blocks on a
 * semaphore and exits with status 0, 1 or 2 depending on how it ends.
 */
package com.couchbase.analytics.control;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsClusterControllerService;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNodeControllerService;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.config.OptionClassificationUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.WordUtils;
import org.apache.hyracks.api.config.IConfigManager;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.api.config.Section;
import org.apache.hyracks.api.service.IControllerService;
import org.apache.hyracks.control.cc.ClusterControllerService;
import org.apache.hyracks.control.common.config.ConfigManager;
import org.apache.hyracks.control.common.config.ConfigUtils;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;
import org.apache.hyracks.control.nc.NodeControllerService;
import org.apache.hyracks.util.ExitUtil;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.kohsuke.args4j.CmdLineException;

public class AnalyticsDriver {
    /**
     * Seconds since the epoch at class initialization, truncated from the millisecond clock.
     */
    public static final long BOOT_TIMESTAMP;
    /**
     * Set by main before any service is built; true whenever --cc appears, even if --nc also does.
     */
    private static boolean cc;
    private static final Logger LOGGER;
    /**
     * Created with zero permits, so acquire in main blocks until a permit is released or the
     * thread is interrupted.
     */
    private static final Semaphore EXIT_SEMAPHORE;

    static {
        // Runs before the logger is obtained and before any other static field is set.
        AnalyticsBootstrap.init();
        BOOT_TIMESTAMP = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        LOGGER = LogManager.getLogger();
        EXIT_SEMAPHORE = new Semaphore(0);
    }

    private AnalyticsDriver() {
    }

    public static boolean isCc() {
        return cc;
    }

    public static void main(String[] args) {
        int ccArgsIdx = ArrayUtils.indexOf(args, "--cc");
        int ncArgsIdx = ArrayUtils.indexOf(args, "--nc");
        final int jsonConfigIdx = ArrayUtils.indexOf(args, "--jsonconfig");

        // Thrown before the try block, so it leaves main directly instead of being mapped to an
        // exit status.
        if (ccArgsIdx == -1 && ncArgsIdx == -1) {
            throw new IllegalArgumentException("Must specify as least one --cc, --nc");
        }
        cc = ccArgsIdx >= 0;
        // Positions of the markers actually present, sorted so getArgsEnd can binary-search for
        // the marker after a given one; e.g. --nc at 2 and --cc at 5 with no --jsonconfig gives
        // [2, 5].
        int[] allIndexes = ArrayUtils.removeAllOccurrences(new int[] { ncArgsIdx, ccArgsIdx, jsonConfigIdx }, -1);
        Arrays.sort(allIndexes);
        final String jsonConfigFile;
        if (jsonConfigIdx != -1) {
            // A path must follow the marker. Each service slice stops at the next marker, so the
            // path is left out of both services' arguments.
            jsonConfigFile = args[jsonConfigIdx + 1];
        } else {
            jsonConfigFile = null;
        }
        try {
            // The node controller is built first because createCcService reads its node id to
            // configure the co-located node.
            NodeControllerService ncService = initNcService(args, ncArgsIdx, allIndexes, jsonConfigFile);
            ClusterControllerService ccService = initCcService(args, ccArgsIdx, allIndexes, jsonConfigFile, ncService);
            if (ncService == null && ccService == null) {
                throw new IllegalArgumentException("at least one of nc, cc must be configured");
            }
            final String logDir;
            // The cluster controller's log directory takes precedence when both run.
            if (ccService != null) {
                logDir = ccService.getCCConfig().getLogDir();
            } else {
                logDir = ncService.getConfiguration().getLogDir();
            }
            // Started before the services, with the chosen log directory.
            StdInWatcher.start(logDir);
            startServices(ncService, ccService);
        } catch (CmdLineException e) { // NOSONAR
            LOGGER.log(Level.DEBUG, "Exception parsing command line: " + Arrays.toString(args), e);
            // Parse errors exit with status 2 and are logged only at DEBUG; any other failure
            // during setup or start exits with 1.
            ExitUtil.exit(2);
        } catch (Exception e) { // NOSONAR
            LOGGER.log(Level.ERROR, "Exiting " + AnalyticsDriver.class.getSimpleName() + " due to exception", e);
            ExitUtil.exit(1);
        }
        try {
            // An interrupt ends the wait and falls through to exit status 0, the same as a
            // released permit.
            EXIT_SEMAPHORE.acquire();
        } catch (InterruptedException e) { // NOSONAR
            LOGGER.log(Level.INFO, "Exiting " + AnalyticsDriver.class.getSimpleName() + ".main() due to interrupt");
        }
        ExitUtil.exit(0);
    }

    private static void startServices(NodeControllerService ncService, ClusterControllerService ccService)
            throws Exception { // NOSONAR
        // The contexts are linked only after both services have started.
        if (ccService != null) {
            startService(ccService);
        }
        if (ncService != null) {
            startService(ncService);
            if (ccService != null) {
                registerEmbeddedContexts(ncService, ccService);
            }
        }
    }

    private static void registerEmbeddedContexts(NodeControllerService ncService, ClusterControllerService ccService) {
        AnalyticsCcApplicationContext ccAppCtx = (AnalyticsCcApplicationContext) ccService.getApplicationContext();
        AnalyticsNcApplicationContext ncAppCtx = (AnalyticsNcApplicationContext) ncService.getApplicationContext();
        // Links both ways so each application context can reach the other; the casts rely on the
        // Analytics service classes built in createCcService and createNcService.
        ncAppCtx.registerEmbeddedCc(ccAppCtx);
        ccAppCtx.registerEmbeddedNc(ncAppCtx);
    }

    private static void startService(IControllerService service) throws Exception { // NOSONAR
        service.start();
    }

    private static ClusterControllerService initCcService(String[] args, int ccArgsIdx, int[] allIndexes,
            String jsonConfig, NodeControllerService ncService) throws Exception { // NOSONAR
        if (ccArgsIdx == -1) {
            return null;
        }
        // A marker directly after --cc means an empty cluster controller slice, which is rejected
        // with the search position as the message; the node controller path has no such check.
        int cut = Arrays.binarySearch(allIndexes, ccArgsIdx + 1);
        if (cut >= 0) {
            throw new IllegalStateException(String.valueOf(cut));
        }
        String[] ccArgs = getServiceArgs(args, ccArgsIdx, allIndexes);
        return createCcService(ccArgs, jsonConfig, ncService);
    }

    private static NodeControllerService initNcService(String[] args, int ncArgsIdx, int[] allIndexes,
            String jsonConfig) throws IOException, CmdLineException {
        final NodeControllerService ncService;
        if (ncArgsIdx != -1) {
            String[] ncArgs = getServiceArgs(args, ncArgsIdx, allIndexes);
            ncService = createNcService(ncArgs, jsonConfig);
            // Records the full, unsplit argument array under DRIVER_ARGS for this node.
            ncService.getConfiguration().getConfigManager().set(ncService.getId(),
                    AnalyticsNcProperties.Option.DRIVER_ARGS, args);
        } else {
            ncService = null;
        }
        return ncService;
    }

    /**
     * Serves either marker. E.g. [-x, 1, --nc, -node-id, a, --cc, -p, 2] gives nc args [-node-id,
     * a, -x, 1] and cc args [-p, 2, -x, 1].
     */
    private static String[] getServiceArgs(String[] args, int ncArgsIdx, int[] allIndexes) {
        String[] ncArgs = ArrayUtils.subarray(args, ncArgsIdx + 1, getArgsEnd(ncArgsIdx, allIndexes));
        // Arguments before the first marker are appended to every service's slice, so they are
        // shared by both services.
        if (allIndexes[0] != 0) {
            ncArgs = ArrayUtils.addAll(ncArgs, ArrayUtils.subarray(args, 0, allIndexes[0]));
        }
        return ncArgs;
    }

    private static ClusterControllerService createCcService(String[] ccArgs, String jsonConfig, NodeControllerService nc)
            throws Exception { // NOSONAR
        // Null without a node controller; parseJsonConfig then never copies per-node options into
        // the global scope.
        String nodeId = nc != null ? nc.getId() : null;
        ConfigManager configManager = new ConfigManager(ccArgs);
        if (jsonConfig != null) {
            // The file is not read here. The parser is queued as a configurator with a metric one
            // below APPLY_DEFAULTS and runs when processConfig is called.
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfig));
        }
        AnalyticsCCApplication ccApplication = new AnalyticsCCApplication(nodeId);
        ccApplication.registerConfig(configManager);
        CCConfig ccConfig = new CCConfig(configManager);
        if (nc != null) {
            // The co-located node's entry is created and its NCSERVICE_PORT set to -1 before
            // processConfig.
            configManager.ensureNode(nodeId);
            configManager.set(nodeId, NCConfig.Option.NCSERVICE_PORT, -1);
        }
        configManager.processConfig();
        return new AnalyticsClusterControllerService(ccConfig, ccApplication);
    }

    private static NodeControllerService createNcService(String[] ncArgs, String jsonConfig)
            throws IOException, CmdLineException {
        ConfigManager configManager = new ConfigManager(ncArgs);
        // Read straight from the raw arguments so both the JSON configurator and NCConfig have it
        // before processConfig.
        final String nodeId = ConfigUtils.getOptionValue(ncArgs, NCConfig.Option.NODE_ID);
        if (jsonConfig != null) {
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfig));
        }
        AnalyticsNCApplication ncApplication = new AnalyticsNCApplication();
        ncApplication.registerConfig(configManager);
        NCConfig ncConfig = new NCConfig(nodeId, configManager);
        configManager.processConfig();
        return new AnalyticsNodeControllerService(ncConfig, ncApplication);
    }

    private static void parseJsonConfig(ConfigManager configManager, String thisNodeId, String jsonConfig)
            throws IOException {
        ObjectMapper om = new ObjectMapper();
        JsonNode config = om.readTree((new File(jsonConfig)));
        // Common options are applied first and node options second. For this process's own node, a
        // non-NC node value therefore overwrites the global common value.
        parseCommonConfig(configManager, config);
        // set node options
        Map<String, IOption> jsonNodeOptions = new HashMap<>();
        for (Section section : Arrays.asList(Section.NC, Section.COMMON)) {
            configManager.getOptions(section).forEach(o -> jsonNodeOptions.put(o.camelCase(), o));
        }
        // Cluster controller options are named with a cc prefix and capitalized name, e.g.
        // camelCase logDir becomes ccLogDir. NC and COMMON options keep their plain camelCase
        // names.
        configManager.getOptions(Section.CC)
                .forEach(o -> jsonNodeOptions.put("cc" + WordUtils.capitalize(o.camelCase()), o));
        // Expects a nodes array whose entries each carry a nodeId and a config object.
        Iterator<JsonNode> iter = config.get("nodes").elements();
        while (iter.hasNext()) {
            JsonNode node = iter.next();
            String nodeId = node.get("nodeId").asText();
            Iterator<Map.Entry<String, JsonNode>> fields = node.get("config").fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                IOption option = jsonNodeOptions.get(field.getKey());
                if (option == null) {
                    LOGGER.warn("ignoring unknown option " + field.getKey());
                    continue;
                }
                JsonNode value = field.getValue();
                Object parsedValue = option.type().parse(value);
                // Every recognised option is stored for the named node, whatever its section.
                configManager.set(nodeId, option, parsedValue);
                // Non-NC options for this process's own node are also stored globally under the
                // null node. With thisNodeId null, as for a standalone cluster controller, this
                // never happens.
                if (option.section() != Section.NC && nodeId.equals(thisNodeId)) {
                    configManager.set(null, option, parsedValue);
                }
            }
        }
    }

    private static void parseCommonConfig(ConfigManager configManager, JsonNode config) throws IOException {
        // set common options
        Map<String, IOption> commonOptions = new HashMap<>();
        // Inserted CC, then NC, then COMMON, so when sections share a camelCase name the later
        // section's option wins.
        configManager.getOptions(Section.CC).forEach(o -> commonOptions.put(o.camelCase(), o));
        configManager.getOptions(Section.NC).forEach(o -> commonOptions.put(o.camelCase(), o));
        configManager.getOptions(Section.COMMON).forEach(o -> commonOptions.put(o.camelCase(), o));
        // Expects commonConfig.config to be present in the file.
        JsonNode ccConfig = config.get("commonConfig").get("config");
        Iterator<Map.Entry<String, JsonNode>> iter = ccConfig.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> field = iter.next();
            String optionName = field.getKey();
            IOption option = commonOptions.get(optionName);
            if (option == null) {
                LOGGER.warn("ignoring unknown option " + field.getKey());
                continue;
            }
            JsonNode value = field.getValue();
            Object parsedValue = option.type().parse(value);
            // An option classified as duplicate sets the same parsed value on every option in its
            // duplicate list, not just the one found by name.
            if (!OptionClassificationUtil.isDuplicateOption(optionName)) {
                configManager.set(option, parsedValue);
            } else {
                List<IOption> duplicates = OptionClassificationUtil.getDuplicates(optionName);
                duplicates.forEach(duplicate -> configManager.set(duplicate, parsedValue));
            }
        }
    }

    /**
     * Returns the next marker's position after myIndex as an exclusive end. When none follows it
     * returns Integer.MAX_VALUE, which subarray clamps to the array length.
     */
    private static int getArgsEnd(int myIndex, int[] allIndexes) {
        int cut = Arrays.binarySearch(allIndexes, myIndex + 1);
        // A marker right after myIndex yields an empty slice.
        if (cut >= 0) {
            return allIndexes[cut];
        }
        // Turns the negative search result into the insertion point; e.g. myIndex 2 in [2, 5]
        // searches 3, gets -2, cut 1, end 5, while myIndex 5 searches 6, gets -3, cut 2, end
        // MAX_VALUE.
        cut = -cut - 1;
        return cut >= allIndexes.length ? Integer.MAX_VALUE : allIndexes[cut];
    }
}
