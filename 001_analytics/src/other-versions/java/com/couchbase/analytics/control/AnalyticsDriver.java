/*
 * Process entry point that starts a cluster controller, a node controller, or both, from one
 * argument list split by the "--cc", "--nc" and optional "--jsonconfig" markers. main cuts out
 * each service's arguments and builds the NC first, because the CC needs its node id. Each service
 * gets its own ConfigManager, with the JSON file applied as a deferred configurator, and TLS is
 * bootstrapped from the processed config. The CC is started before the NC, and their application
 * contexts are linked when both run in this process. The main thread then waits on a semaphore
 * until it is interrupted.
 */
package com.couchbase.analytics.control;

import com.couchbase.analytics.bootstrap.AnalyticsCCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsCcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsClusterControllerService;
import com.couchbase.analytics.bootstrap.AnalyticsNCApplication;
import com.couchbase.analytics.bootstrap.AnalyticsNcApplicationContext;
import com.couchbase.analytics.bootstrap.AnalyticsNodeControllerService;
import com.couchbase.analytics.bootstrap.TlsConfigManager;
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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.WordUtils;
import org.apache.hyracks.api.application.ICCApplication;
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
    static {
        // ensure bootstrap class is initialized
        AnalyticsBootstrap.init();
    }

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * With zero permits, acquire() in main blocks until a release or an interrupt, such as the one
     * StdInWatcher sends on a blank stdin line.
     */
    private static final Semaphore EXIT_SEMAPHORE = new Semaphore(0);

    private AnalyticsDriver() {
    }

    public static void main(String[] args) {
        // indexOf finds only the first occurrence, so a repeated marker later in args is treated
        // as an ordinary argument.
        int ccArgsIdx = ArrayUtils.indexOf(args, "--cc");
        int ncArgsIdx = ArrayUtils.indexOf(args, "--nc");
        int jsonConfigIdx = ArrayUtils.indexOf(args, "--jsonconfig");
        if (ccArgsIdx == ArrayUtils.INDEX_NOT_FOUND && ncArgsIdx == ArrayUtils.INDEX_NOT_FOUND) {
            throw new IllegalArgumentException("Must specify as least one --cc, --nc");
        }
        // Only the markers that were found are kept, then sorted so getArgsEnd can binary-search
        // them. For example, ["-v","--nc","-node-id","n1","--cc","-x"] gives nc=1, cc=4, json=-1,
        // so allIndexes becomes [1,4].
        int[] allIndexes = ArrayUtils.removeAllOccurrences(new int[] { ncArgsIdx, ccArgsIdx, jsonConfigIdx },
                ArrayUtils.INDEX_NOT_FOUND);
        Arrays.sort(allIndexes);
        final String jsonConfigFile;
        if (jsonConfigIdx != ArrayUtils.INDEX_NOT_FOUND) {
            jsonConfigFile = args[jsonConfigIdx + 1];
        } else {
            jsonConfigFile = null;
        }
        try {
            // The NC is created first because createCcService reads its node id to configure the
            // embedded node.
            NodeControllerService ncService = initNcService(args, ncArgsIdx, allIndexes, jsonConfigFile);
            final ClusterControllerService ccService =
                    initCcService(args, ccArgsIdx, allIndexes, jsonConfigFile, ncService);
            if (ncService == null && ccService == null) {
                throw new IllegalArgumentException("at least one of nc, cc must be configured");
            }
            // When both services run, the CC's log directory is used.
            String logDir;
            if (ccService != null) {
                logDir = ccService.getCCConfig().getLogDir();
            } else {
                logDir = ncService.getConfiguration().getLogDir();
            }
            // The watcher starts before the services, so a blank line or EOF on stdin can stop the
            // process even while startup is still running.
            StdInWatcher.start(logDir);
            startServices(ncService, ccService);
        } catch (CmdLineException e) {
            // A command-line parse failure exits with status 2, and any other startup failure
            // exits with status 1.
            LOGGER.log(Level.DEBUG, "Exception parsing command line: " + Arrays.toString(args), e);
            ExitUtil.exit(2);
        } catch (Exception e) {
            LOGGER.log(Level.ERROR, "Exiting " + AnalyticsDriver.class.getSimpleName() + " due to exception", e);
            ExitUtil.exit(1);
        }

        try {
            // After a successful startup the main thread parks here. An interrupt ends the wait
            // and leads to a normal exit with status 0.
            EXIT_SEMAPHORE.acquire();
        } catch (InterruptedException e) {
            LOGGER.log(Level.INFO, "Exiting " + AnalyticsDriver.class.getSimpleName() + ".main() due to interrupt");
        }
        ExitUtil.exit(0);
    }

    private static void startServices(NodeControllerService ncService, ClusterControllerService ccService)
            throws Exception {
        // The finally block makes sure TlsConfigManager.bootstrapComplete runs even when starting
        // a service throws.
        try {
            // start cc before nc
            if (ccService != null) {
                startService(ccService);
            }

            if (ncService != null) {
                startService(ncService);
                if (ccService != null) {
                    // The contexts are cross-registered only after both services have started,
                    // because the NC start comes after the CC start.
                    registerEmbeddedContexts(ncService, ccService);
                }
            }
        } finally {
            TlsConfigManager.bootstrapComplete();
        }
    }

    private static void registerEmbeddedContexts(final NodeControllerService ncService,
            final ClusterControllerService ccService) {
        AnalyticsCcApplicationContext ccAppCtx =
                (AnalyticsCcApplicationContext) ccService.getApplicationContext();
        AnalyticsNcApplicationContext ncAppCtx =
                (AnalyticsNcApplicationContext) ncService.getApplicationContext();
        ncAppCtx.registerEmbeddedCc(ccAppCtx);
        ccAppCtx.registerEmbeddedNc(ncAppCtx);
    }

    @SuppressWarnings("squid:S00112")

    private static void startService(IControllerService service) throws Exception {
        service.start();
    }

    private static ClusterControllerService initCcService(String[] args, int ccArgsIdx, int[] allIndexes,
            String jsonConfigFile, NodeControllerService ncService) throws Exception {
        if (ccArgsIdx == ArrayUtils.INDEX_NOT_FOUND) {
            return null;
        }
        // A hit means another marker directly follows "--cc", as in "--cc --nc", which leaves the
        // CC with no arguments of its own. That case is rejected with the marker's position in
        // allIndexes as the message.
        int cut = Arrays.binarySearch(allIndexes, ccArgsIdx + 1);
        if (cut >= 0) {
            throw new IllegalStateException(String.valueOf(cut));
        }
        final String[] ccArgs = getServiceArgs(args, ccArgsIdx, allIndexes);
        return createCcService(ccArgs, jsonConfigFile, ncService);
    }

    private static NodeControllerService initNcService(String[] args, int ncArgsIdx, int[] allIndexes,
            String jsonConfigFile) throws IOException, CmdLineException {
        final NodeControllerService ncService;
        if (ncArgsIdx != ArrayUtils.INDEX_NOT_FOUND) {
            final String[] ncArgs = getServiceArgs(args, ncArgsIdx, allIndexes);
            ncService = createNcService(ncArgs, jsonConfigFile);
            // The complete original argument array, not just the NC slice, is stored as
            // DRIVER_ARGS for this node.
            ncService.getConfiguration().getConfigManager().set(ncService.getId(), AnalyticsNcProperties.Option.DRIVER_ARGS,
                    args);
        } else {
            ncService = null;
        }
        return ncService;
    }

    /**
     * The result is the arguments after the marker up to the next marker, followed by any
     * arguments that come before the first marker. For ["-v","--nc","-node-id","n1","--cc","-x"],
     * the NC slice [2,4) is ["-node-id","n1"], and appending the leading ["-v"] gives
     * ["-node-id","n1","-v"].
     */
    private static String[] getServiceArgs(String[] args, int ncArgsIdx, int[] allIndexes) {
        String[] ncArgs = ArrayUtils.subarray(args, ncArgsIdx + 1, getArgsEnd(ncArgsIdx, allIndexes));
        if (allIndexes[0] != 0) {
            ncArgs = ArrayUtils.addAll(ncArgs, ArrayUtils.subarray(args, 0, allIndexes[0]));
        }
        return ncArgs;
    }

    private static ClusterControllerService createCcService(String[] ccArgs, String jsonConfigFile,
            NodeControllerService nodeControllerService) throws Exception {
        // nodeId stays null when no NC runs in this process, and that null is passed to both the
        // JSON parser and AnalyticsCCApplication.
        String nodeId = nodeControllerService != null ? nodeControllerService.getId() : null;
        ConfigManager configManager = new ConfigManager(ccArgs);
        if (jsonConfigFile != null) {
            // The JSON parse is registered as a configurator with a metric one below
            // APPLY_DEFAULTS, so it runs later, during processConfig, and not at this point.
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfigFile));
        }
        ICCApplication ccApplication = new AnalyticsCCApplication(nodeId);
        ccApplication.registerConfig(configManager);
        CCConfig ccConfig = new CCConfig(configManager);
        if (nodeControllerService != null) {
            // The embedded NC's node entry is created in the CC's config, and its NCSERVICE_PORT
            // is set to -1.
            configManager.ensureNode(nodeId);
            configManager.set(nodeId, NCConfig.Option.NCSERVICE_PORT, -1);
        }
        configManager.processConfig();
        // TLS is bootstrapped from the app config only after processConfig, so the values from the
        // command line and JSON are already applied.
        TlsConfigManager.bootstrap(configManager.getAppConfig());
        return new AnalyticsClusterControllerService(ccConfig, ccApplication);
    }

    private static NodeControllerService createNcService(String[] ncArgs, String jsonConfigFile)
            throws IOException, CmdLineException {
        ConfigManager configManager = new ConfigManager(ncArgs);
        // The node id is read from the raw arguments because configManager has not processed
        // anything yet.
        String nodeId = ConfigUtils.getOptionValue(ncArgs, NCConfig.Option.NODE_ID);
        if (jsonConfigFile != null) {
            configManager.addConfigurator(IConfigManager.ConfiguratorMetric.APPLY_DEFAULTS.metric() - 1,
                    () -> parseJsonConfig(configManager, nodeId, jsonConfigFile));
        }
        AnalyticsNCApplication ncApplication = new AnalyticsNCApplication();
        ncApplication.registerConfig(configManager);
        NCConfig ncConfig = new NCConfig(nodeId, configManager);
        configManager.processConfig();
        TlsConfigManager.bootstrap(configManager.getNodeEffectiveConfig(nodeId));
        // An SSL-enabled configuration selects the AnalyticsNodeControllerService subclass;
        // otherwise the plain NodeControllerService is used.
        if (ncConfig.isSslEnabled()) {
            return new AnalyticsNodeControllerService(ncConfig, ncApplication);
        } else {
            return new NodeControllerService(ncConfig, ncApplication);
        }
    }

    /**
     * The commonConfig block is applied first, then each entry in "nodes". Per-node keys map to NC
     * and COMMON options by camel-case name, and to CC options by "cc" plus the capitalized name,
     * so an option named "fooBar" is matched by the key "ccFooBar". Unknown keys are logged and
     * skipped.
     */
    private static void parseJsonConfig(ConfigManager configManager, String thisNodeId, String jsonConfigFile)
            throws IOException {
        ObjectMapper om = new ObjectMapper();
        JsonNode config = om.readTree(new File(jsonConfigFile));
        parseCommonConfig(configManager, config);
        Map<String, IOption> jsonNodeOptions = new HashMap<>();
        for (Section section : Arrays.asList(Section.NC, Section.COMMON)) {
            configManager.getOptions(section).forEach(o -> jsonNodeOptions.put(o.camelCase(), o));
        }
        configManager.getOptions(Section.CC)
                .forEach(o -> jsonNodeOptions.put("cc" + WordUtils.capitalize(o.camelCase()), o));
        // The file must contain a "nodes" array whose elements carry "nodeId" and "config". If any
        // of these is missing, get() returns null and the code fails with a NullPointerException.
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
                configManager.set(nodeId, option, parsedValue);
                // An option outside the NC section that is given for this process's own node is
                // also set with a null node, so it applies beyond that node's entry.
                if (option.section() != Section.NC && nodeId.equals(thisNodeId)) {
                    configManager.set(null, option, parsedValue);
                }
            }
        }
    }

    /**
     * CC, NC and COMMON options are merged into one name map in that order, so a later section
     * wins on a shared camel-case name. Values are set without a node.
     */
    private static void parseCommonConfig(ConfigManager configManager, JsonNode config) throws IOException {
        Map<String, IOption> commonOptions = new HashMap<>();
        configManager.getOptions(Section.CC).forEach(o -> commonOptions.put(o.camelCase(), o)); // NOSONAR
        configManager.getOptions(Section.NC).forEach(o -> commonOptions.put(o.camelCase(), o)); // NOSONAR
        configManager.getOptions(Section.COMMON).forEach(o -> commonOptions.put(o.camelCase(), o)); // NOSONAR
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

            // A name classified as a duplicate sets the same parsed value on every option
            // registered under it, not just the one found in the map.
            if (!OptionClassificationUtil.isDuplicateOption(optionName)) {
                configManager.set(option, parsedValue);
            } else {
                List<IOption> duplicates = OptionClassificationUtil.getDuplicates(optionName);
                duplicates.forEach(duplicate -> configManager.set(duplicate, parsedValue));
            }
        }
    }

    /**
     * The end of a service's slice is the next marker after myIndex. With allIndexes [1,4] and
     * myIndex 1, searching for 2 returns -2, so cut becomes 1 and the end is 4. With myIndex 4,
     * searching for 5 returns -3, so cut becomes 2, which is past the array, and MAX_VALUE is
     * returned; ArrayUtils.subarray clamps that to args.length.
     */
    private static int getArgsEnd(int myIndex, int[] allIndexes) {
        int cut = Arrays.binarySearch(allIndexes, myIndex + 1);
        if (cut >= 0) {
            return allIndexes[cut];
        } else {
            cut = -cut - 1;
            return cut >= allIndexes.length ? Integer.MAX_VALUE : allIndexes[cut];
        }
    }
}
