/*
 * Starts a cluster controller, a node controller, or both in one process, driven by command-line
 * segments that follow the markers --cc and --nc, with an optional --jsonconfig file. The node
 * controller is built first because the cluster controller's config needs its node id. When both
 * run, their application contexts are linked after start. A stdin watcher is started before either
 * service, and the main thread then blocks until it is interrupted.
 */
package com.couchbase.analytics.control;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsClusterControllerService;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.config.AnalyticsNcProperties;
import com.couchbase.analytics.config.OptionClassificationUtil;
import com.couchbase.analytics.util.LoggingUtil;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.WordUtils;
import org.apache.hyracks.api.application.ICCApplication;
import org.apache.hyracks.api.application.INCApplication;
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
    private static final Logger LOGGER;
    private static final Semaphore EXIT_SEMAPHORE;

    static {
        // Logging is set up before the logger below is fetched, so LOGGER is bound to the
        // configured setup.
        LoggingUtil.init();
        System.setProperty("com.couchbase.forceIPv4", "false");
        LOGGER = LogManager.getLogger();
        // With zero permits, acquire in main blocks until a release or an interrupt arrives.
        EXIT_SEMAPHORE = new Semaphore(0);
    }

    private AnalyticsDriver() {
    }

    public static void main(String[] args) {
        // Each marker is looked up once; ArrayUtils.indexOf returns -1 when it is absent, so only
        // the first occurrence of a marker counts.
        final int ccArgsIdx = ArrayUtils.indexOf(args, "--cc");
        final int ncArgsIdx = ArrayUtils.indexOf(args, "--nc");
        final int jsonConfigIdx = ArrayUtils.indexOf(args, "--jsonconfig");
        if (ccArgsIdx == -1 && ncArgsIdx == -1) {
            throw new IllegalArgumentException("Must specify as least one --cc, --nc");
        }
        // The sorted positions of the markers that are present act as segment boundaries. For
        // example, {"-x","1","--cc","-a","--nc","-b"} gives [2, 4].
        int[] allIndexes = ArrayUtils.removeAllOccurences(new int[] { ncArgsIdx, ccArgsIdx, jsonConfigIdx }, -1);
        Arrays.sort(allIndexes);
        String jsonConfigFile;
        if (jsonConfigIdx != -1) {
            // The config path is the single token right after --jsonconfig.
            jsonConfigFile = args[jsonConfigIdx + 1];
        } else {
            jsonConfigFile = null;
        }
        try {
            // The node controller is created first so that its id can be passed into the cluster
            // controller's config.
            NodeControllerService ncService = initNcService(args, ncArgsIdx, allIndexes, jsonConfigFile);
            ClusterControllerService ccService = initCcService(args, ccArgsIdx, allIndexes, jsonConfigFile, ncService);
            if (ncService == null && ccService == null) {
                throw new IllegalArgumentException("at least one of nc, cc must be configured");
            }
            final String logDir;
            if (ccService != null) {
                // A cluster controller's log dir is preferred, so a combined process takes it from
                // the CC config.
                logDir = ccService.getCCConfig().getLogDir();
            } else {
                logDir = ncService.getConfiguration().getLogDir();
            }
            // The watcher starts before the services, so stdin shutdown works during startup as
            // well.
            StdInWatcher.start(logDir);
            if (ccService != null) {
                startService(ccService);
            }
            if (ncService != null) {
                startService(ncService);
                if (ccService != null) {
                    // Contexts are linked only after both services have started, and only in the
                    // combined mode.
                    registerEmbeddedContexts(ncService, ccService);
                }
            }
        } catch (CmdLineException e) {
            LOGGER.log(Level.DEBUG, "Exception parsing command line: " + Arrays.toString(args), e);
            // Command-line parse errors exit with code 2 and are logged only at debug level. All
            // other startup failures exit with code 1.
            ExitUtil.exit(2);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "Exiting " + AnalyticsDriver.class.getSimpleName() + " due to exception", e);
            ExitUtil.exit(1);
        }
        // Wait until Semaphore is released.
        try {
            // An interrupt from the stdin watcher ends this wait, and the process then exits with
            // 0.
            EXIT_SEMAPHORE.acquire();
        } catch (InterruptedException e) {
            LOGGER.log(Level.INFO,
                    "Exiting " + AnalyticsDriver.class.getSimpleName() + ".main() due to interrupt");
        }
        ExitUtil.exit(0);
    }

    private static void registerEmbeddedContexts(NodeControllerService ncService, ClusterControllerService ccService) {
        // The casts depend on the contexts being created by the Analytics applications that are
        // passed in the create methods below.
        AnalyticsCcApplicationContext ccAppCtx =
                (AnalyticsCcApplicationContext) ccService.getApplicationContext();
        AnalyticsNcApplicationContext ncAppCtx = (AnalyticsNcApplicationContext) ncService.getApplicationContext();
        ncAppCtx.registerEmbeddedCc(ccAppCtx);
        ccAppCtx.registerEmbeddedNc(ncAppCtx);
    }

    private static void startService(IControllerService service) throws Exception {
        service.start();
    }

    private static ClusterControllerService initCcService(String[] args, int ccArgsIdx, int[] allIndexes,
            String jsonConfigFile, NodeControllerService ncService) throws Exception {
        if (ccArgsIdx == -1) {
            return null;
        } else {
            // If the token right after --cc is another marker, the CC segment is empty and startup
            // fails with the position of that marker.
            int cut = Arrays.binarySearch(allIndexes, ccArgsIdx + 1);
            if (cut >= 0) {
                throw new IllegalStateException(String.valueOf(cut));
            }
            String[] ccArgs = getServiceArgs(args, ccArgsIdx, allIndexes);
            return createCcService(ccArgs, jsonConfigFile, ncService);
        }
    }

    private static NodeControllerService initNcService(String[] args, int ncArgsIdx, int[] allIndexes,
            String jsonConfigFile) throws IOException, CmdLineException {
        NodeControllerService ncService;
        if (ncArgsIdx != -1) {
            String[] ncArgs = getServiceArgs(args, ncArgsIdx, allIndexes);
            ncService = createNcService(ncArgs, jsonConfigFile);
            // The full original argument array is stored on this node's config under DRIVER_ARGS,
            // not just the NC segment.
            ncService.getConfiguration().getConfigManager().set(ncService.getId(),
                    AnalyticsNcProperties.Option.DRIVER_ARGS, args);
        } else {
            ncService = null;
        }
        return ncService;
    }

    private static String[] getServiceArgs(String[] args, int ncArgsIdx, int[] allIndexes) {
        // The segment runs from just after the marker up to the next marker or to the end. Using
        // the earlier example, --cc at 2 yields {"-a"}.
        String[] ncArgs = ArrayUtils.subarray(args, ncArgsIdx + 1, getArgsEnd(ncArgsIdx, allIndexes));
        if (allIndexes[0] != 0) {
            // Tokens before the first marker are shared and get appended to every segment.
            // Continuing the example, the CC args become {"-a","-x","1"}.
            ncArgs = ArrayUtils.addAll(ncArgs, ArrayUtils.subarray(args, 0, allIndexes[0]));
        }
        return ncArgs;
    }

    private static ClusterControllerService createCcService(String[] ccArgs, String jsonConfigFile,
            NodeControllerService nodeControllerService) throws Exception {
        // Without an embedded node controller, the node id is null, and the JSON parser then
        // applies no node's non-NC options globally.
        String nodeId = nodeControllerService != null ? nodeControllerService.getId() : null;
        ConfigManager configManager = new ConfigManager(ccArgs);
        if (jsonConfigFile != null) {
            // The JSON file is read lazily as a configurator ranked one below the apply-defaults
            // metric, not at this call.
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfigFile));
        }
        ICCApplication ccApplication = new AnalyticsCCApplication(nodeId);
        // The application registers its options before CCConfig is built on the same manager.
        ccApplication.registerConfig(configManager);
        CCConfig ccConfig = new CCConfig(configManager);
        if (nodeControllerService != null) {
            configManager.ensureNode(nodeId);
            // In combined mode the embedded node is ensured in the CC config, and its NC service
            // port is set to -1.
            configManager.set(nodeId, NCConfig.Option.NCSERVICE_PORT, -1);
        }
        return new AnalyticsClusterControllerService(ccConfig, ccApplication);
    }

    private static NodeControllerService createNcService(String[] ncArgs, String jsonConfigFile)
            throws IOException, CmdLineException {
        ConfigManager configManager = new ConfigManager(ncArgs);
        // The node id comes from the NC segment's own option, and it selects which JSON node's
        // non-NC options are also applied globally.
        final String nodeId = ConfigUtils.getOptionValue(ncArgs, NCConfig.Option.NODE_ID);
        if (jsonConfigFile != null) {
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfigFile));
        }
        INCApplication ncApplication = new AnalyticsNCApplication();
        ncApplication.registerConfig(configManager);
        NCConfig ncConfig = new NCConfig(nodeId, configManager);
        return new NodeControllerService(ncConfig, ncApplication);
    }

    private static void parseJsonConfig(ConfigManager configManager, String thisNodeId, String jsonConfigFile)
            throws IOException {
        ObjectMapper om = new ObjectMapper();
        // The file needs a "commonConfig" object with a "config" map, and a "nodes" array whose
        // entries each have "nodeId" and "config".
        JsonNode config = om.readTree(new File(jsonConfigFile));
        parseCommonConfig(configManager, config);
        Map<String, IOption> jsonNodeOptions = new HashMap<>();
        // NC and COMMON options match on their camelCase name, with COMMON put last so it wins on
        // a clash.
        for (Section section : Arrays.asList(Section.NC, Section.COMMON)) {
            configManager.getOptions(section).forEach(o -> jsonNodeOptions.put(o.camelCase(), o));
        }
        configManager.getOptions(Section.CC)
                .forEach(o -> jsonNodeOptions.put("cc" + WordUtils.capitalize(o.camelCase()), o));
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
                } else {
                    JsonNode value = field.getValue();
                    Object parsedValue = option.type().parse(value);
                    // Every recognised value is stored for the node named in the JSON entry, which
                    // may not be this process's node.
                    configManager.set(nodeId, option, parsedValue);
                    if (option.section() != Section.NC && nodeId.equals(thisNodeId)) {
                        // also apply non-NC options of this node to the global configuration
                        configManager.set(null, option, parsedValue);
                    }
                }
            }
        }
    }

    private static void parseCommonConfig(ConfigManager configManager, JsonNode config) throws IOException {
        Map<String, IOption> commonOptions = new HashMap<>();
        // Later puts overwrite earlier ones, so on a shared camelCase name COMMON beats NC, which
        // beats CC.
        configManager.getOptions(Section.CC).forEach(o -> commonOptions.put(o.camelCase(), o));
        configManager.getOptions(Section.NC).forEach(o -> commonOptions.put(o.camelCase(), o));
        configManager.getOptions(Section.COMMON).forEach(o -> commonOptions.put(o.camelCase(), o));

        JsonNode ccConfig = config.get("commonConfig").get("config");
        Iterator<Map.Entry<String, JsonNode>> iter = ccConfig.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> field = iter.next();
            String optionName = field.getKey();
            IOption option = commonOptions.get(optionName);
            if (option == null) {
                LOGGER.warn("ignoring unknown option " + field.getKey());
            } else {
                JsonNode value = field.getValue();
                Object parsedValue = option.type().parse(value);
                if (!OptionClassificationUtil.isDuplicateOption(optionName)) {
                    // Common values are set without a node, so they apply globally.
                    configManager.set(option, parsedValue);
                } else {
                    List<IOption> duplicates = OptionClassificationUtil.getDuplicates(optionName);
                    // A name that the classification marks as duplicate sets the same parsed value
                    // on each option it maps to.
                    duplicates.forEach(duplicate -> configManager.set(duplicate, parsedValue));
                }
            }
        }
    }

    /**
     * @param allIndexes
     *            sorted array of all opening args tokens
     * @return index of first matching closing arg token,
     *         or {@link Integer#MAX_VALUE} if no further tokens are present
     */
    private static int getArgsEnd(int myIndex, int[] allIndexes) {
        // allIndexes holds the marker positions. A hit on myIndex + 1 means the segment is empty,
        // and the next marker is returned at once.
        int cut = Arrays.binarySearch(allIndexes, myIndex + 1);
        if (cut >= 0) {
            return allIndexes[cut];
        } else {
            // This converts binarySearch's negative result into the insertion point. For instance,
            // [2, 4] with myIndex 2 searches 3, gets -2, cut becomes 1, and the result is 4. With
            // myIndex 4 it searches 5, gets -3, and cut becomes 2, which is past the end, so
            // MAX_VALUE is returned. ArrayUtils.subarray clamps that to the array length.
            cut = -cut - 1;
            return cut >= allIndexes.length ? Integer.MAX_VALUE : allIndexes[cut];
        }
    }
}
