/*
 * Groups configuration options into two sets that callers may change: service-wide options and
 * per-node options. Each getter builds a new HashSet on every call, so a caller may modify the
 * result without affecting later calls. The service set is the union of seven groups; the node set
 * is the storage node group plus the NCConfig node group. It also tracks option names shared by a
 * CCConfig and an NCConfig option.
 */
package com.couchbase.analytics.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.asterix.common.config.ActiveProperties;
import org.apache.asterix.common.config.CompilerProperties;
import org.apache.asterix.common.config.ExternalProperties;
import org.apache.asterix.common.config.StorageProperties;
import org.apache.hyracks.api.config.IOption;
import org.apache.hyracks.control.common.controllers.CCConfig;
import org.apache.hyracks.control.common.controllers.NCConfig;

public class OptionClassificationUtil {
    /**
     * Keyed by the shared camelCase name, each list holding the CCConfig option first and the
     * NCConfig option second.
     */
    private static final Map<String, List<IOption>> DUPLICATE_OPTIONS = new HashMap<>();
    static {
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_TTL.camelCase(), Arrays.asList(CCConfig.Option.RESULT_TTL,
                NCConfig.Option.RESULT_TTL));
        DUPLICATE_OPTIONS.put(CCConfig.Option.RESULT_SWEEP_THRESHOLD.camelCase(),
                Arrays.asList(CCConfig.Option.RESULT_SWEEP_THRESHOLD, NCConfig.Option.RESULT_SWEEP_THRESHOLD));
    }

    private OptionClassificationUtil() {
    }

    public static Set<IOption> getServiceOptions() {
        // The union is built into a fresh set, so an option listed by more than one group would
        // appear once.
        Set<IOption> configurableOptions = new HashSet<IOption>();
        configurableOptions.addAll(getActiveSvcOptions());
        configurableOptions.addAll(getAnalyticsSvcOptions());
        configurableOptions.addAll(getCCConfigSvcOptions());
        configurableOptions.addAll(getCompilerSvcOptions());
        configurableOptions.addAll(getExternalSvcOptions());
        configurableOptions.addAll(getNCConfigSvcOptions());
        configurableOptions.addAll(getStorageSvcOptions());
        return configurableOptions;
    }

    public static Set<IOption> getNodeOptions() {
        // The set from getStorageNodeOptions is freshly built, so adding to it here changes no
        // shared state.
        Set<IOption> configurableOptions = getStorageNodeOptions();
        configurableOptions.addAll(getNCConfigNodeOptions());
        return configurableOptions;
    }

    /**
     * Matches on the camelCase name; for example the name of CCConfig.Option.RESULT_TTL returns
     * true.
     */
    public static boolean isDuplicateOption(String option) {
        return DUPLICATE_OPTIONS.containsKey(option);
    }

    public static List<IOption> getDuplicates(String option) {
        // Returns null for a name that isDuplicateOption rejects.
        return DUPLICATE_OPTIONS.get(option);
    }

    private static Set<IOption> getCCConfigSvcOptions() {
        Set<IOption> ccMutableOptions = new HashSet<IOption>();
        ccMutableOptions.add(CCConfig.Option.JOB_HISTORY_SIZE);
        // Only the CCConfig variants of the result TTL and sweep threshold are in the service set;
        // their NCConfig twins appear only in DUPLICATE_OPTIONS.
        ccMutableOptions.add(CCConfig.Option.RESULT_TTL);
        ccMutableOptions.add(CCConfig.Option.RESULT_SWEEP_THRESHOLD);
        ccMutableOptions.add(CCConfig.Option.JOB_QUEUE_CAPACITY);
        ccMutableOptions.add(CCConfig.Option.CORES_MULTIPLIER);
        return ccMutableOptions;
    }

    private static Set<IOption> getNCConfigSvcOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(NCConfig.Option.CLUSTER_CONNECT_RETRIES);
        configurableOptions.add(NCConfig.Option.NET_THREAD_COUNT);
        configurableOptions.add(NCConfig.Option.NET_BUFFER_COUNT);
        // JVM_ARGS is also in the node set, so it can be stored both service-wide and per node.
        configurableOptions.add(NCConfig.Option.JVM_ARGS);
        configurableOptions.add(NCConfig.Option.TRACE_CATEGORIES);
        return configurableOptions;
    }

    private static Set<IOption> getActiveSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(ActiveProperties.Option.ACTIVE_MEMORY_GLOBAL_BUDGET);
        mutable.add(ActiveProperties.Option.ACTIVE_STOP_TIMEOUT);
        mutable.add(ActiveProperties.Option.ACTIVE_SUSPEND_TIMEOUT);
        return mutable;
    }

    private static Set<IOption> getAnalyticsSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_REQUEST_QUEUE_SIZE);
        mutable.add(AnalyticsCommonProperties.Option.ANALYTICS_HTTP_THREAD_COUNT);
        mutable.add(AnalyticsCommonProperties.Option.COLLECT_DCP_STATE_FROM_NODES_TIMEOUT);
        // The analytics group mixes options from the common and the NC property classes.
        mutable.add(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_HALT_DELAY_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.DEADLOCK_WATCHDOG_POLL_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.THREADDUMP_FREQUENCY_SECONDS);
        mutable.add(AnalyticsNcProperties.Option.THREADDUMP_LOG_LEVEL);
        return mutable;
    }

    private static Set<IOption> getCompilerSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(CompilerProperties.Option.COMPILER_GROUPMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_JOINMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_PARALLELISM);
        mutable.add(CompilerProperties.Option.COMPILER_SORTMEMORY);
        mutable.add(CompilerProperties.Option.COMPILER_FRAMESIZE);
        return mutable;
    }

    private static Set<IOption> getExternalSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(ExternalProperties.Option.LOG_LEVEL);
        mutable.add(ExternalProperties.Option.MAX_WEB_REQUEST_SIZE);
        return mutable;
    }

    private static Set<IOption> getStorageSvcOptions() {
        Set<IOption> mutable = new HashSet<>();
        mutable.add(StorageProperties.Option.STORAGE_MAX_ACTIVE_WRITABLE_DATASETS);
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_MAXOPENFILES);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_PAGESIZE);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_NUMCOMPONENTS);
        return mutable;
    }

    private static Set<IOption> getStorageNodeOptions() {
        Set<IOption> mutable = new HashSet<>();
        // These two storage options, plus JVM_ARGS from the NCConfig node group, make up the whole
        // node set.
        mutable.add(StorageProperties.Option.STORAGE_BUFFERCACHE_SIZE);
        mutable.add(StorageProperties.Option.STORAGE_MEMORYCOMPONENT_GLOBALBUDGET);
        return mutable;
    }

    private static Set<IOption> getNCConfigNodeOptions() {
        Set<IOption> configurableOptions = new HashSet<>();
        configurableOptions.add(NCConfig.Option.JVM_ARGS);
        return configurableOptions;
    }
}
